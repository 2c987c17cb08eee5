/*
 * Builds the HTTP, resilience and interception beans for external authorization, and runs only
 * when wp3.external-auth.enabled is true or unset. The RestTemplate, CircuitBreakerRegistry and
 * RetryRegistry beans take their settings from ExternalAuthProperties. The named CircuitBreaker
 * and Retry are then taken from those registries and given logging listeners. ExternalAuthService
 * gets the RestTemplate, breaker and retry, and ExternalAuthAspect gets that service, so the chain
 * only exists when each earlier bean can be built. Any bean marked ConditionalOnMissingBean can be
 * replaced by one the application defines itself.
 */
package org.brisavio.itserr.criterion.security.config;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerConfig;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.RetryRegistry;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import lombok.extern.slf4j.Slf4j;

import org.brisavio.itserr.criterion.security.aspect.ExternalAuthAspect;
import org.brisavio.itserr.criterion.security.service.ExternalAuthService;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * Auto-configuration for External Authorization with Circuit Breaker and Retry.
 *
 * This configuration is activated unless wp3.external-auth.enabled=false
 * and provides all necessary beans for external authorization delegation.
 *
 * Configuration properties:
 * - wp3.external-auth.enabled: Enable/disable feature (default: true)
 * - wp3.external-auth.url: External authorization service URL
 * - wp3.external-auth.fail-open: Allow access if service unavailable
 * - wp3.external-auth.connect-timeout: Connection timeout
 * - wp3.external-auth.read-timeout: Read timeout
 * - wp3.external-auth.circuit-breaker.*: Circuit breaker settings
 * - wp3.external-auth.retry.*: Retry settings
 *
 * Resilience:
 * - Circuit breaker prevents cascading failures when auth service is down
 * - Retry provides resilience for transient network issues
 */
@Slf4j
@AutoConfiguration
@EnableConfigurationProperties(ExternalAuthProperties.class)
@ConditionalOnProperty(prefix = "wp3.external-auth", name = "enabled", havingValue = "true", matchIfMissing = true)
public class ExternalAuthAutoConfiguration {

    /**
     * Key under which the breaker is looked up in the registry; the logging listeners also print
     * this name, so messages match the breaker in use.
     */
    public static final String CIRCUIT_BREAKER_NAME = "externalAuth";
    /**
     * Has the same value as the breaker name, but it is looked up in the retry registry, so the
     * two never clash.
     */
    public static final String RETRY_NAME = "externalAuth";

    /**
     * Creates a RestTemplate with the configured timeouts.
     *
     * Uses RestTemplateBuilder if available, otherwise falls back to a
     * RestTemplate backed by SimpleClientHttpRequestFactory.
     */
    @Bean
    @ConditionalOnMissingBean(name = "externalAuthRestTemplate")
    public RestTemplate externalAuthRestTemplate(
            ObjectProvider<RestTemplateBuilder> restTemplateBuilderProvider,
            ExternalAuthProperties properties) {
        // Logs the timeouts at debug level, before either build path runs, so both paths show
        // them.
        log.debug("Creating RestTemplate with connectTimeout={}, readTimeout={}",
                 properties.getConnectTimeout(), properties.getReadTimeout());

        // The ObjectProvider lets this bean be created even when no RestTemplateBuilder bean
        // exists, returning null instead of failing startup.
        RestTemplateBuilder builder = restTemplateBuilderProvider.getIfAvailable();
        // Using the builder keeps any customizations the application registered on it, with the
        // two timeouts applied on top.
        if (builder != null) {
            return builder
                    .connectTimeout(properties.getConnectTimeout())
                    .readTimeout(properties.getReadTimeout())
                    .build();
        }

        // Fallback to basic RestTemplate with SimpleClientHttpRequestFactory
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        // Without a builder, the timeouts are set on the request factory directly, so both paths
        // enforce the same limits.
        factory.setConnectTimeout(properties.getConnectTimeout());
        factory.setReadTimeout(properties.getReadTimeout());
        // This template has only the factory's settings and none of the application's RestTemplate
        // customizations.
        return new RestTemplate(factory);
    }

    /**
     * Creates a CircuitBreakerRegistry for managing circuit breakers.
     * A registry allows for centralized configuration and monitoring.
     */
    @Bean
    @ConditionalOnMissingBean
    public CircuitBreakerRegistry externalAuthCircuitBreakerRegistry(ExternalAuthProperties properties) {
        // Threshold, open-state wait, half-open permits, window size and minimum calls all come
        // from these nested properties, so a change in configuration reshapes the breaker without
        // code changes.
        ExternalAuthProperties.CircuitBreakerProperties cbProps = properties.getCircuitBreaker();

        // Only the listed network and I/O exceptions count as failures toward the failure rate.
        // Other exceptions raised by the call are not recorded as failures, so they do not push
        // the breaker toward OPEN.
        CircuitBreakerConfig config = CircuitBreakerConfig.custom()
                .failureRateThreshold(cbProps.getFailureRateThreshold())
                .waitDurationInOpenState(cbProps.getWaitDurationInOpenState())
                .permittedNumberOfCallsInHalfOpenState(cbProps.getPermittedNumberOfCallsInHalfOpenState())
                .slidingWindowSize(cbProps.getSlidingWindowSize())
                .minimumNumberOfCalls(cbProps.getMinimumNumberOfCalls())
                .recordExceptions(
                    ResourceAccessException.class,
                    ConnectException.class,
                    SocketTimeoutException.class,
                    TimeoutException.class,
                    IOException.class
                )
                .build();

        // Every breaker created from this registry uses this config as its default, including the
        // one fetched by name below.
        return CircuitBreakerRegistry.of(config);
    }

    /**
     * Creates a RetryRegistry for managing retries.
     */
    @Bean
    @ConditionalOnMissingBean
    public RetryRegistry externalAuthRetryRegistry(ExternalAuthProperties properties) {
        // Base wait, multiplier, cap and attempt count all come from these nested retry
        // properties.
        ExternalAuthProperties.RetryProperties retryProps = properties.getRetry();

        // The delay before each retry is wait × multiplier^(attempt − 1), capped at the max wait.
        // For example, with a 500 ms wait, multiplier 2 and a 1500 ms cap, attempts 1, 2 and 3
        // give 500, 1000 and 1500 ms; the third would be 2000 ms without the cap. Only the listed
        // exception types trigger a retry.
        RetryConfig config = RetryConfig.custom()
                .maxAttempts(retryProps.getMaxAttempts())
                .waitDuration(retryProps.getWaitDuration())
                .intervalFunction(attempt -> {
                    // Exponential backoff
                    long delay = (long) (retryProps.getWaitDuration().toMillis()
                            * Math.pow(retryProps.getMultiplier(), attempt - 1));
                    // Cap at maxWaitDuration
                    return Math.min(delay, retryProps.getMaxWaitDuration().toMillis());
                })
                .retryExceptions(
                    ResourceAccessException.class,
                    ConnectException.class,
                    SocketTimeoutException.class,
                    TimeoutException.class,
                    IOException.class
                )
                .build();

        // Retries fetched by name from this registry take this config as their default.
        return RetryRegistry.of(config);
    }

    /**
     * Creates the Circuit Breaker instance for external auth.
     */
    @Bean
    public CircuitBreaker externalAuthCircuitBreaker(CircuitBreakerRegistry registry) {
        // Gets or creates the breaker with this name, so the aspect's calls and the registry
        // report on the same instance.
        CircuitBreaker circuitBreaker = registry.circuitBreaker(CIRCUIT_BREAKER_NAME);

        // Register event listeners for logging
        circuitBreaker.getEventPublisher()
                .onStateTransition(event -> log.warn(
                        "Circuit Breaker '{}' state changed: {} -> {}",
                        CIRCUIT_BREAKER_NAME,
                        event.getStateTransition().getFromState(),
                        event.getStateTransition().getToState()))
                .onFailureRateExceeded(event -> log.warn(
                        "Circuit Breaker '{}' failure rate exceeded: {}%",
                        CIRCUIT_BREAKER_NAME,
                        event.getFailureRate()))
                .onCallNotPermitted(event -> log.warn(
                        "Circuit Breaker '{}' rejected call - circuit is OPEN",
                        CIRCUIT_BREAKER_NAME));

        // Returning the instance with its listeners attached means the state changes, failure-rate
        // alerts and rejected calls logged above all come from the breaker the service uses.
        return circuitBreaker;
    }

    /**
     * Creates the Retry instance for external auth.
     */
    @Bean
    public Retry externalAuthRetry(RetryRegistry registry) {
        // Gets or creates the retry with this name, using the registry default config built above.
        Retry retry = registry.retry(RETRY_NAME);

        // Register event listeners for logging
        retry.getEventPublisher()
                .onRetry(event -> log.warn(
                        "Retry '{}' attempt #{} failed, waiting before next attempt...",
                        RETRY_NAME,
                        event.getNumberOfRetryAttempts()))
                .onError(event -> log.error(
                        "Retry '{}' exhausted after {} attempts",
                        RETRY_NAME,
                        event.getNumberOfRetryAttempts()));

        // The onRetry listener logs each failed attempt before the backoff wait, and onError logs
        // when all attempts are used up.
        return retry;
    }

    /**
     * Creates the ExternalAuthService with circuit breaker and retry.
     */
    @Bean
    @ConditionalOnMissingBean
    public ExternalAuthService externalAuthService(
            @Qualifier("externalAuthRestTemplate") RestTemplate restTemplate,
            ExternalAuthProperties properties,
            CircuitBreaker externalAuthCircuitBreaker,
            Retry externalAuthRetry) {
        // The qualifier picks the RestTemplate built here by name, even if the application defines
        // other RestTemplate beans.
        return new ExternalAuthService(restTemplate, properties, externalAuthCircuitBreaker, externalAuthRetry);
    }

    /**
     * Creates the aspect that intercepts @ExternalAuthCheck annotated methods/classes.
     */
    @Bean
    @ConditionalOnMissingBean
    public ExternalAuthAspect externalAuthAspect(
            ExternalAuthService externalAuthService,
            ExternalAuthProperties properties) {
        // Logs at startup the target URL and whether access is allowed when the authorization
        // service cannot be reached.
        log.info("External Auth ENABLED - URL: {}, FailOpen: {}", properties.getUrl(), properties.isFailOpen());
        // The aspect gets the same properties object as the service, so both use one enabled flag
        // and one internal-header setting.
        return new ExternalAuthAspect(externalAuthService, properties);
    }
}
