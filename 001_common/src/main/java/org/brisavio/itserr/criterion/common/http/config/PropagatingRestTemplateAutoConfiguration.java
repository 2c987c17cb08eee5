package org.brisavio.itserr.criterion.common.http.config;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Auto-configuration for a RestTemplate that passes the current request's headers on.
 *
 * This configuration is activated unless wp3.http-client.enabled=false. Outgoing calls carry
 * the headers listed in wp3.http-client.propagate-headers that the current request has, and,
 * when wp3.http-client.internal.secret is set, the internal header with the secret, so that
 * the called service takes them as an internal call.
 */
@AutoConfiguration
@EnableConfigurationProperties(PropagatingRestTemplateProperties.class)
@ConditionalOnProperty(prefix = "wp3.http-client", name = "enabled", havingValue = "true", matchIfMissing = true)
public class PropagatingRestTemplateAutoConfiguration {

    /**
     * Creates a RestTemplate with the configured timeouts and the propagating interceptor.
     *
     * Uses RestTemplateBuilder if available, otherwise falls back to a
     * RestTemplate backed by SimpleClientHttpRequestFactory.
     */
    @Bean
    @ConditionalOnMissingBean(name = "propagatingRestTemplate")
    public RestTemplate propagatingRestTemplate(
            ObjectProvider<RestTemplateBuilder> restTemplateBuilderProvider,
            PropagatingRestTemplateProperties properties) {
        ClientHttpRequestInterceptor interceptor = propagatingInterceptor(properties);
        RestTemplateBuilder builder = restTemplateBuilderProvider.getIfAvailable();
        if (builder != null) {
            return builder
                    .connectTimeout(properties.getConnectTimeout())
                    .readTimeout(properties.getReadTimeout())
                    .additionalInterceptors(interceptor)
                    .build();
        }

        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(properties.getConnectTimeout());
        factory.setReadTimeout(properties.getReadTimeout());
        RestTemplate restTemplate = new RestTemplate(factory);
        restTemplate.getInterceptors().add(interceptor);
        return restTemplate;
    }

    private ClientHttpRequestInterceptor propagatingInterceptor(PropagatingRestTemplateProperties properties) {
        return (request, body, execution) -> {
            // Without a current request (for example, work on a non-request thread) only the
            // internal header is added.
            if (RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attrs) {
                HttpServletRequest current = attrs.getRequest();
                for (String headerName : properties.getPropagateHeaders()) {
                    String value = current.getHeader(headerName);
                    if (value != null) {
                        request.getHeaders().set(headerName, value);
                    }
                }
            }
            PropagatingRestTemplateProperties.InternalAuthProperties internal = properties.getInternal();
            if (internal.isEnabled() && internal.getSecret() != null && !internal.getSecret().isEmpty()) {
                request.getHeaders().set(internal.getHeaderName(), internal.getSecret());
            }
            return execution.execute(request, body);
        };
    }
}
