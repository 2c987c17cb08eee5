package org.brisavio.itserr.criterion.example;

import org.brisavio.itserr.criterion.security.annotation.ExternalAuthCheck;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/orders")
@ExternalAuthCheck(message = "Not allowed to see this order")
public class OrderController {

    @GetMapping("/{id}")
    public String order(@PathVariable String id) {
        return "order " + id;
    }

    @PostMapping("/{id}/cancel")
    @ExternalAuthCheck(authEndpoint = "/authorize/cancel", message = "Not allowed to cancel this order")
    public String cancel(@PathVariable String id) {
        return "order " + id + " cancelled";
    }
}
