package org.brisavio.itserr.criterion.security.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to mark methods or classes that require external authorization.
 *
 * When a method or class is annotated with this annotation, the request will be
 * authorized by calling an external authorization service.
 *
 * Detection logic:
 * - External calls: No X-Internal-Auth header or incorrect value → check authorization
 * - Internal calls: X-Internal-Auth header with correct secret → skip authorization
 *
 * This prevents external attackers from spoofing internal headers to bypass auth,
 * since they cannot know the secret value, while internal services can include
 * the secret header in their requests.
 *
 * Usage:
 * <pre>
 * {@code
 * @Service
 * public class TaskRequestService {
 *
 *     @ExternalAuthCheck
 *     public TaskRequest createTaskRequest(CreateTaskRequest request) {
 *         // ...
 *     }
 *
 *     @ExternalAuthCheck(authEndpoint = "/tasks/{taskId}/cancel")
 *     public void cancelTask(UUID taskId) {
 *         // ...
 *     }
 * }
 * }
 * </pre>
 *
 * Configuration in application.yml:
 * <pre>
 * wp3:
 *   external-auth:
 *     enabled: true
 *     url: https://api-gateway.example/authorize
 *     internal:
 *       header-name: X-Internal-Auth
 *       secret: ${INTERNAL_AUTH_SECRET}  # Shared secret for internal services
 * </pre>
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ExternalAuthCheck {

    /**
     * Optional custom endpoint path for authorization check.
     *
     * @return endpoint path (e.g., "/authorize/task-request")
     */
    String authEndpoint() default "";

    /**
     * Custom error message when authorization fails.
     */
    String message() default "Unauthorized - External authorization failed";
}
