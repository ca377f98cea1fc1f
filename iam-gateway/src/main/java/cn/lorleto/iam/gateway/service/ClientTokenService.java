package cn.lorleto.iam.gateway.service;

import reactor.core.publisher.Mono;

/**
 * 网关的服务 token
 */
public interface ClientTokenService {

    /**
     * 获取名称为 in-smart-iam 的应用的内部 token
     */
    Mono<String> getToken();
}
