package org.brisavio.itserr.criterion.security.aspect;

import jakarta.servlet.http.HttpServletRequest;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.brisavio.itserr.criterion.common.exception.UnauthorizedException;
import org.brisavio.itserr.criterion.security.annotation.ExternalAuthCheck;
import org.brisavio.itserr.criterion.security.config.ExternalAuthProperties;
import org.brisavio.itserr.criterion.security.dto.AuthorizationRequest;
import org.brisavio.itserr.criterion.security.service.ExternalAuthService;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * AOP Aspect that intercepts methods/classes annotated with {@link ExternalAuthCheck}
 * and delegates authorization to an external service.
 *
 * <h3>Detection Logic</h3>
 * The aspect determines whether a call is internal or external based on the presence
 * and value of the internal auth header:
 *
 * <ul>
 *   <li><b>External calls</b> (no internal auth header or wrong secret): Always check authorization</li>
 *   <li><b>Internal calls</b> (internal auth header with the correct secret): Skip authorization</li>
 * </ul>
 *
 * This prevents external attackers from spoofing internal headers to bypass auth,
 * since they cannot know the secret value.
 *
 * <h3>Usage Example</h3>
 * <pre>
 * {@code
 * @Service
 * public class TaskRequestService {
 *
 *     // External call without X-Internal-Auth: checks authorization
 *     // Internal call with valid X-Internal-Auth: skips authorization
 *     @ExternalAuthCheck
 *     public TaskRequest createTaskRequest(CreateTaskRequest request) {
 *         // ...
 *     }
 * }
 * }
 * </pre>
 *
 * @see ExternalAuthCheck
 * @see ExternalAuthProperties
 * @see ExternalAuthService
 */
@Slf4j
@Aspect
public class ExternalAuthAspect {

    private final ExternalAuthService externalAuthService;
    private final ExternalAuthProperties properties;

    public ExternalAuthAspect(ExternalAuthService externalAuthService,
                              ExternalAuthProperties properties) {
        this.externalAuthService = externalAuthService;
        this.properties = properties;
    }

    /**
     * Intercepts methods annotated with @ExternalAuthCheck.
     */
    @Around("@annotation(externalAuthCheck)")
    public Object checkAuthorizationOnMethod(ProceedingJoinPoint joinPoint,
                                             ExternalAuthCheck externalAuthCheck) throws Throwable {
        // The method's own annotation values (authEndpoint, message) take priority. The
        // class-level advice excludes annotated methods, so doCheck runs only once per call.
        return doCheck(joinPoint, externalAuthCheck);
    }

    /**
     * Intercepts class-level annotation when method doesn't have its own.
     */
    @Around("@within(externalAuthCheck) && !@annotation(org.brisavio.itserr.criterion.security.annotation.ExternalAuthCheck)")
    public Object checkAuthorizationOnClass(ProceedingJoinPoint joinPoint,
                                            ExternalAuthCheck externalAuthCheck) throws Throwable {
        // This runs only for methods without their own @ExternalAuthCheck, so the class
        // annotation's endpoint and message apply.
        return doCheck(joinPoint, externalAuthCheck);
    }

    private Object doCheck(ProceedingJoinPoint joinPoint,
                           ExternalAuthCheck externalAuthCheck) throws Throwable {

        // If external auth is disabled, proceed without check
        if (!properties.isEnabled()) {
            // The flag is checked before the request is read, so no external service call happens
            // while it is off.
            log.debug("External auth check is disabled globally, proceeding without check");
            return joinPoint.proceed();
        }

        // Get current request
        HttpServletRequest request = getCurrentRequest();

        // Security check: Validate internal auth header
        // Only requests with a valid secret bypass external auth
        // This prevents external attackers from spoofing the header
        if (isValidInternalCall(request)) {
            // The internal bypass returns before the AuthorizationRequest is built. Internal calls
            // never reach ExternalAuthService, so its circuit breaker and retry never affect them.
            log.debug("Valid internal call detected, skipping external auth check");
            return joinPoint.proceed();
        }

        // External call - perform authorization check
        AuthorizationRequest authRequest = buildAuthRequest(request, joinPoint);

        // Without a bound request (for example, work on a non-request thread), the method and URI
        // are null and are logged as "null".
        log.debug("External call - checking authorization for {} {}",
                authRequest.getHttpMethod(), authRequest.getRequestUri());

        // authEndpoint is passed unchanged, including its default empty string;
        // ExternalAuthService decides what the path means.
        boolean isAuthorized = externalAuthService.checkAuthorization(
                externalAuthCheck.authEndpoint(), authRequest);

        if (!isAuthorized) {
            log.warn("Authorization DENIED for {} {} from {}",
                    authRequest.getHttpMethod(),
                    authRequest.getRequestUri(),
                    authRequest.getRemoteAddress());
            // The target method is never invoked on denial. The message comes from whichever
            // annotation matched, or the default text if none was set.
            throw new UnauthorizedException(externalAuthCheck.message());
        }

        log.debug("Authorization GRANTED for {} {}",
                authRequest.getHttpMethod(), authRequest.getRequestUri());

        // This is reached only after a grant. Exceptions from the target propagate unchanged.
        return joinPoint.proceed();
    }

    /**
     * Checks if the current request is a valid internal call.
     *
     * <p>This method validates that the internal auth header is present AND
     * contains the correct secret value. This prevents external attackers
     * from bypassing authorization by simply adding the header.</p>
     *
     * <p><b>Flow:</b></p>
     * <pre>
     * Service A ──[Header: secret]──> Service B
     *     |                               |
     *     | (has secret)                  |
     *     v                               v
     * isValidInternalCall() ──> true
     * → Internal call → SKIP auth ✓
     * </pre>
     *
     * <p><b>Attack Scenario (Blocked):</b></p>
     * <pre>
     * Attacker ──[Header: "fake"]──> Service B
     *     |                               |
     *     | (wrong secret)                |
     *     v                               v
     * isValidInternalCall() ──> false
     * → External call → CHECK auth (denied) ✓
     * </pre>
     *
     * <p><b>Important:</b> The internal auth secret MUST be configured for this
     * security mechanism to work. If not configured, all calls are treated as
     * external (fail-close behavior).</p>
     *
     * @param request the HTTP request
     * @return true if the request contains a valid internal auth header with correct secret
     */
    private boolean isValidInternalCall(HttpServletRequest request) {
        // A thread with no bound request is never treated as internal, so it always goes through
        // the external check.
        if (request == null) {
            return false; // No request context = cannot be a valid internal call
        }

        ExternalAuthProperties.InternalAuthProperties internalConfig = properties.getInternal();

        // If internal auth is not configured, fail-close: treat all calls as external
        if (!internalConfig.isConfigured()) {
            return false;
        }

        String headerName = internalConfig.getHeaderName();
        // The header name comes from configuration. Servlet header lookup ignores case, so
        // "x-internal-auth" matches too.
        String headerValue = request.getHeader(headerName);

        // Header not present → external call
        if (headerValue == null || headerValue.isEmpty()) {
            // An empty value counts the same as a missing header.
            return false;
        }

        // Header present → validate the secret value
        // Using equals() - for higher security, consider MessageDigest.isEqual() for constant-time comparison
        boolean isValid = internalConfig.getSecret().equals(headerValue);

        // Only the mismatch is logged, never the received value.
        if (!isValid) {
            log.warn("Invalid internal auth header received - possible security breach attempt!");
        }

        return isValid;
    }

    /**
     * Gets the current HTTP request from the request context.
     */
    private HttpServletRequest getCurrentRequest() {
        // getRequestAttributes returns null outside a request-bound thread. The cast assumes a
        // servlet environment.
        ServletRequestAttributes attrs = (ServletRequestAttributes)
                RequestContextHolder.getRequestAttributes();
        return attrs != null ? attrs.getRequest() : null;
    }

    /**
     * Builds the AuthorizationRequest from the current HTTP request context.
     */
    private AuthorizationRequest buildAuthRequest(HttpServletRequest request, ProceedingJoinPoint joinPoint) {
        // Spring AOP only advises method executions, so the signature is always a MethodSignature.
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();

        AuthorizationRequest.AuthorizationRequestBuilder builder = AuthorizationRequest.builder()
                .targetMethod(signature.getMethod().getName())
                .targetClass(signature.getDeclaringTypeName());

        // Without a request, only targetMethod and targetClass are set and every request field
        // stays null.
        if (request != null) {
            builder.authorizationHeader(request.getHeader("Authorization"))
                    .requestUri(request.getRequestURI())
                    .httpMethod(request.getMethod())
                    .remoteAddress(getClientIpAddress(request))
                    .userAgent(request.getHeader("User-Agent"))
                    .correlationId(request.getHeader("X-Correlation-ID"));
        }

        return builder.build();
    }

    /**
     * Extracts the client IP address from the request.
     * Handles X-Forwarded-For header for requests behind proxies.
     */
    private String getClientIpAddress(HttpServletRequest request) {
        // With "a, b, c" the first entry "a" is used. That is the client as listed by the first
        // proxy.
        String xForwardedFor = request.getHeader("X-Forwarded-For");
        if (xForwardedFor != null && !xForwardedFor.isEmpty()) {
            // Take the first IP in the chain
            return xForwardedFor.split(",")[0].trim();
        }
        // Without the header, the socket peer address is used, which may be the nearest proxy.
        return request.getRemoteAddr();
    }
}
