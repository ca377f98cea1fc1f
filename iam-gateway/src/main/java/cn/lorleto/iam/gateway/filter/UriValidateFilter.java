/*
 * Decides which token a request travels with. Anonymous paths always get the client token from
 * ClientTokenService, set as their bearer. OAuth paths keep a token the caller sent, or else get
 * the client token. Every other path must carry a token or fails with UnauthorizedException.
 */
package cn.lorleto.iam.gateway.filter;

import cn.lorleto.fx.common.exception.business.impl.UnauthorizedException;
import cn.lorleto.iam.gateway.service.ClientTokenService;
import cn.lorleto.iam.gateway.util.PathUtils;
import cn.lorleto.iam.gateway.util.WebUtils;

import lombok.AllArgsConstructor;

import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * token读取
 *
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
@AllArgsConstructor
public class UriValidateFilter implements GlobalFilter {
    private final ClientTokenService clientTokenService;

    @Override
    public Mono<Void> filter(final ServerWebExchange exchange, GatewayFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        // Checked before the OAuth test, so a path matching both is treated as anonymous.
        if (PathUtils.isAllowAnonymous(request)) {
            return clientTokenService.getToken().flatMap(token -> chain.filter(WebUtils.setBearerToken(exchange,
                    token)));
        }
        if (PathUtils.isOAuth(request)) {
            return isCarryToken(request) ? chain.filter(exchange) : clientTokenService.getToken()
                    .flatMap(token -> chain.filter(WebUtils.setBearerToken(exchange, token)));
        }
        if (isCarryToken(request)) {
            return chain.filter(exchange);
        }
        // Emitted as an error signal, so the response body comes from the gateway's
        // ErrorWebExceptionHandler.
        return Mono.error(new UnauthorizedException("token is required!"));
    }

    /**
     * True when WebUtils.getToken finds a token on the request. The token is not validated here.
     */
    private boolean isCarryToken(ServerHttpRequest request) {
        return WebUtils.getToken(request).isPresent();
    }
}
