/*
 * Resolves an external token to an internal token by trying three sources in order: an in-process
 * Caffeine cache, the token repository, and finally a form POST to the configured exchange
 * endpoint. A hit in the repository or at the endpoint is written back into the cache, and the
 * endpoint result is also saved to the repository, so later calls stop earlier. Revocation puts a
 * marker value in the cache for the token, which makes the local step fail before the other
 * sources are asked, and deletes the repository entry in the background.
 */
package cn.lorleto.iam.gateway.service.impl;

import cn.lorleto.fx.common.exception.business.impl.IllegalTokenException;
import cn.lorleto.fx.common.exception.business.impl.UnauthorizedException;
import cn.lorleto.fx.common.lang.util.StringUtils;
import cn.lorleto.iam.gateway.config.AuthorizationProperties;
import cn.lorleto.iam.gateway.repository.TokenRepository;
import cn.lorleto.iam.gateway.service.TokenExchangeService;

import com.alibaba.fastjson.JSONObject;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

@Service
public class TokenExchangeServiceImpl implements TokenExchangeService {
    private static final Logger log = LoggerFactory.getLogger(TokenExchangeServiceImpl.class);
    /**
     * Cache value that marks a revoked token; exchangeFromLocal compares it without regard to
     * case.
     */
    private static final String INVALID_TOKEN = "invalid_token";

    private static final long LOCAL_MAX_SIZE = 10000;
    /**
     * Entries expire 10 minutes after their last read or write, and at most 10000 are kept, so a
     * revocation marker lasts only while the token keeps being presented within that window and
     * the size limit does not evict it.
     */
    private static final int LOCAL_EXPIRE_MINUTES = 10;

    private final Cache<String, String> tokenCache;
    private final TokenRepository tokenRepository;
    private final AuthorizationProperties authorizationProperties;

    public TokenExchangeServiceImpl(TokenRepository tokenRepository, AuthorizationProperties authorizationProperties) {
        this.tokenRepository = tokenRepository;
        this.authorizationProperties = authorizationProperties;

        this.tokenCache = Caffeine.newBuilder()
                .expireAfterAccess(LOCAL_EXPIRE_MINUTES, TimeUnit.MINUTES)
                .maximumSize(LOCAL_MAX_SIZE)
                .build();
    }

    /**
     * 获得内部 token
     */
    @Override
    public Mono<String> exchange(String token) {
        // A null or blank token fails here with UnauthorizedException before any source is
        // touched.
        if (StringUtils.isBlank(token)) {
            return Mono.error(new UnauthorizedException("token is required!"));
        }

        // Each switchIfEmpty takes over only when the step before it completes empty. An error,
        // such as the one the local step raises for the revocation marker, goes straight to the
        // caller and skips the later sources. If all three steps finish empty, the caller gets
        // IllegalTokenException.
        return exchangeFromLocal(token)
                .switchIfEmpty(exchangeFromRepository(token))
                .switchIfEmpty(exchangeFromAuth(token))
                .switchIfEmpty(Mono.error(new IllegalTokenException("token exchange fail!"))
                );
    }

    @Override
    public Mono<Void> remove(String token) {
        log.info("remove token");
        // The marker is written first, so the next exchange for this token fails locally even
        // before the repository delete completes.
        tokenCache.put(token, INVALID_TOKEN);
        tokenRepository.remove(token).subscribe(); // 异步调用删除存储，不等待
        // Returns at once; the outcome of the background delete is not passed back to the caller.
        return Mono.empty();
    }

    /**
     * Yields the cached internal token, an error for the revocation marker, or empty when nothing
     * is cached, so that exchange moves on to the repository.
     */
    protected Mono<String> exchangeFromLocal(String token) {
        final String internalToken = tokenCache.getIfPresent(token);
        if (StringUtils.isNotBlank(internalToken)) {
            if (INVALID_TOKEN.equalsIgnoreCase(internalToken)) {
                return Mono.error(IllegalTokenException::new);
            }
            log.info("exchange from local cache");
            return Mono.just(internalToken);
        }

        return Mono.empty();
    }

    /**
     * A repository hit is copied into the local cache so that the next call is served by
     * exchangeFromLocal; an empty result passes through unchanged.
     */
    protected Mono<String> exchangeFromRepository(String token) {
        return tokenRepository.get(token)
                .map(value -> {
                    tokenCache.put(token, value);
                    log.info("exchange from repository");
                    return value;
                });
    }

    /**
     * Sends the caller's token as form field "token", authenticated with the client's Basic
     * header, and expects a JSON body carrying a "token" field. A failed assertion throws
     * IllegalArgumentException.
     */
    private Mono<String> exchangeFromAuth(String token) {
        Assert.hasText(token, "token is required!");
        Assert.hasText(authorizationProperties.getTokenExchangeUri(), "tokenExchangeUri can't be null!");

        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("token", token);

        AuthorizationProperties.Client client = authorizationProperties.getClient();
        Assert.notNull(client, "exchange client is null");

        log.info("token exchange from auth");

        // retrieve turns 4xx and 5xx statuses into errors, and the request ends with a timeout
        // error if no body arrives within 3 seconds.
        return WebClient.create()
                .post()
                .uri(authorizationProperties.getTokenExchangeUri())
                .bodyValue(form)
                .header(HttpHeaders.AUTHORIZATION, client.getBasicAuthHeader())
                .retrieve()
                .bodyToMono(String.class)
                .timeout(Duration.ofSeconds(3))
                .flatMap(body -> {
                    // A body with no non-blank "token" field is treated as an illegal token.
                    String internalToken = JSONObject.parseObject(body).getString("token");
                    if (StringUtils.isBlank(internalToken)) {
                        return Mono.error(IllegalTokenException::new);
                    }
                    log.info("exchange from oauth");
                    // The token is cached before the repository save, so the local cache holds the
                    // value even if the save reports failure.
                    tokenCache.put(token, internalToken);
                    // A false result from save makes the exchange fail with IllegalTokenException
                    // instead of returning the internal token.
                    return tokenRepository.save(token, internalToken)
                            .flatMap(result -> result ? Mono.just(internalToken) : Mono.error(IllegalTokenException::new));
                });
    }
}
