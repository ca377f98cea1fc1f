package cn.lorleto.iam.gateway.filter;

import cn.lorleto.fx.common.exception.business.impl.IllegalTokenException;
import cn.lorleto.iam.gateway.service.JsonWebTokenService;
import cn.lorleto.iam.gateway.service.TokenExchangeService;
import cn.lorleto.iam.gateway.util.PathUtils;
import cn.lorleto.iam.gateway.util.WebUtils;

import java.util.Optional;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 鉴权通过,token兑换
 */
@Component
@AllArgsConstructor
@Order(Ordered.HIGHEST_PRECEDENCE)
public class TokenExchangeFilter implements GlobalFilter {

    private static final Logger log = LoggerFactory.getLogger(TokenExchangeFilter.class);

    private final TokenExchangeService tokenExchangeService;
    private final JsonWebTokenService jsonWebTokenService;

    @SuppressWarnings("unchecked")
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        Optional<String> token = WebUtils.getBearerToken(request);
        String path = request.getPath().toString();
        // Paths excluded from exchange skip token handling entirely, even when a token is present.
        if (PathUtils.isNotExchange(path)) {
            log.info("{} not need to exchange", path);
            return chain.filter(exchange);
        }

        // With no bearer token the request passes through unchanged; with one, it continues only
        // if the exchanged token validates against the matched route, otherwise it fails with
        // IllegalTokenException.
        return token.map(val -> tokenExchangeService.exchange(val)
                .flatMap(internalToken -> {
                    log.info("{} exchange token", path);
                    // The matched route is read from the exchange attribute so validation can
                    // depend on the target route.
                    Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
                    return jsonWebTokenService.validate(route, internalToken).flatMap(result -> {
                        if (result) {
                            // The downstream request carries the exchanged internal token in place
                            // of the caller's token.
                            return chain.filter(WebUtils.setBearerToken(exchange, internalToken));
                        } else {
                            return Mono.error(new IllegalTokenException("token validate error!"));
                        }
                    });
                })).orElseGet(() -> chain.filter(exchange));
    }
}
