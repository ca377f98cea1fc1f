/*
 * Registers the client token logout listener as a bean, with @EnableAuthBusEvenScan applied to the
 * configuration class.
 */
package cn.lorleto.iam.resource.config;

import cn.lorleto.iam.auth.bus.v1.EnableAuthBusEvenScan;
import cn.lorleto.iam.resource.bus.v1.listener.ClientTokenLogoutListener;
import cn.lorleto.iam.resource.service.ClientTokenService;

import org.springframework.context.annotation.Bean;

@EnableAuthBusEvenScan
public class ResourceServerBusAutoConfiguration {

    /**
     * Spring must find a ClientTokenService bean to pass in here, or context startup fails.
     */
    @Bean
    public ClientTokenLogoutListener clientTokenLogoutListener(ClientTokenService clientTokenService) {
        return new ClientTokenLogoutListener(clientTokenService);
    }

}
