/*
 * Binds the gateway.authorization settings: the token-exchange and JWK set URIs and the client the
 * gateway uses to call the auth service.
 */
package cn.lorleto.iam.gateway.config;

import cn.lorleto.iam.gateway.util.WebUtils;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 认证服务配置
 */
@Data
@ConfigurationProperties(prefix = "gateway.authorization")
public class AuthorizationProperties {

    private String tokenExchangeUri;

    private String jwkSetUri;

    /**
     * 网关调用认证服务时使用的客户端
     */
    private Client client;

    @Data
    public static class Client {
        private String clientId;
        private String clientSecret;

        /**
         * Rebuilt on each call from clientId and clientSecret, with the Basic prefix in front.
         */
        public String getBasicAuthHeader() {
            return WebUtils.BASIC_PREFIX + WebUtils.createBasicToken(clientId, clientSecret);
        }
    }
}
