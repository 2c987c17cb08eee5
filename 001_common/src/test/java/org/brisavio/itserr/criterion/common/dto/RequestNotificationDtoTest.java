/*
 * Checks that validating a freshly constructed RequestNotificationDto reports violations on
 * exactly three properties: notificationOwnerId, recipientUserId and notificationEventId.
 */
package org.brisavio.itserr.criterion.common.dto;

import static org.assertj.core.api.Assertions.assertThat;

import jakarta.validation.Validator;

import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.validation.ValidationAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class RequestNotificationDtoTest {

    @Test
    void validationFlagsTheRequiredFields() {
        // A context holding only the validation auto-configuration supplies the Validator;
        // containsExactlyInAnyOrder fails if any other property is flagged or if one of the three
        // is not.
        new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(ValidationAutoConfiguration.class))
                .run(context -> assertThat(context.getBean(Validator.class).validate(new RequestNotificationDto()))
                        .extracting(violation -> violation.getPropertyPath().toString())
                        .containsExactlyInAnyOrder("notificationOwnerId", "recipientUserId", "notificationEventId"));
    }
}
