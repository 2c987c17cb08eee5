package org.brisavio.itserr.criterion.security.config;

import java.time.Duration;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Configuration properties for external authorization service.
 * 
 * Configure in application.properties/yml:
 * 
 * wp3.external-auth.enabled=true
 * wp3.external-auth.url=http://localhost:8081/api/authorize
 * wp3.external-auth.connectTimeout=PT5S
 * wp3.external-auth.readTimeout=PT5S
 * wp3.external-auth.failOpen=false
 * 
 * # Internal auth to authorization service
 * wp3.external-auth.internal.enabled=true
 * wp3.external-auth.internal.headerName=X-Internal-Auth
 * wp3.external-auth.internal.secret=your-secret-here
 * 
 * # Retry configuration
 * wp3.external-auth.retry.enabled=true
 * wp3.external-auth.retry.maxAttempts=3
 * wp3.external-auth.retry.waitDuration=PT1S
 * wp3.external-auth.retry.multiplier=2
 * wp3.external-auth.retry.maxWaitDuration=PT10S
 * 
 * # Circuit breaker configuration
 * wp3.external-auth.circuitBreaker.enabled=true
 * wp3.external-auth.circuitBreaker.failureRateThreshold=50
 * wp3.external-auth.circuitBreaker.waitDurationInOpenState=PT30S
 * wp3.external-auth.circuitBreaker.permittedNumberOfCallsInHalfOpenState=3
 * wp3.external-auth.circuitBreaker.slidingWindowSize=10
 * wp3.external-auth.circuitBreaker.minimumNumberOfCalls=5
 */
@Data
@ConfigurationProperties(prefix = "wp3.external-auth")
public class ExternalAuthProperties {
    
    /**
     * Enable/disable external authorization
     */
    private boolean enabled = true;
    
    /**
     * URL of the authorization service
     */
    private String url = "http://localhost:8081/api/authorize";
    
    /**
     * Connection timeout
     */
    private Duration connectTimeout = Duration.ofSeconds(5);
    
    /**
     * Read timeout
     */
    private Duration readTimeout = Duration.ofSeconds(5);
    
    /**
     * If true, allow access when authorization service is unavailable
     */
    private boolean failOpen = false;
    
    /**
     * Internal authentication configuration
     */
    private InternalAuthProperties internal = new InternalAuthProperties();
    
    /**
     * Retry configuration
     */
    private RetryProperties retry = new RetryProperties();
    
    /**
     * Circuit breaker configuration
     */
    private CircuitBreakerProperties circuitBreaker = new CircuitBreakerProperties();
    
    /**
     * The nested objects above are created with their field defaults, so they are never null when
     * their keys are absent, and each default below holds for any key left unset.
     */
    @Data
    public static class InternalAuthProperties {
        private boolean enabled = true;
        private String headerName = "X-Internal-Auth";
        private String secret;
        
        public boolean isConfigured() {
            // Counts as configured only when enabled and a non-empty secret is set. Because secret
            // has no default, this stays false until a secret is supplied, even though enabled
            // defaults to true.
            return enabled && secret != null && !secret.isEmpty();
        }
    }
    
    @Data
    public static class RetryProperties {
        private boolean enabled = true;
        private int maxAttempts = 3;
        private Duration waitDuration = Duration.ofSeconds(1);
        /**
         * The factor is a double, so fractional values such as 1.5 bind as given. maxWaitDuration
         * is held separately from waitDuration, and the two are not checked against each other
         * here.
         */
        private double multiplier = 2.0;
        private Duration maxWaitDuration = Duration.ofSeconds(10);
    }
    
    @Data
    public static class CircuitBreakerProperties {
        private boolean enabled = true;
        private float failureRateThreshold = 50.0f;
        private Duration waitDurationInOpenState = Duration.ofSeconds(30);
        private int permittedNumberOfCallsInHalfOpenState = 3;
        private int slidingWindowSize = 10;
        private int minimumNumberOfCalls = 5;
    }
}
