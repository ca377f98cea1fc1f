/*
 * Fetches and caches one service access token for REGISTRATION_ID, shared across threads. getToken
 * returns the cached value until tokenRefreshTime passes. It then takes the write lock and calls
 * login, which obtains a token through the OAuth2 client manager and exchanges it at the
 * provider's tokenExchangeUri. reLogin clears the stored authorized client and the cache; getToken
 * calls it on every refresh after the first.
 */
package cn.lorleto.iam.resource.service.impl;

import cn.lorleto.fx.common.lang.util.Message;
import cn.lorleto.fx.common.lang.util.NumberUtils;
import cn.lorleto.fx.common.lang.util.StringUtils;
import cn.lorleto.iam.resource.config.OAuthProviderProperties;
import cn.lorleto.iam.resource.service.ClientTokenService;

import com.alibaba.fastjson.JSONObject;

import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.oauth2.client.OAuth2AuthorizeRequest;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

@Slf4j
@RequiredArgsConstructor
public class ClientTokenServiceImpl implements ClientTokenService {
    private static final String REGISTRATION_ID = "in-smart-iam";
    /**
     * 在token过期前5到30分钟之间的随机时间重新登录
     */
    private static final int EARLY_REFRESH_SECONDS = NumberUtils.nextInt(300, 30 * 60);

    /**
     * Instant.MIN means no token yet. It lies before any now, so the first getToken logs in, and
     * it also tells the first login apart from later refreshes.
     */
    private volatile Instant tokenRefreshTime = Instant.MIN;
    private volatile String token = null;
    /**
     * Guards token and tokenRefreshTime together: readers share the read lock, and a refresh takes
     * the write lock.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    private final RestTemplate restTemplate = new RestTemplate();

    private final OAuth2ClientProperties clientProperties;
    private final OAuthProviderProperties providerProperties;
    private final OAuth2AuthorizedClientManager authorizedClientManager;
    private final OAuth2AuthorizedClientService authorizedClientService;

    @Override
    public String getToken() {
        log.debug("get service token");
        try {
            lock.readLock().lock();
            if (tokenRefreshTime.isBefore(Instant.now())) {
                log.debug("token is null or expire, need to login!");
                try {
                    // A read lock cannot be upgraded, so it is dropped before the write lock is
                    // taken. The time is checked again because another thread may have refreshed
                    // the token in that gap.
                    lock.readLock().unlock();
                    lock.writeLock().lock();
                    if (tokenRefreshTime.isBefore(Instant.now())) {
                        if (!tokenRefreshTime.equals(Instant.MIN)) {
                            // Removing the stored authorized client first keeps the manager from
                            // handing back the old, not yet expired token. The write lock is
                            // reentrant, so reLogin can take it here.
                            reLogin();
                        }
                        OAuth2AccessToken accessToken = login();
                        Assert.notNull(accessToken, "access token is null");
                        // With expiry E and an offset of 600 seconds, the refresh time is E minus
                        // 10 minutes. A token without an expiry fails here.
                        tokenRefreshTime = Objects.requireNonNull(accessToken.getExpiresAt(), "token expires at is null")
                                .plusSeconds(-EARLY_REFRESH_SECONDS);
                        token = accessToken.getTokenValue();
                        log.info("iam token {}, expires at {} refresh at {}", StringUtils.mask(token),
                                accessToken.getExpiresAt(), tokenRefreshTime);
                    } else {
                        log.debug("token exist, other thread login?");
                    }
                } finally {
                    // The read lock is taken before the write lock is released, so no other
                    // refresh can slip in before token is returned, and the outer finally still
                    // has a read lock to release.
                    lock.readLock().lock();
                    lock.writeLock().unlock();
                }
            } else {
                log.debug("token exist, use it!");
            }
            return token;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 应用登录，先登录到 in-smart-iam 获取token，再用该token换取中台token
     *
     * @return token
     */
    private OAuth2AccessToken login() {
        log.debug("service login");

        OAuth2ClientProperties.Registration registration = clientProperties.getRegistration().get(REGISTRATION_ID);
        Assert.notNull(registration, Message.of("registration {} is required!", REGISTRATION_ID));
        UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(registration.getClientId(), registration.getClientSecret());
        OAuth2AuthorizeRequest authorizeRequest = OAuth2AuthorizeRequest.withClientRegistrationId(REGISTRATION_ID)
                .principal(authenticationToken)
                .build();
        // Authorizes with the client id and secret as the principal, through whichever grant the
        // manager is configured for.
        OAuth2AuthorizedClient authorizedClient = authorizedClientManager.authorize(authorizeRequest);
        Assert.notNull(authorizedClient, "authorized client is null");
        final OAuth2AccessToken accessToken = authorizedClient.getAccessToken();
        Assert.notNull(accessToken, "access token is null!");
        if (log.isDebugEnabled()) {
            log.debug("service login success, token {}", StringUtils.mask(accessToken.getTokenValue()));
        }

        //取登录URL
        String exchangeUri = providerProperties.getProvider().get(registration.getProvider()).getTokenExchangeUri();
        Assert.hasText(exchangeUri, "token exchange uri is blank!");
        log.debug("service token exchange, uri {}", exchangeUri);

        //登录到中台
        //http basic认证，客户端id和密钥
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setBasicAuth(registration.getClientId(), registration.getClientSecret());
        //body
        MultiValueMap<String, String> requestBody = new LinkedMultiValueMap<>();
        requestBody.add("token", accessToken.getTokenValue());
        HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(requestBody, requestHeaders);
        // Posts the login token as a form field with HTTP Basic client credentials; the JSON reply
        // must contain a token field.
        JSONObject response = restTemplate.postForObject(exchangeUri, requestEntity, JSONObject.class);
        Assert.isTrue(response != null && response.containsKey("token"), "token exchange error!");
        String tokenValue = response.getString("token");
        if (log.isDebugEnabled()) {
            log.debug("service token exchange success, token {} expire at{}", StringUtils.mask(tokenValue), accessToken.getExpiresAt());
        }
        // The exchanged value keeps the login token's type, issue and expiry times and scopes, so
        // the refresh timing follows the first token.
        return new OAuth2AccessToken(accessToken.getTokenType(), tokenValue, accessToken.getIssuedAt(), accessToken.getExpiresAt(), accessToken.getScopes());
    }

    @Override
    public void reLogin() {
        log.info("set re-login status");
        try {
            lock.writeLock().lock();
            OAuth2ClientProperties.Registration registration = clientProperties.getRegistration().get(REGISTRATION_ID);
            // The stored client is keyed by the client id, which login used as the principal name;
            // the cache is then reset to its never-logged-in state.
            authorizedClientService.removeAuthorizedClient(REGISTRATION_ID, registration.getClientId());
            token = null;
            tokenRefreshTime = Instant.MIN;
        } finally {
            lock.writeLock().unlock();
        }
    }
}
