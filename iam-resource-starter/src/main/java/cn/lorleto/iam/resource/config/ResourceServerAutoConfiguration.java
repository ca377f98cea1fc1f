/*
 * Wires the resource-server side of a service: a client-credentials OAuth2AuthorizedClientManager
 * that feeds ClientTokenServiceImpl, a Feign interceptor, security configuration, a 401 handler,
 * and a JwtDecoder that adds audience and host checks to the default ones. AutoConfigureBefore
 * orders these definitions ahead of Spring Boot's security, OAuth2 client and resource-server
 * auto-configurations, so Boot beans conditional on a missing bean of the same type see these
 * first. The clientTokenService bean is also kept in a static field so code outside the container
 * can reach it.
 */
package cn.lorleto.iam.resource.config;

import cn.lorleto.iam.resource.api.handler.UnauthorizedExceptionHandler;
import cn.lorleto.iam.resource.fegin.FeignTokenInterceptor;
import cn.lorleto.iam.resource.service.ClientTokenService;
import cn.lorleto.iam.resource.service.impl.ClientTokenServiceImpl;
import cn.lorleto.iam.resource.validator.AudienceValidator;
import cn.lorleto.iam.resource.validator.HostValidator;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.boot.autoconfigure.security.oauth2.client.servlet.OAuth2ClientAutoConfiguration;
import org.springframework.boot.autoconfigure.security.oauth2.resource.servlet.OAuth2ResourceServerAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.oauth2.client.AuthorizedClientServiceOAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientProviderBuilder;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.DelegatingOAuth2TokenValidator;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtValidators;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;

/**
 * 资源服务器自动配置: JWT 校验, 服务 token, feign token 拦截器, 401 异常处理
 */
@Configuration
@EnableConfigurationProperties(OAuthProviderProperties.class)
@AutoConfigureBefore({SecurityAutoConfiguration.class, OAuth2ClientAutoConfiguration.class,
        OAuth2ResourceServerAutoConfiguration.class})
public class ResourceServerAutoConfiguration {
    // Null until the clientTokenService bean is created; when several contexts run in one JVM, the
    // last one to create the bean overwrites it.
    private static ClientTokenService clientTokenService;

    public static ClientTokenService getClientTokenService() {
        return clientTokenService;
    }

    @Bean
    public OAuth2AuthorizedClientManager authorizedClientManager(ClientRegistrationRepository clientRegistrationRepository,
                                                                 OAuth2AuthorizedClientService authorizedClientService) {
        // This manager works outside an HTTP request, and only the client_credentials provider is
        // set, so it can fetch tokens for a client registration with no user present.
        AuthorizedClientServiceOAuth2AuthorizedClientManager manager =
                new AuthorizedClientServiceOAuth2AuthorizedClientManager(clientRegistrationRepository, authorizedClientService);
        manager.setAuthorizedClientProvider(OAuth2AuthorizedClientProviderBuilder.builder().clientCredentials().build());
        return manager;
    }

    @Bean
    public ClientTokenService clientTokenService(OAuth2ClientProperties clientProperties,
                                                 OAuthProviderProperties providerProperties,
                                                 OAuth2AuthorizedClientManager authorizedClientManager,
                                                 OAuth2AuthorizedClientService authorizedClientService) {
        // The same instance is stored in the static field and returned as the bean, so both ways
        // of reaching it give one object.
        clientTokenService = new ClientTokenServiceImpl(clientProperties, providerProperties, authorizedClientManager,
                authorizedClientService);
        return clientTokenService;
    }

    @Bean
    public FeignTokenInterceptor feignTokenInterceptor() {
        return new FeignTokenInterceptor();
    }

    @Bean
    public ResourceServerSecurityConfiguration resourceServerSecurityConfiguration(
            @Value("${spring.application.name}") String audience) {
        return new ResourceServerSecurityConfiguration(audience);
    }

    @Bean
    public UnauthorizedExceptionHandler unauthorizedExceptionHandler() {
        return new UnauthorizedExceptionHandler();
    }

    /**
     * 默认校验 (exp 等) 之外, 校验 aud 和 host
     */
    @Bean
    public JwtDecoder jwtDecoder(@Value("${spring.security.oauth2.resourceserver.jwt.jwk-set-uri}") String jwkSetUri,
                                 @Value("${spring.application.name}") String audience) {
        NimbusJwtDecoder jwtDecoder = NimbusJwtDecoder.withJwkSetUri(jwkSetUri).build();
        // setJwtValidator replaces the decoder's default, so createDefault is added back to keep
        // its timestamp checks; the delegating validator runs all three and gathers their errors.
        jwtDecoder.setJwtValidator(new DelegatingOAuth2TokenValidator<>(JwtValidators.createDefault(),
                new AudienceValidator(audience), new HostValidator()));
        return jwtDecoder;
    }
}
