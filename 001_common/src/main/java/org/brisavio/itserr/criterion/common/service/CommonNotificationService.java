/*
 * Declares a notification contract where one request yields a list of notifications.
 */
package org.brisavio.itserr.criterion.common.service;

import java.util.List;
import java.util.UUID;

import org.brisavio.itserr.criterion.common.dto.NotificationDto;
import org.brisavio.itserr.criterion.common.dto.RequestNotificationDto;

public interface CommonNotificationService {
    List<NotificationDto> createNotification(RequestNotificationDto requestNotificationDto);
    /**
     * Receives only the notification's UUID and no new field values.
     */
    NotificationDto updateNotification(UUID notificationId);
}
