/*
 * Sets this service up as an OAuth2 resource server that accepts JWT bearer tokens. The listed
 * internal and Swagger paths are open and every other request must be authenticated. Authorities
 * come from the custom converter, and CSRF protection is off.
 */
package cn.lorleto.iam.resource.config;

import cn.lorleto.fx.common.lang.constant.SwaggerConstant;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationConverter;

/**
 * 资源服务器配置
 */
@RequiredArgsConstructor
public class ResourceServerSecurityConfiguration extends WebSecurityConfigurerAdapter {
    private static final Logger log = LoggerFactory.getLogger(ResourceServerSecurityConfiguration.class);
    protected final String audience;

    private static final String[] API_WHITELIST = new String[]{
            "/open-api/**", "/auth/**", "/oauth/**", "/cron/**", "/actuator/**", "/man/**", "/rpc/**"
    };

    @Override
    public void configure(HttpSecurity http) throws Exception {
        JwtAuthenticationConverter jwtAuthenticationConverter = new JwtAuthenticationConverter();
        // Replacing the default converter means the JWT scope claim no longer yields authorities;
        // only the authorities claim does.
        jwtAuthenticationConverter.setJwtGrantedAuthoritiesConverter(new JwtGrantedAuthoritiesConverter(audience));

        // Matchers are checked in order, so the open paths must come before
        // anyRequest().authenticated(), or they would also require a token.
        http.authorizeRequests()
                .antMatchers(API_WHITELIST).permitAll()
                .antMatchers(SwaggerConstant.WHITELIST).permitAll()
                .anyRequest().authenticated()
                .and()
                .csrf().disable()
                .oauth2ResourceServer()
                .jwt()
                .jwtAuthenticationConverter(jwtAuthenticationConverter);
    }
}
