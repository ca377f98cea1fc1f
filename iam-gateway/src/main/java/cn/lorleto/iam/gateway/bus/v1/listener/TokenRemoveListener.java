/*
 * Reacts to token-removal events published in the Spring application context by handing the
 * event's DTO to TokenExchangeService.remove, so the gateway drops what it holds for that token.
 */
package cn.lorleto.iam.gateway.bus.v1.listener;

import cn.lorleto.iam.auth.bus.v1.event.TokenRemoveEvent;
import cn.lorleto.iam.gateway.service.TokenExchangeService;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * remove
 *
 */
@Component
@AllArgsConstructor
public class TokenRemoveListener implements ApplicationListener<TokenRemoveEvent> {
    private static final Logger log = LoggerFactory.getLogger(TokenRemoveListener.class);

    /**
     * Injected through the Lombok-generated constructor.
     */
    private final TokenExchangeService tokenExchangeService;

    @Override
    public void onApplicationEvent(TokenRemoveEvent event) {
        tokenExchangeService.remove(event.getDto());
    }
}
