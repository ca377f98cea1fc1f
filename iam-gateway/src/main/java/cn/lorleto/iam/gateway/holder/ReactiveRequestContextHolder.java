/*
 * Reads the ServerWebExchange stored in the Reactor context under its class key. getExchange emits
 * an error when nothing was stored there, and getRequest maps the exchange to its request.
 */
package cn.lorleto.iam.gateway.holder;

import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 从 Reactor context 读取 ReactiveRequestContextFilter 放入的请求
 */
public class ReactiveRequestContextHolder {
    public static final Class<ServerWebExchange> CONTEXT_EXCHANGE_KEY = ServerWebExchange.class;

    public static Mono<ServerWebExchange> getExchange() {
        return Mono.deferContextual(ctx -> Mono.just(ctx.get(CONTEXT_EXCHANGE_KEY)));
    }

    public static Mono<ServerHttpRequest> getRequest() {
        return getExchange().map(ServerWebExchange::getRequest);
    }
}
