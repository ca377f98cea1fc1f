/*
 * Binds spring.security.oauth2.client.provider.<id>.token-exchange-uri entries into a map keyed by
 * provider id, each giving that provider's token exchange endpoint.
 */
package cn.lorleto.iam.gateway.config;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * oauth2 provider properties
 *
 */
@Data
@ConfigurationProperties(prefix = "spring.security.oauth2.client")
public class OAuthProviderProperties {

    private Map<String, Provider> provider;

    @Data
    public static class Provider {

        private String tokenExchangeUri;
    }
}
