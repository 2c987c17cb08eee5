/*
 * Exposes three order endpoints under the external authorization annotation. Reading uses the
 * class-level check; cancelling asks its own endpoint with its own message. copy reads an order
 * through the propagating RestTemplate, so the inner GET reaches the guarded read endpoint as a
 * second request.
 */
package org.brisavio.itserr.criterion.example;

import org.brisavio.itserr.criterion.security.annotation.ExternalAuthCheck;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

@RestController
@RequestMapping("/orders")
@ExternalAuthCheck(message = "Not allowed to see this order")
public class OrderController {

    /**
     * The qualifier picks the bean that passes the current request's headers on and adds the
     * internal header.
     */
    private final RestTemplate propagatingRestTemplate;

    public OrderController(@Qualifier("propagatingRestTemplate") RestTemplate propagatingRestTemplate) {
        this.propagatingRestTemplate = propagatingRestTemplate;
    }

    @GetMapping("/{id}")
    public String order(@PathVariable String id) {
        return "order " + id;
    }

    @PostMapping("/{id}/cancel")
    @ExternalAuthCheck(authEndpoint = "/authorize/cancel", message = "Not allowed to cancel this order")
    public String cancel(@PathVariable String id) {
        return "order " + id + " cancelled";
    }

    /**
     * Fetches this application's own GET /orders/{id}; the inner call carries the internal secret.
     */
    @GetMapping("/{id}/copy")
    public String copy(@PathVariable String id) {
        // The current request's context path gives this server's own base URI, so the inner call
        // works on any port, including the random one used in tests.
        return propagatingRestTemplate.getForObject(ServletUriComponentsBuilder.fromCurrentContextPath()
                .path("/orders/{id}").buildAndExpand(id).toUri(), String.class);
    }
}
