/*
 * Exercises the external authorization auto-configuration through a context runner. An annotated
 * Orders bean is called, a MockRestServiceServer bound to externalAuthRestTemplate plays the
 * authorization service, and RUNS counts how often a guarded method body actually ran. Before each
 * test, a GET /orders/7 request with a bearer token is bound to the thread, and it is unbound
 * afterwards, because the checks read the current request. Properties tune retry, circuit breaker,
 * fail-open and the internal secret for each run.
 */
package org.brisavio.itserr.criterion.security.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.client.ExpectedCount.times;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.jsonPath;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withException;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import io.github.resilience4j.circuitbreaker.CircuitBreaker;
import io.github.resilience4j.circuitbreaker.CircuitBreakerRegistry;
import io.github.resilience4j.core.IntervalBiFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryRegistry;

import java.net.ConnectException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.brisavio.itserr.criterion.common.exception.UnauthorizedException;
import org.brisavio.itserr.criterion.security.annotation.ExternalAuthCheck;
import org.brisavio.itserr.criterion.security.aspect.ExternalAuthAspect;
import org.brisavio.itserr.criterion.security.service.ExternalAuthService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.assertj.AssertableApplicationContext;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class ExternalAuthAutoConfigurationTest {

    /**
     * This is the URL that the class-level annotation, which has no authEndpoint of its own, is
     * expected to call.
     */
    private static final String URL = "http://localhost:8081/api/authorize";
    /**
     * The counter is static because Orders is created by the context and holds no reference to the
     * test; it is zeroed before each test.
     */
    private static final AtomicInteger RUNS = new AtomicInteger();

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class);
    /**
     * The request is created per test instance, so headers added in one test never carry over to
     * another.
     */
    private final MockHttpServletRequest request = new MockHttpServletRequest("GET", "/orders/7");

    @BeforeEach
    void bindRequest() {
        RUNS.set(0);
        request.addHeader("Authorization", "Bearer good");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    @AfterEach
    void resetRequest() {
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void registersItsBeansUnlessDisabled() {
        runner.run(context -> {
            // The default run must register the RestTemplate, service and aspect, plus exactly one
            // circuit breaker and one retry, both named externalAuth.
            assertThat(context).hasBean("externalAuthRestTemplate")
                    .hasSingleBean(ExternalAuthService.class).hasSingleBean(ExternalAuthAspect.class);
            assertThat(context.getBean(CircuitBreakerRegistry.class).getAllCircuitBreakers())
                    .extracting(CircuitBreaker::getName).containsExactly("externalAuth");
            assertThat(context.getBean(RetryRegistry.class).getAllRetries())
                    .extracting(Retry::getName).containsExactly("externalAuth");
        });
        // With the feature off, no aspect wraps Orders, so show runs and answers without any
        // authorization call.
        runner.withPropertyValues("wp3.external-auth.enabled=false").run(context -> {
            assertThat(context).doesNotHaveBean(ExternalAuthAspect.class).doesNotHaveBean(ExternalAuthService.class)
                    .doesNotHaveBean(CircuitBreakerRegistry.class).doesNotHaveBean(RetryRegistry.class);
            assertThat(context.getBean(Orders.class).show()).isEqualTo("order 7");
        });
    }

    @Test
    void methodAnnotationAsksItsEndpointAndRunsOnlyOnGrant() {
        runner.run(context -> {
            MockRestServiceServer server = authService(context);
            // The first call must forward the caller's token both as a header and in the JSON
            // body, together with the request URI, the HTTP method and the annotated method's
            // name.
            server.expect(requestTo("http://localhost:8081/authorize/cancel"))
                    .andExpect(method(HttpMethod.POST))
                    .andExpect(header("Authorization", "Bearer good"))
                    .andExpect(jsonPath("$.authorizationHeader").value("Bearer good"))
                    .andExpect(jsonPath("$.requestUri").value("/orders/7"))
                    .andExpect(jsonPath("$.httpMethod").value("GET"))
                    .andExpect(jsonPath("$.targetMethod").value("cancel"))
                    .andRespond(withSuccess("true", MediaType.APPLICATION_JSON));
            // The second call is denied; RUNS ending at 1 shows that the body of cancel ran only
            // on the grant.
            server.expect(requestTo("http://localhost:8081/authorize/cancel"))
                    .andRespond(withSuccess("false", MediaType.APPLICATION_JSON));
            Orders orders = context.getBean(Orders.class);

            assertThat(orders.cancel()).isEqualTo("cancelled");
            assertThatThrownBy(orders::cancel).isInstanceOf(UnauthorizedException.class).hasMessage("cancel denied");
            assertThat(RUNS).hasValue(1);
            server.verify();
        });
    }

    @Test
    void classAnnotationChecksMethodsWithoutTheirOwn() {
        runner.run(context -> {
            MockRestServiceServer server = authService(context);
            // show has no annotation of its own, so the class-level one applies, with the default
            // endpoint and the class message; RUNS staying at 0 shows the body never ran.
            server.expect(requestTo(URL)).andExpect(jsonPath("$.targetMethod").value("show"))
                    .andRespond(withSuccess("false", MediaType.APPLICATION_JSON));

            assertThatThrownBy(context.getBean(Orders.class)::show)
                    .isInstanceOf(UnauthorizedException.class).hasMessage("order denied");
            assertThat(RUNS).hasValue(0);
            server.verify();
        });
    }

    @Test
    void onlyTheConfiguredSecretSkipsTheCheck() {
        // The header counts only when the same secret is configured; this first run sets no
        // secret, so the check still goes out and is denied.
        request.addHeader("X-Internal-Auth", "s3cret");
        runner.run(context -> {
            MockRestServiceServer server = authService(context);
            server.expect(requestTo(URL)).andRespond(withSuccess("false", MediaType.APPLICATION_JSON));

            assertThatThrownBy(context.getBean(Orders.class)::show).isInstanceOf(UnauthorizedException.class);
            server.verify();
        });
        // With the matching secret configured, show succeeds even though the server has no
        // expectation; a different header value must again be checked and denied.
        runner.withPropertyValues("wp3.external-auth.internal.secret=s3cret").run(context -> {
            MockRestServiceServer server = authService(context);
            Orders orders = context.getBean(Orders.class);
            assertThat(orders.show()).isEqualTo("order 7");

            request.removeHeader("X-Internal-Auth");
            request.addHeader("X-Internal-Auth", "wrong");
            server.expect(requestTo(URL)).andRespond(withSuccess("false", MediaType.APPLICATION_JSON));
            assertThatThrownBy(orders::show).isInstanceOf(UnauthorizedException.class);
            server.verify();
        });
    }

    @Test
    void callWithoutAuthorizationIsDeniedWithoutAskingEvenWhenFailOpen() {
        // Without an Authorization header the call is refused, and the mock server is given no
        // expectation, so no authorization request may be made even with fail-open on.
        request.removeHeader("Authorization");
        runner.withPropertyValues("wp3.external-auth.fail-open=true").run(context -> {
            authService(context);
            assertThatThrownBy(context.getBean(Orders.class)::show).isInstanceOf(UnauthorizedException.class);
        });
    }

    @Test
    void unreachableServiceIsRetriedThenFallsBackAndOpensTheBreaker() {
        // With two attempts per check, the two failing show calls below make four requests. With a
        // window of two and a minimum of two calls, those two failed checks fill the window and
        // open the breaker.
        runner.withPropertyValues("wp3.external-auth.retry.max-attempts=2", "wp3.external-auth.retry.wait-duration=1ms",
                "wp3.external-auth.circuit-breaker.minimum-number-of-calls=2",
                "wp3.external-auth.circuit-breaker.sliding-window-size=2").run(context -> {
            MockRestServiceServer server = authService(context);
            server.expect(times(4), requestTo(URL)).andRespond(withException(new ConnectException("refused")));
            Orders orders = context.getBean(Orders.class);
            ExternalAuthService service = context.getBean(ExternalAuthService.class);

            assertThatThrownBy(orders::show).isInstanceOf(UnauthorizedException.class);
            // Fail-open is changed on the live properties bean between calls, so it is read on
            // each check; the second failing check then falls back to a grant and show runs.
            context.getBean(ExternalAuthProperties.class).setFailOpen(true);
            assertThat(orders.show()).isEqualTo("order 7");
            server.verify();
            assertThat(service.getCircuitBreakerState()).isEqualTo(CircuitBreaker.State.OPEN);

            // With the breaker open, no request is sent. Fail-open grants this call, and after it
            // is switched off the next call is denied, giving two not-permitted calls.
            assertThat(orders.show()).isEqualTo("order 7");
            context.getBean(ExternalAuthProperties.class).setFailOpen(false);
            assertThatThrownBy(orders::show).isInstanceOf(UnauthorizedException.class);
            assertThat(service.getCircuitBreakerMetrics().getNumberOfNotPermittedCalls()).isEqualTo(2);
        });
    }

    @Test
    void retryWaitGrowsByTheMultiplierUpToTheCap() {
        // The wait starts at 100 ms and doubles per attempt: 100, then 200, then 400 capped to
        // 300.
        runner.withPropertyValues("wp3.external-auth.retry.wait-duration=100ms", "wp3.external-auth.retry.multiplier=2",
                "wp3.external-auth.retry.max-wait-duration=300ms").run(context -> {
            // Reading the Retry bean's interval function directly checks the waits without
            // sleeping.
            IntervalBiFunction<Object> interval = context.getBean(Retry.class).getRetryConfig().getIntervalBiFunction();
            assertThat(List.of(1, 2, 3)).map(attempt -> interval.apply(attempt, null)).containsExactly(100L, 200L, 300L);
        });
    }

    private static MockRestServiceServer authService(AssertableApplicationContext context) {
        // Binding redirects every call this RestTemplate makes to the mock, which matches them
        // against its expectations in order.
        return MockRestServiceServer.bindTo(context.getBean("externalAuthRestTemplate", RestTemplate.class)).build();
    }

    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class App {

        @Bean
        Orders orders() {
            return new Orders();
        }
    }

    /**
     * The tests expect this class-level check to cover show, while cancel overrides both the
     * endpoint and the message.
     */
    @ExternalAuthCheck(message = "order denied")
    public static class Orders {

        public String show() {
            RUNS.incrementAndGet();
            return "order 7";
        }

        @ExternalAuthCheck(authEndpoint = "/authorize/cancel", message = "cancel denied")
        public String cancel() {
            RUNS.incrementAndGet();
            return "cancelled";
        }
    }
}
