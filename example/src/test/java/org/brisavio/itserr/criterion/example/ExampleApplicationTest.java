/*
 * Starts the example on a random port and binds a mock to externalAuthRestTemplate, which answers
 * the authorization calls in order: first false, then true. A denied GET /orders/7 must answer
 * 401. GET /orders/7/copy must then return the order after only one more check, so the inner GET
 * made by copy has to pass without asking.
 */
package org.brisavio.itserr.criterion.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ExampleApplicationTest {

    private static final String URL = "http://localhost:8081/api/authorize";

    @Autowired
    private TestRestTemplate http;

    @Autowired
    @Qualifier("externalAuthRestTemplate")
    private RestTemplate externalAuthRestTemplate;

    @Test
    void deniedCallAnswers401AndCopyIsAskedForOnlyOnce() {
        MockRestServiceServer authService = MockRestServiceServer.bindTo(externalAuthRestTemplate).build();
        // Expectations are consumed in order: the false answer serves the first request and the
        // true answer serves copy; a third authorization call would find no expectation left.
        authService.expect(requestTo(URL)).andRespond(withSuccess("false", MediaType.APPLICATION_JSON));
        authService.expect(requestTo(URL)).andRespond(withSuccess("true", MediaType.APPLICATION_JSON));
        HttpHeaders headers = new HttpHeaders();
        // Both requests carry a bearer token, so each is checked by the mock rather than refused
        // for lacking Authorization.
        headers.setBearerAuth("token");

        assertThat(http.exchange("/orders/7", HttpMethod.GET, new HttpEntity<>(headers), String.class).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
        // The inner GET /orders/7 is expected to skip its check because of the internal header
        // that the propagating RestTemplate adds.
        assertThat(http.exchange("/orders/7/copy", HttpMethod.GET, new HttpEntity<>(headers), String.class).getBody())
                .isEqualTo("order 7");
        authService.verify();
    }
}
