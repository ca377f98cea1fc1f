/*
 * Reacts to client token removal events published in the Spring application context by calling
 * ClientTokenService.reLogin, with the service injected through the constructor.
 */
package cn.lorleto.iam.resource.bus.v1.listener;

import cn.lorleto.iam.auth.bus.v1.event.ClientTokenRemoveEvent;
import cn.lorleto.iam.resource.service.ClientTokenService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.context.ApplicationListener;

@Slf4j
@RequiredArgsConstructor
public class ClientTokenLogoutListener implements ApplicationListener<ClientTokenRemoveEvent> {

    private final ClientTokenService clientTokenService;

    @Override
    public void onApplicationEvent(ClientTokenRemoveEvent event) {
        log.info("event {}", event);
        // Every removal event triggers reLogin, whatever it carries; the event itself is only
        // logged.
        clientTokenService.reLogin();
    }
}
