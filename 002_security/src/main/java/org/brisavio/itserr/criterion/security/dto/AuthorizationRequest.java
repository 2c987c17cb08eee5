package org.brisavio.itserr.criterion.security.dto;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Authorization request payload sent to external auth service.
 *
 * <p>This DTO packages all the request context information (headers, URI,
 * method, etc.) that the external authorization service needs to make a
 * decision about whether to allow or deny the request.
 *
 * <p>Additionally, it contains contextual information about the controller
 * method handling the request (targetMethod, targetClass) to allow more
 * fine-grained authorization decisions.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class AuthorizationRequest {
    
    /**
     * Authorization header from the original request.
     * Contains the Bearer token or other authentication credentials.
     */
    private String authorizationHeader;
    
    /**
     * Requested URI path (e.g., /api/orders/123).
     */
    private String requestUri;
    
    /**
     * HTTP method (GET, POST, PUT, DELETE, etc.).
     */
    private String httpMethod;
    
    /**
     * Remote IP address of the client.
     */
    private String remoteAddress;
    
    /**
     * Target controller method name.
     */
    private String targetMethod;
    
    /**
     * Target controller class name.
     */
    private String targetClass;
    
    /**
     * User agent string.
     */
    private String userAgent;
    
    /**
     * Correlation ID for request tracking.
     */
    private String correlationId;
}
