/*
 * Holds one notification as a Lombok data object with accessors, equals, a builder and both
 * constructors. It links notification owner, document owner, document and recipient by UUID, with
 * an event number and a custom message.
 */
package org.brisavio.itserr.criterion.common.dto;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class NotificationDto {

    private UUID id;
    private UUID notificationOwnerId;
    private UUID documentOwnerId;
    private UUID documentId;
    /**
     * One notification goes to one recipient of the request's recipientUserId set.
     */
    private UUID recipientUserId;
    private Integer notificationEventId;
    private String customNotificationMessage;

}
