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
 * 校验路径权限
 */
@Component
@AllArgsConstructor
@Order(Ordered.HIGHEST_PRECEDENCE)
public class UriValidateFilter implements GlobalFilter {

    private final ClientTokenService clientTokenService;

    @Override
    public Mono<Void> filter(final ServerWebExchange exchange, GatewayFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        // Any request that already carries a token is passed on here; checking that token is left
        // to other filters.
        if (isCarryToken(request)) {
            return chain.filter(exchange);
        }
        // Anonymous-allowed requests get a client token attached so downstream services still
        // receive a bearer token; all other tokenless requests are rejected as unauthorized.
        if (PathUtils.isAllowAnonymous(request)) {
            return clientTokenService.getToken()
                    .flatMap(token -> chain.filter(WebUtils.setBearerToken(exchange, token)));
        }
        return Mono.error(new UnauthorizedException("token is required!"));
    }

    private boolean isCarryToken(ServerHttpRequest request) {
        return WebUtils.getToken(request).isPresent();
    }
}
