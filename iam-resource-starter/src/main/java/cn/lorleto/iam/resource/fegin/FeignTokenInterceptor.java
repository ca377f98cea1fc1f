/*
 * Sets the Authorization header on each outgoing Feign request, choosing between forwarding the
 * caller's JWT and sending this service's own token. The service token comes from the
 * ClientTokenService held by the auto-configuration, which must exist before any call. The
 * caller's identity is read from the current thread's security context, so the choice follows the
 * request being served.
 */
package cn.lorleto.iam.resource.fegin;

import cn.lorleto.fx.common.lang.util.BooleanUtils;
import cn.lorleto.fx.common.lang.util.Message;
import cn.lorleto.fx.common.lang.util.StringUtils;
import cn.lorleto.iam.resource.config.ResourceServerAutoConfiguration;
import cn.lorleto.iam.resource.service.ClientTokenService;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.util.Assert;

/**
 * fegin token拦截器
 */
public class FeignTokenInterceptor implements RequestInterceptor {
    private static final Logger log = LoggerFactory.getLogger(FeignTokenInterceptor.class);
    /**
     * Feign targets whose name starts with this prefix get the service token whoever the caller
     * is.
     */
    private static final String MIDDLE_PLATFORM_SERVICE_PREFIX = "is-mp-";

    private volatile int count = 0;

    @Override
    public void apply(RequestTemplate template) {
        ClientTokenService clientTokenService = ResourceServerAutoConfiguration.getClientTokenService();
        Assert.notNull(clientTokenService, "clientTokenService is null");
        SecurityContext securityContext = SecurityContextHolder.getContext();
        Authentication authentication = securityContext.getAuthentication();

        String token = null;
        final String targetService = template.feignTarget().name();
        // This check comes first, so even a user request to such a target carries the service
        // token rather than the user's.
        if (StringUtils.startsWith(targetService, MIDDLE_PLATFORM_SERVICE_PREFIX)) {
            log.debug("access middle platform({}), use service token", targetService);
            token = clientTokenService.getToken();
        } else if (authentication == null || authentication instanceof AnonymousAuthenticationToken) {
            log.debug("anonymous token, use service token");
            token = clientTokenService.getToken();
        } else if (authentication instanceof JwtAuthenticationToken) {
            log.debug("jwt token");
            JwtAuthenticationToken jwtToken = (JwtAuthenticationToken) authentication;
            Jwt jwt = jwtToken.getToken();
            final Map<String, Object> claims = jwt.getClaims();
            // A user_id claim marks a user token and a true bizClient claim a business client
            // token; both are forwarded unchanged. Any other JWT is treated as another service's
            // token and replaced by this service's own.
            if (claims.containsKey("user_id")) {
                log.debug("user token, use it!");
                token = jwt.getTokenValue();
            } else if (BooleanUtils.isTrue(jwt.getClaimAsBoolean("bizClient"))) {
                log.debug("biz client token, use it!");
                token = jwt.getTokenValue();
            } else {
                log.debug("service(prev) token, use this service token");
                token = clientTokenService.getToken();
            }
        } else {
            // Any other authentication type stops the outgoing request with an exception.
            throw new UnsupportedOperationException(Message.of("token {} not supported!", authentication));
        }
        if (log.isDebugEnabled()) {
            // Masked so that debug logs never hold the full token.
            log.debug("Bearer Token {}", StringUtils.mask(token));
        }
        template.header("Authorization", "Bearer " + token);
    }
}
