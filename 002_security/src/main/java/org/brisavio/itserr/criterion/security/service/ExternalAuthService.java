package org.brisavio.itserr.criterion.security.service;

import io.github.resilience4j.circuitbreaker.CallNotPermittedException;
import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.retry.Retry;

import java.net.URI;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.brisavio.itserr.criterion.security.config.ExternalAuthProperties;
import org.brisavio.itserr.criterion.security.dto.AuthorizationRequest;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

/**
 * Service for checking authorization via external auth service.
 * 
 * <p>This service makes HTTP requests to an external authorization service
 * with resilience features (retry and circuit breaker).
 * 
 * <p>The external service receives a POST request with a JSON payload containing
 * the request context and returns a boolean indicating whether the request
 * should be authorized.
 *
 * <p><b>Expected auth service response:</b>
 * <ul>
 *   <li>{@code true} - Request is authorized
 *   <li>{@code false} - Request is denied
 * </ul>
 */
@Slf4j
public class ExternalAuthService {

    private final RestTemplate restTemplate;
    private final ExternalAuthProperties properties;
    private final CircuitBreaker circuitBreaker;
    private final Retry retry;

    /**
     * Creates an ExternalAuthService.
     *
     * @param restTemplate the REST template for HTTP calls
     * @param properties external auth properties
     * @param circuitBreaker the circuit breaker instance
     * @param retry the retry instance
     */
    public ExternalAuthService(
            RestTemplate restTemplate,
            ExternalAuthProperties properties,
            CircuitBreaker circuitBreaker,
            Retry retry) {
        this.restTemplate = restTemplate;
        this.properties = properties;
        this.circuitBreaker = circuitBreaker;
        this.retry = retry;
    }

    /**
     * Checks if the request is authorized via the external auth service.
     *
     * @param authUrl the endpoint, resolved against the configured URL as a URI reference: a path
     *                such as "/authorize/task-request" is asked on the configured host, an absolute
     *                URL is used as it is, and null or empty means the configured URL itself.
     * @param authRequest the authorization request with context
     * @return true if authorized, false otherwise
     */
    public boolean checkAuthorization(String authUrl, AuthorizationRequest authRequest) {
        // Use provided authUrl, resolved against the configured URL as a URI reference, or get from
        // properties. A null or empty authUrl falls back to the configured URL. It is resolved inside
        // the call, so an endpoint that cannot be resolved ends in the fallback like any failed call.
        Supplier<String> url = () -> authUrl != null && !authUrl.isEmpty()
                ? URI.create(properties.getUrl()).resolve(authUrl).toString() : properties.getUrl();
        
        // If no Authorization header, treat as unauthorized
        if (authRequest.getAuthorizationHeader() == null || authRequest.getAuthorizationHeader().isEmpty()) {
            log.warn("No Authorization header present in request");
            // This denial bypasses handleFallback, so fail-open mode never grants access to a
            // request without an Authorization header.
            return false;
        }
        
        // Create the supplier that makes the actual call
        Supplier<Boolean> authCall = () -> executeAuthCall(url.get(), authRequest);
        
        // Apply resilience patterns if configured
        if (properties.getRetry().isEnabled()) {
            // Retry is applied first so the circuit breaker wraps the whole retry sequence: the
            // breaker records one outcome per check, not one per attempt, and an open breaker
            // rejects the call before any retry runs. Swapping these two steps would change both.
            authCall = Retry.decorateSupplier(retry, authCall);
        }
        
        if (properties.getCircuitBreaker().isEnabled()) {
            authCall = CircuitBreaker.decorateSupplier(circuitBreaker, authCall);
        }

        try {
            return authCall.get();
        } catch (CallNotPermittedException e) {
            log.warn("Circuit breaker is OPEN. Auth service appears to be unavailable.");
            // Fallback is used only when no answer was obtained, which means fail-open can turn an
            // unreachable auth service into access granted.
            return handleFallback("Circuit breaker open");
        } catch (Exception e) {
            log.error("Authorization check failed: {}", e.getMessage());
            // This also catches the last error once all retry attempts have failed. Only its
            // message is logged, not the stack trace.
            return handleFallback("Authorization check failed: " + e.getMessage());
        }
    }

    /**
     * Executes the actual HTTP call to the external auth service.
     * Forwards the Authorization header from the original request.
     *
     * @param url the auth service URL
     * @param authRequest the authorization request
     * @return true if the auth service answered with body true
     */
    private Boolean executeAuthCall(String url, AuthorizationRequest authRequest) {
        log.debug("Checking authorization at: {}", url);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // Forward the Authorization header from the original request
        headers.set(HttpHeaders.AUTHORIZATION, authRequest.getAuthorizationHeader());
        
        log.debug("Forwarding Authorization header to auth service");
        
        HttpEntity<AuthorizationRequest> requestEntity = new HttpEntity<>(authRequest, headers);
        
        // With RestTemplate's default error handler, a non-2xx status throws here. It then reaches
        // the fallback instead of counting as a false answer.
        ResponseEntity<Boolean> response = restTemplate.postForEntity(
            url,
            requestEntity,
            Boolean.class
        );
        
        Boolean authorized = response.getBody();
        
        if (authorized == null) {
            log.warn("Auth service returned null response, treating as unauthorized");
            // A null body is a normal return, not an exception, so it denies access even in
            // fail-open mode.
            return false;
        }
        
        log.debug("Authorization response: {}", authorized);
        return authorized;
    }

    /**
     * Handles fallback when auth call fails.
     * Uses fail-open or fail-close based on configuration.
     *
     * @param reason the reason for fallback
     * @return true if fail-open, false if fail-close
     */
    private boolean handleFallback(String reason) {
        if (properties.isFailOpen()) {
            log.warn("Fail-open mode: allowing access despite auth failure. Reason: {}", reason);
            return true;
        }
        log.warn("Fail-close mode: denying access due to auth failure. Reason: {}", reason);
        return false;
    }

    /**
     * Gets the current circuit breaker state for monitoring.
     *
     * @return the circuit breaker state
     */
    public CircuitBreaker.State getCircuitBreakerState() {
        return circuitBreaker.getState();
    }

    /**
     * Gets circuit breaker metrics for monitoring.
     *
     * @return circuit breaker metrics
     */
    public CircuitBreaker.Metrics getCircuitBreakerMetrics() {
        return circuitBreaker.getMetrics();
    }
}
