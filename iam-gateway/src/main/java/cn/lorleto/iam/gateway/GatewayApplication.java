/*
 * Starts the API gateway with auth bus event scanning turned on. It binds the gateway's
 * authorization, develop, OAuth provider and service settings, together with Boot's OAuth2 client
 * properties. It also provides a TokenRepository backed by TokenRedisRepository for storing
 * tokens.
 */
package cn.lorleto.iam.gateway;

import cn.lorleto.iam.auth.bus.v1.EnableAuthBusEvenScan;
import cn.lorleto.iam.gateway.config.AuthorizationProperties;
import cn.lorleto.iam.gateway.config.DevelopProperties;
import cn.lorleto.iam.gateway.config.OAuthProviderProperties;
import cn.lorleto.iam.gateway.config.ServiceProperties;
import cn.lorleto.iam.gateway.repository.TokenRepository;
import cn.lorleto.iam.gateway.repository.impl.TokenRedisRepository;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * API 网关
 */
@SpringBootApplication
@EnableAuthBusEvenScan
@EnableConfigurationProperties({AuthorizationProperties.class, DevelopProperties.class, OAuthProviderProperties.class,
        ServiceProperties.class, OAuth2ClientProperties.class})
public class GatewayApplication {

    public static void main(String[] args) {
        SpringApplication.run(GatewayApplication.class, args);
    }

    // Any bean that needs the token store receives this Redis-backed repository.
    @Bean
    public TokenRepository tokenRepository() {
        return new TokenRedisRepository();
    }
}
