/*
 * Binds a tokenExchangeUri for each provider name under spring.security.oauth2.client.provider;
 * the client token service reads it to exchange its login token.
 */
package cn.lorleto.iam.resource.config;

import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("spring.security.oauth2.client")
public class OAuthProviderProperties {
    private Map<String, Provider> provider;

    @Data
    public static class Provider {
        private String tokenExchangeUri;
    }
}
