/*
 * Swaps the caller's bearer token for an internal token before routing. Paths that PathUtils marks
 * as not needing exchange for this application, and requests without a bearer token, pass through
 * untouched. Otherwise TokenExchangeService produces the internal token, and JsonWebTokenService
 * checks it against the matched route. The request is then forwarded with the internal token as
 * its bearer. A failed check ends in IllegalTokenException, which the gateway's error handler
 * renders.
 */
package cn.lorleto.iam.gateway.filter;

import cn.lorleto.fx.common.exception.business.impl.IllegalTokenException;
import cn.lorleto.iam.gateway.service.JsonWebTokenService;
import cn.lorleto.iam.gateway.service.TokenExchangeService;
import cn.lorleto.iam.gateway.util.PathUtils;
import cn.lorleto.iam.gateway.util.WebUtils;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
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
 * token交换过滤器
 *
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class TokenExchangeFilter implements GlobalFilter {

    private static final Logger log = LoggerFactory.getLogger(TokenExchangeFilter.class);

    private final TokenExchangeService tokenExchangeService;
    private final JsonWebTokenService jsonWebTokenService;
    /**
     * Application name that PathUtils uses together with the path to decide whether the exchange
     * is skipped.
     */
    @Value("${spring.application.name}")
    private String application;

    public TokenExchangeFilter(TokenExchangeService tokenExchangeService, JsonWebTokenService jsonWebTokenService) {
        this.tokenExchangeService = tokenExchangeService;
        this.jsonWebTokenService = jsonWebTokenService;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        ServerHttpRequest request = exchange.getRequest();
        Optional<String> token = WebUtils.getBearerToken(request);
        String path = request.getPath().toString();
        if (PathUtils.isNotExchange(application, path)) {
            log.info("{} not need to exchange", path);
            return chain.filter(exchange);
        }
        // orElseGet builds the pass-through Mono only when no bearer token was found.
        return token.map(val -> resolve(exchange, chain, path, val)).orElseGet(() -> chain.filter(exchange));
    }

    private Mono<Void> resolve(ServerWebExchange exchange, GatewayFilterChain chain, String path, String val) {
        return tokenExchangeService.exchange(val).flatMap(internalToken -> {
            log.info("{} exchange token", path);
            // Route resolved by gateway routing and stored on the exchange, so validation is done
            // per route.
            final Route route = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR);
            return jsonWebTokenService.validate(route, internalToken)
                    .flatMap(result -> result ? chain.filter(WebUtils.setBearerToken(exchange, internalToken)) :
                            Mono.error(new IllegalTokenException("token validate error!")));
        });
    }
}
