/*
 * Registers a PcAuthFacade built from the bound AuthProperties and a new HttpTemplate over a
 * RestTemplate of its own. Because the RestTemplate is created here, the SDK's HTTP calls do not
 * use any RestTemplate bean of the application.
 */
package cn.lorleto.iam.acl.pc.sdk.autoconfigure;

import cn.lorleto.fx.web.component.HttpTemplate;
import cn.lorleto.iam.acl.pc.sdk.facade.v1.PcAuthFacade;
import cn.lorleto.iam.acl.pc.sdk.facade.v1.impl.PcAuthFacadeImpl;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * PC认证 SDK 自动配置
 */
@Configuration
@EnableConfigurationProperties(AuthProperties.class)
public class PcSdkAutoConfiguration {

    @Bean
    public PcAuthFacade pcAuthFacade(AuthProperties authProperties) {
        return new PcAuthFacadeImpl(authProperties, new HttpTemplate(new RestTemplate()));
    }
}
