/*
 * Tests the propagating RestTemplate through a Spring Boot context runner. A request bound to the
 * thread supplies the incoming headers, and a MockRestServiceServer replaces the network and
 * checks the outgoing headers. Property values switch the secret on and the whole configuration
 * off. The bound request is cleared after every test so that none leaks into the next.
 */
package org.brisavio.itserr.criterion.common.http.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.header;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.headerDoesNotExist;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class PropagatingRestTemplateAutoConfigurationTest {

    /**
     * This host is never contacted; the mock server bound to the RestTemplate answers each
     * expected call.
     */
    private static final String URL = "http://orders.internal/orders/7";

    private final ApplicationContextRunner runner = new ApplicationContextRunner().withUserConfiguration(App.class);

    @AfterEach
    void resetRequest() {
        // RequestContextHolder keeps the request per thread, so without this reset a later test on
        // the same thread would still see these headers.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void passesTheListedHeadersOfTheCurrentRequestAndTheSecretOn() {
        MockHttpServletRequest current = new MockHttpServletRequest("GET", "/orders/7/copy");
        current.addHeader("Authorization", "Bearer good");
        current.addHeader("X-Correlation-ID", "c-1");
        // The test expects Cookie to stay behind while Authorization and X-Correlation-ID are
        // passed on, so it relies on the configured list of propagated headers.
        current.addHeader("Cookie", "session=1");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(current));
        runner.withPropertyValues("wp3.http-client.internal.secret=s3cret").run(context -> {
            RestTemplate restTemplate = context.getBean("propagatingRestTemplate", RestTemplate.class);
            MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
            // Only the secret property is set here, so X-Internal-Auth arriving with it shows the
            // default header name and the internal flag being enabled.
            server.expect(requestTo(URL))
                    .andExpect(header("Authorization", "Bearer good"))
                    .andExpect(header("X-Correlation-ID", "c-1"))
                    .andExpect(headerDoesNotExist("Cookie"))
                    .andExpect(header("X-Internal-Auth", "s3cret"))
                    .andRespond(withSuccess());

            restTemplate.getForObject(URL, String.class);
            server.verify();
        });
    }

    @Test
    void sendsNoInternalHeaderWithoutASecret() {
        // There is no secret property and no bound request here, so the test checks only that the
        // internal header is absent.
        runner.run(context -> {
            RestTemplate restTemplate = context.getBean("propagatingRestTemplate", RestTemplate.class);
            MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
            server.expect(requestTo(URL)).andExpect(headerDoesNotExist("X-Internal-Auth")).andRespond(withSuccess());

            restTemplate.getForObject(URL, String.class);
            server.verify();
        });
    }

    @Test
    void disabledGivesNoBean() {
        // With enabled=false the property condition switches the whole auto-configuration off, so
        // no bean with that name exists.
        runner.withPropertyValues("wp3.http-client.enabled=false")
                .run(context -> assertThat(context).doesNotHaveBean("propagatingRestTemplate"));
    }

    @Configuration(proxyBeanMethods = false)
    @EnableAutoConfiguration
    static class App {
    }
}
