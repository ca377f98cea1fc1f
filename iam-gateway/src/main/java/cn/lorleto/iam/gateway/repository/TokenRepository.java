package cn.lorleto.iam.gateway.repository;

import reactor.core.publisher.Mono;

/**
 * 外部 token 到内部 token 的存储
 */
public interface TokenRepository {

    /**
     * The in-memory implementation returns an empty Mono for an unknown key.
     */
    Mono<String> get(String key);

    Mono<Boolean> save(String key, String token);

    Mono<Boolean> remove(String key);
}
