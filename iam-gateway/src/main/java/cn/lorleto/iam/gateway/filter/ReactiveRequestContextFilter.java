package cn.lorleto.iam.gateway.filter;

import cn.lorleto.iam.gateway.holder.ReactiveRequestContextHolder;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

/**
 * 响应式请求上下文过滤器
 *
 */
@Configuration("gatewayReactiveRequestContextFilter")
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
public class ReactiveRequestContextFilter implements WebFilter {
    private static final Logger log = LoggerFactory.getLogger(ReactiveRequestContextFilter.class);

    /**
     * Process the Web request and (optionally) delegate to the next
     * {@code WebFilter} through the given {@link WebFilterChain}.
     *
     * @param exchange the current server exchange
     * @param chain    provides a way to delegate to the next filter
     * @return {@code Mono<Void>} to indicate when request handling is complete
     */
    @Override
    public Mono<Void> filter(@Nonnull ServerWebExchange exchange, @Nonnull WebFilterChain chain) {
        // Context is immutable: put returns the new context
        return chain.filter(exchange).subscriberContext(ctx -> {
            // Stores the exchange in the Reactor context so downstream code can read it through
            // ReactiveRequestContextHolder. Context flows upstream from the subscriber, so
            // attaching it after chain.filter still makes it visible to every filter in the chain.
            return ctx.put(ReactiveRequestContextHolder.CONTEXT_EXCHANGE_KEY, exchange);
        });
    }
}
