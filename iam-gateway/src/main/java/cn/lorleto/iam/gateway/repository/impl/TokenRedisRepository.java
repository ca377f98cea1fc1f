/*
 * Holds tokens by key in an in-process Caffeine cache and returns each result as an
 * already-completed Mono, so callers can chain it reactively.
 */
package cn.lorleto.iam.gateway.repository.impl;

import cn.lorleto.iam.gateway.repository.TokenRepository;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Mono;

public class TokenRedisRepository implements TokenRepository {

    private static final Logger log = LoggerFactory.getLogger(TokenRedisRepository.class);

    private static final int MAX_SIZE = Integer.MAX_VALUE;
    private static final int EXPIRE_MINUTES = 60;

    private final Cache<String, String> memoryRepository;

    public TokenRedisRepository() {
        log.info("\n\n" +
                "**************************\n" +
                "* TOKEN REDIS REPOSITORY *\n" +
                "**************************\n");

        // Expiry counts from last access, so each get restarts the 60-minute clock; with the size
        // cap at Integer.MAX_VALUE entries, expiry does nearly all eviction.
        memoryRepository = Caffeine.newBuilder()
                .expireAfterAccess(EXPIRE_MINUTES, TimeUnit.MINUTES)
                .maximumSize(MAX_SIZE)
                .build();
    }

    @Override
    public Mono<String> get(String key) {
        // A missing or expired entry yields null, which justOrEmpty turns into an empty Mono
        // rather than an error.
        return Mono.justOrEmpty(memoryRepository.getIfPresent(key));
    }

    @Override
    public Mono<Boolean> save(String key, String token) {
        memoryRepository.put(key, token);
        // Always true, since put reports no outcome.
        return Mono.just(true);
    }

    @Override
    public Mono<Boolean> remove(String key) {
        // Drops the token, so a revoked token can't come back from here once the gateway's local
        // marker has expired.
        memoryRepository.invalidate(key);
        // Invalidating an absent key does nothing, so this still returns true.
        return Mono.just(true);
    }
}
