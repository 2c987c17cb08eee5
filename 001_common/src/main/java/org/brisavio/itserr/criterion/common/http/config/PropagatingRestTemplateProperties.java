/*
 * Binds settings under the wp3.http-client prefix: enable flag, timeouts, header names to
 * propagate, and a nested internal-auth header setting.
 */
package org.brisavio.itserr.criterion.common.http.config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "wp3.http-client")
public class PropagatingRestTemplateProperties {

    private boolean enabled = true;
    private Duration connectTimeout = Duration.ofSeconds(5);
    private Duration readTimeout = Duration.ofSeconds(30);
    /**
     * Kept mutable so it can be changed after binding; a configured list replaces these defaults
     * rather than adding to them.
     */
    private List<String> propagateHeaders = new ArrayList<>(List.of(
        "Authorization",
        "X-Correlation-ID",
        "X-Request-ID"
    ));
    private InternalAuthProperties internal = new InternalAuthProperties();

    @Data
    public static class InternalAuthProperties {
        private boolean enabled = true;
        private String headerName = "X-Internal-Auth";
        /**
         * Has no default, so it stays null unless configured.
         */
        private String secret;
    }
}
