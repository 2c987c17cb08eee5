/*
 * Holds a notification request; Lombok generates accessors, a builder and both constructors, and
 * Bean Validation checks the annotated fields.
 */
package org.brisavio.itserr.criterion.common.dto;

import jakarta.validation.constraints.NotNull;

import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class RequestNotificationDto {

    @NotNull
    private UUID notificationOwnerId;
    private UUID documentOwnerId;
    private UUID documentId;
    @NotNull
    private Set<UUID> recipientUserId;
    @NotNull
    private Integer notificationEventId;
    private String customNotificationMessage;

}
