package cn.lorleto.iam.gateway.service;

import org.springframework.cloud.gateway.route.Route;

import reactor.core.publisher.Mono;

/**
 * 内部 token (JWT) 校验
 */
public interface JsonWebTokenService {

    /**
     * 校验签名和 claims, 全部通过时为 true
     */
    Mono<Boolean> validate(Route route, String token);
}
