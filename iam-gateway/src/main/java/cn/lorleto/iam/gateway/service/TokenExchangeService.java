package cn.lorleto.iam.gateway.service;

import reactor.core.publisher.Mono;

/**
 * 外部 token 兑换内部 token
 */
public interface TokenExchangeService {

    /**
     * 获得内部 token
     */
    Mono<String> exchange(String token);

    /**
     * 作废 token
     */
    Mono<Void> remove(String token);
}
