/*
 * Obtains and caches the gateway's own token in two HTTP steps: a client_credentials grant at the
 * registration's token URI, then an exchange of the returned access token at the provider's
 * exchange URI for the token handed to callers. getToken serves the cached value until
 * tokenRefreshTime has passed, then runs login, whose reactive chain overwrites both volatile
 * fields on success. Callers that arrive after expiry each start their own login, and whichever
 * finishes last leaves its token and time in place. Both requests go through post, which sends the
 * client id and secret as HTTP Basic and the parameters as a form.
 */
package cn.lorleto.iam.gateway.service.impl;

import cn.lorleto.fx.common.lang.util.Message;
import cn.lorleto.fx.common.lang.util.NumberUtils;
import cn.lorleto.fx.common.lang.util.StringUtils;
import cn.lorleto.iam.gateway.config.OAuthProviderProperties;
import cn.lorleto.iam.gateway.service.ClientTokenService;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * 网关的服务 token: 以 client_credentials 登录 in-smart-iam, 再换取内部 token, 过期前重新登录
 */
@Service
public class ClientTokenServiceImpl implements ClientTokenService {
    private static final Logger log = LoggerFactory.getLogger(ClientTokenServiceImpl.class);
    private static final String REGISTRATION_ID = "in-smart-iam";
    /**
     * 在token过期前5到30分钟之间的随机时间重新登录
     */
    private static final int EARLY_REFRESH_SECONDS = NumberUtils.nextInt(300, 30 * 60);

    private final OAuth2ClientProperties clientProperties;
    private final OAuthProviderProperties providerProperties;

    /**
     * Instant.MIN together with the null token makes the first getToken call log in. login assigns
     * token before this field, so a reader may briefly see the new token with the old time, which
     * only causes one more login.
     */
    private volatile Instant tokenRefreshTime = Instant.MIN;
    private volatile String token = null;

    public ClientTokenServiceImpl(OAuth2ClientProperties clientProperties, OAuthProviderProperties providerProperties) {
        this.clientProperties = clientProperties;
        this.providerProperties = providerProperties;
    }

    @Override
    public Mono<String> getToken() {
        // Both checks must hold; a null token, or a refresh time at or before now, sends the call
        // to login. Example: with expires_in 3600 and a margin of 600, the cached token is served
        // for 3000 seconds after login.
        if (token != null && tokenRefreshTime.isAfter(Instant.now())) {
            log.debug("token exist, use it!");
            return Mono.just(token);
        }
        return login();
    }

    private Mono<String> login() {
        // A missing registration throws IllegalArgumentException straight out of getToken, before
        // any Mono exists, because login is called directly rather than deferred.
        OAuth2ClientProperties.Registration registration = clientProperties.getRegistration().get(REGISTRATION_ID);
        Assert.notNull(registration, Message.of("registration {} is required!", REGISTRATION_ID));
        // The token URI comes from Spring's standard provider map and the exchange URI from
        // OAuthProviderProperties, both looked up by the registration's provider name; a provider
        // absent from either map makes the chained getter fail with NullPointerException.
        String tokenUri = clientProperties.getProvider().get(registration.getProvider()).getTokenUri();
        String exchangeUri = providerProperties.getProvider().get(registration.getProvider()).getTokenExchangeUri();
        Assert.hasText(exchangeUri, "token exchange uri is blank!");
        log.info("service login {}", tokenUri);

        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "client_credentials");
        // Scopes are joined with single spaces, so [read, write] becomes "read write"; with no
        // configured scope the parameter is left out.
        if (registration.getScope() != null) {
            form.add("scope", String.join(" ", registration.getScope()));
        }
        return post(tokenUri, registration, form).flatMap(response -> {
            String accessToken = response.getString("access_token");
            // getLongValue yields 0 when expires_in is absent, which puts the refresh time in the
            // past (0 minus the margin), so the next call logs in again.
            long expiresIn = response.getLongValue("expires_in");
            MultiValueMap<String, String> exchangeForm = new LinkedMultiValueMap<>();
            exchangeForm.add("token", accessToken);
            return post(exchangeUri, registration, exchangeForm).map(exchanged -> {
                String tokenValue = exchanged.getString("token");
                // A blank or missing token field errors the Mono, and the cached token and refresh
                // time stay as they were.
                Assert.hasText(tokenValue, "token exchange error!");
                token = tokenValue;
                // Refresh time is now plus expires_in minus the margin; e.g. 3600 and 900 give a
                // refresh 2700 seconds from now.
                tokenRefreshTime = Instant.now().plusSeconds(expiresIn - EARLY_REFRESH_SECONDS);
                log.info("iam token {}, expires in {}s, refresh at {}", StringUtils.mask(token), expiresIn, tokenRefreshTime);
                return tokenValue;
            });
        });
    }

    /**
     * http basic认证，客户端id和密钥, 表单提交
     */
    private Mono<JSONObject> post(String uri, OAuth2ClientProperties.Registration registration,
                                  MultiValueMap<String, String> form) {
        // A new WebClient is built per call; retrieve turns non-2xx answers into an error, and the
        // 3-second timeout errors the Mono with a TimeoutException if no body arrives in time.
        return WebClient.create()
                .post()
                .uri(uri)
                .headers(headers -> headers.setBasicAuth(registration.getClientId(), registration.getClientSecret()))
                .bodyValue(form)
                .retrieve()
                .bodyToMono(String.class)
                .timeout(Duration.ofSeconds(3))
                .map(JSONObject::parseObject);
    }
}
