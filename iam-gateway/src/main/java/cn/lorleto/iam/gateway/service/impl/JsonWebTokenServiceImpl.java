/*
 * Validates an internal JWT in two stages: the signature is checked with an RSA key fetched once
 * from the configured JWK set URI and kept in the verifier field, then the decoded claims are
 * handed to the injected IClaimValidator beans one after another. The result is false as soon as a
 * validator emits anything other than TRUE and true otherwise, including when the list is empty. A
 * bad signature becomes an IllegalTokenException error instead of false, and errors raised by
 * validators pass through unchanged.
 */
package cn.lorleto.iam.gateway.service.impl;

import cn.lorleto.fx.common.exception.business.impl.IllegalTokenException;
import cn.lorleto.iam.gateway.config.AuthorizationProperties;
import cn.lorleto.iam.gateway.entity.JsonWebKey;
import cn.lorleto.iam.gateway.service.JsonWebTokenService;
import cn.lorleto.iam.gateway.util.RsaUtils;
import cn.lorleto.iam.gateway.validator.IClaimValidator;

import com.alibaba.fastjson.JSONObject;

import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.RsaVerifier;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * 用认证服务的公钥校验内部 token 的签名, 再由每个 IClaimValidator 校验 claims
 */
@Service
public class JsonWebTokenServiceImpl implements JsonWebTokenService {
    private static final Logger log = LoggerFactory.getLogger(JsonWebTokenServiceImpl.class);

    private final AuthorizationProperties authorizationProperties;
    private final List<IClaimValidator> claimValidators;
    /**
     * Volatile so a verifier stored by one request is seen by others; until the first fetch
     * completes, concurrent requests may each fetch the key set. Nothing here resets it, so the
     * first key stays in use for the life of the bean.
     */
    private volatile RsaVerifier verifier;

    public JsonWebTokenServiceImpl(AuthorizationProperties authorizationProperties, List<IClaimValidator> claimValidators) {
        this.authorizationProperties = authorizationProperties;
        this.claimValidators = claimValidators;
    }

    @Override
    public Mono<Boolean> validate(Route route, String token) {
        return getVerifier().flatMap(rsaVerifier -> {
            final JSONObject claims;
            try {
                // The claims parsing sits in the same try as decodeAndVerify, so malformed tokens,
                // failed signatures and unparsable claims all become the same
                // IllegalTokenException.
                claims = JSONObject.parseObject(JwtHelper.decodeAndVerify(token, rsaVerifier).getClaims());
            } catch (RuntimeException e) {
                // The route is optional here; only its id is logged.
                log.warn("route {} token verify fail: {}", route == null ? null : route.getId(), e.getMessage());
                return Mono.error(new IllegalTokenException("token signature error!"));
            }
            // concatMap subscribes validators in list order, and all cancels upstream on the first
            // non-TRUE value, so later validators never run once one fails or errors.
            return Flux.fromIterable(claimValidators)
                    .concatMap(validator -> validator.validate(claims))
                    .all(Boolean.TRUE::equals);
        });
    }

    /**
     * 公钥取自 jwk-set-uri 的第一个 key, 取到后保留
     */
    private Mono<RsaVerifier> getVerifier() {
        if (verifier != null) {
            return Mono.just(verifier);
        }
        // A blank URI throws synchronously out of validate rather than as an error signal.
        Assert.hasText(authorizationProperties.getJwkSetUri(), "jwkSetUri can't be null!");
        log.info("load token key from {}", authorizationProperties.getJwkSetUri());
        return WebClient.create()
                .get()
                .uri(authorizationProperties.getJwkSetUri())
                .retrieve()
                .bodyToMono(String.class)
                .timeout(Duration.ofSeconds(3))
                .flatMap(body -> {
                    // Only the first entry of "keys" is used; a missing or empty array throws
                    // inside flatMap, which Reactor turns into an error signal.
                    JsonWebKey jsonWebKey = JSONObject.parseObject(body).getJSONArray("keys").getObject(0, JsonWebKey.class);
                    try {
                        // An unsupported key, such as alg HS256 in GatewayRulesTest, raises an
                        // unchecked IllegalArgumentException, which also becomes an error signal;
                        // verifier is set only after creation succeeds.
                        verifier = RsaUtils.createRsaVerifier(jsonWebKey);
                        return Mono.just(verifier);
                    } catch (GeneralSecurityException e) {
                        // GeneralSecurityException is checked, so it is passed on as an error
                        // signal instead of thrown.
                        return Mono.error(e);
                    }
                });
    }
}
