/*
 * Unit tests, run without a Spring context, that pin down the starter's rules: how granted
 * authorities come out of a JWT, how the audience and host validators judge a token, how the
 * service token is cached, refreshed early and dropped on re-login, which Bearer token an outgoing
 * Feign call carries, what SecurityUtils reads from the signed-in user's claims, and how an access
 * denial is answered. Tokens are built unsigned by the jwt helper and are read for their claims
 * only. The tests share the thread-local SecurityContextHolder and RequestContextHolder, which
 * clear resets after each test. The Feign test also replaces a static field of
 * ResourceServerAutoConfiguration by reflection.
 */
package cn.lorleto.iam.resource;

import cn.lorleto.iam.resource.api.handler.UnauthorizedExceptionHandler;
import cn.lorleto.iam.resource.config.JwtGrantedAuthoritiesConverter;
import cn.lorleto.iam.resource.config.OAuthProviderProperties;
import cn.lorleto.iam.resource.config.ResourceServerAutoConfiguration;
import cn.lorleto.iam.resource.fegin.FeignTokenInterceptor;
import cn.lorleto.iam.resource.service.ClientTokenService;
import cn.lorleto.iam.resource.service.impl.ClientTokenServiceImpl;
import cn.lorleto.iam.resource.util.SecurityUtils;
import cn.lorleto.iam.resource.validator.AudienceValidator;
import cn.lorleto.iam.resource.validator.HostValidator;

import feign.RequestTemplate;
import feign.Target;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.security.oauth2.client.OAuth2ClientProperties;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientManager;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClientService;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.ExpectedCount;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class ResourceRulesTest {

    /**
     * Builds an unsigned Jwt holding the given claims; the RS256 header is there because Spring's
     * Jwt refuses empty headers. The token value is "jwt-" plus the claims map's hash code, so
     * tokens with different claims normally get different values, which lets the Feign test tell
     * which token was forwarded by comparing with getTokenValue().
     */
    private static Jwt jwt(Map<String, Object> claims) {
        return Jwt.withTokenValue("jwt-" + claims.hashCode()).header("alg", "RS256").claims(map -> map.putAll(claims)).build();
    }

    @AfterEach
    void clear() {
        // Both holders are thread-local; clearing them keeps an authentication or a bound request
        // from one test out of the next, and claimsOfTheSignedInUser relies on starting with no
        // authentication.
        SecurityContextHolder.clearContext();
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void authoritiesFromAStringOrAListClaim() {
        JwtGrantedAuthoritiesConverter converter = new JwtGrantedAuthoritiesConverter("iam-res-foo");
        // A string claim is expected to be split on spaces: "ROLE_A ROLE_B" gives two authorities,
        // in any order.
        assertThat(AuthorityUtils.authorityListToSet(converter.convert(jwt(Map.of("authorities", "ROLE_A ROLE_B")))))
                .containsExactlyInAnyOrder("ROLE_A", "ROLE_B");
        // A list claim is taken element by element.
        assertThat(AuthorityUtils.authorityListToSet(converter.convert(jwt(Map.of("authorities", List.of("ROLE_C"))))))
                .containsExactly("ROLE_C");
        // With no authorities claim the result must be an empty collection rather than null, since
        // isEmpty is asserted on it.
        assertThat(converter.convert(jwt(Map.of("sub", "x")))).isEmpty();
    }

    @Test
    void audienceAndHostValidators() {
        // The token's audience holds only res-bar; the three validators below show that matching
        // is not plain membership for every configured name.
        Jwt other = jwt(Map.of("aud", List.of("res-bar")));
        // A validator built for iam-res-foo is expected to pass this token even though iam-res-foo
        // is not in its audience.
        assertThat(new AudienceValidator("iam-res-foo").validate(other).hasErrors()).isFalse();
        assertThat(new AudienceValidator("res-bar").validate(other).hasErrors()).isFalse();
        // One built for res-foo must report an error.
        assertThat(new AudienceValidator("res-foo").validate(other).hasErrors()).isTrue();

        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("10.1.2.3");
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
        HostValidator host = new HostValidator();
        assertThat(host.validate(jwt(Map.of("host", List.of("10.1.*")))).hasErrors()).isFalse();
        assertThat(host.validate(jwt(Map.of("host", List.of("10.2.*", "127.0.0.1")))).hasErrors()).isTrue();
        assertThat(host.validate(jwt(Map.of("host", List.of("10.1.2")))).hasErrors()).isTrue();
        // A token with no host claim passes.
        assertThat(host.validate(jwt(Map.of("sub", "x"))).hasErrors()).isFalse();
    }

    @Test
    void serviceTokenIsKeptRefreshedEarlyAndDroppedOnReLogin() {
        // The registration id in-smart-iam links the client registration, the provider entry
        // carrying the token exchange URI, and the key later expected in removeAuthorizedClient.
        OAuth2ClientProperties clientProperties = new OAuth2ClientProperties();
        OAuth2ClientProperties.Registration registration = new OAuth2ClientProperties.Registration();
        registration.setClientId("iam-res-foo");
        registration.setClientSecret("secret");
        registration.setProvider("in-smart-iam");
        clientProperties.getRegistration().put("in-smart-iam", registration);
        OAuthProviderProperties.Provider provider = new OAuthProviderProperties.Provider();
        provider.setTokenExchangeUri("http://auth/exchange");
        OAuthProviderProperties providerProperties = new OAuthProviderProperties();
        providerProperties.setProvider(Map.of("in-smart-iam", provider));
        // Both collaborators are mocks: the manager decides which access token each authorize call
        // returns, and the authorized client service is only checked for the removal.
        OAuth2AuthorizedClientManager manager = mock(OAuth2AuthorizedClientManager.class);
        OAuth2AuthorizedClientService authorizedClientService = mock(OAuth2AuthorizedClientService.class);
        ClientRegistration clientRegistration = ClientRegistration.withRegistrationId("in-smart-iam").clientId("iam-res-foo")
                .authorizationGrantType(AuthorizationGrantType.CLIENT_CREDENTIALS).tokenUri("http://auth/token").build();
        Instant now = Instant.now();
        // The first authorize returns a1, valid for an hour; every later call returns a2, valid
        // for 60 seconds, because Mockito repeats the last stubbed value.
        when(manager.authorize(any())).thenReturn(
                new OAuth2AuthorizedClient(clientRegistration, "iam-res-foo",
                        new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "a1", now, now.plusSeconds(3600))),
                new OAuth2AuthorizedClient(clientRegistration, "iam-res-foo",
                        new OAuth2AccessToken(OAuth2AccessToken.TokenType.BEARER, "a2", now, now.plusSeconds(60))));
        ClientTokenServiceImpl service = new ClientTokenServiceImpl(clientProperties, providerProperties, manager,
                authorizedClientService);
        // The service's private restTemplate field is fetched by name and bound to a mock server,
        // so the exchange requests stay inside the test; renaming that field breaks this line.
        MockRestServiceServer server = MockRestServiceServer.bindTo((RestTemplate) ReflectionTestUtils.getField(service, "restTemplate")).build();
        // Exactly three exchange calls are expected, each answered with the internal token;
        // server.verify() fails on fewer, and the mock server refuses a fourth.
        server.expect(ExpectedCount.times(3), requestTo("http://auth/exchange"))
                .andRespond(withSuccess("{\"token\":\"internal\"}", MediaType.APPLICATION_JSON));

        // First call: authorize gives a1, and one exchange turns it into "internal".
        assertThat(service.getToken()).isEqualTo("internal");
        // The second call must reuse the cached result, with no new authorize and, as only three
        // exchanges are allowed in all, no new exchange either.
        assertThat(service.getToken()).isEqualTo("internal");
        verify(manager, times(1)).authorize(any());

        // reLogin must remove the stored authorized client for registration in-smart-iam and
        // principal iam-res-foo.
        service.reLogin();
        verify(authorizedClientService).removeAuthorizedClient("in-smart-iam", "iam-res-foo");
        // After re-login authorize runs again and returns a2 with 60 seconds left, followed by the
        // second exchange.
        service.getToken();
        // a token that expires within the early refresh window is got again at the next call
        service.getToken();
        // Tally: one authorize before re-login, one after it, and one because a2's remaining time
        // falls inside the early-refresh window, which must therefore be longer than what is left
        // of those 60 seconds; each authorize has one exchange, making the three expected.
        verify(manager, times(3)).authorize(any());
        server.verify();
    }

    private static String feignToken(String target, Authentication authentication) {
        // Installs the given authentication in the thread's security context before the
        // interceptor runs.
        SecurityContextHolder.getContext().setAuthentication(authentication);
        RequestTemplate template = new RequestTemplate();
        template.feignTarget(new Target.HardCodedTarget<>(Object.class, target, "http://" + target));
        new FeignTokenInterceptor().apply(template);
        // Only the first Authorization value is returned.
        return template.headers().get("Authorization").iterator().next();
    }

    @Test
    void feignCallsCarryTheUsersOrTheServiceToken() {
        ClientTokenService clientTokenService = mock(ClientTokenService.class);
        when(clientTokenService.getToken()).thenReturn("service");
        // The "service" token expected below is this mock's answer; it is installed by reflection
        // into a static field of ResourceServerAutoConfiguration, as the interceptor is built with
        // no arguments.
        ReflectionTestUtils.setField(ResourceServerAutoConfiguration.class, "clientTokenService", clientTokenService);
        // Three token kinds: a user token (user_id), a business client token (client_id with
        // bizClient true) and a plain client token (client_id only).
        Jwt user = jwt(Map.of("user_id", 1));
        Jwt biz = jwt(Map.of("client_id", "biz", "bizClient", true));
        Jwt client = jwt(Map.of("client_id", "web"));

        // Calls to iam-res-bar forward a user token unchanged.
        assertThat(feignToken("iam-res-bar", new JwtAuthenticationToken(user))).isEqualTo("Bearer " + user.getTokenValue());
        // A business client's token is forwarded too.
        assertThat(feignToken("iam-res-bar", new JwtAuthenticationToken(biz))).isEqualTo("Bearer " + biz.getTokenValue());
        // A plain client's token is replaced by the service token.
        assertThat(feignToken("iam-res-bar", new JwtAuthenticationToken(client))).isEqualTo("Bearer service");
        // For is-mp-order even a user token is replaced, so the target name alone can force the
        // service token.
        assertThat(feignToken("is-mp-order", new JwtAuthenticationToken(user))).isEqualTo("Bearer service");
        // An anonymous caller gets the service token.
        assertThat(feignToken("iam-res-bar", new AnonymousAuthenticationToken("k", "anonymous",
                AuthorityUtils.createAuthorityList("ROLE_ANONYMOUS")))).isEqualTo("Bearer service");
        // Any other Authentication type, such as TestingAuthenticationToken, is expected to make
        // the interceptor throw UnsupportedOperationException.
        assertThatThrownBy(() -> feignToken("iam-res-bar", new TestingAuthenticationToken("u", "p")))
                .isInstanceOf(UnsupportedOperationException.class);
    }

    @Test
    void claimsOfTheSignedInUser() {
        // With no authentication the user id is an empty Optional.
        assertThat(SecurityUtils.getUserId()).isEmpty();
        SecurityContextHolder.getContext().setAuthentication(new JwtAuthenticationToken(jwt(Map.of("user_id", 7,
                "user_name", "alice", "authorities", List.of("DEPARTMENT_1_ROLE_2"),
                "authorizations", List.of(Map.of("code", "user:read", "name", "Read users"))))));
        assertThat(SecurityUtils.isLogin()).isTrue();
        // user_id was put in as the Integer 7 and is expected back as the Long 7.
        assertThat(SecurityUtils.getUserId()).contains(7L);
        // 7 matches the user_id claim, so it counts as the current user.
        assertThat(SecurityUtils.isCurrentUser(7)).isTrue();
        assertThat(SecurityUtils.getUsername()).contains("alice");
        assertThat(SecurityUtils.getAuthorities()).containsExactly("DEPARTMENT_1_ROLE_2");
        // Each {code, name} entry of the authorizations claim becomes one map entry from code to
        // name.
        assertThat(SecurityUtils.getAuthorizations()).isEqualTo(Map.of("user:read", "Read users"));
    }

    @Test
    void accessDeniedIsAnswered401() {
        UnauthorizedExceptionHandler handler = new UnauthorizedExceptionHandler();
        AccessDeniedException denied = new AccessDeniedException("denied");
        // Access denials are supported whatever the URI; other exception types are not.
        assertThat(handler.supported("/x", denied)).isTrue();
        assertThat(handler.supported("/x", new IllegalStateException())).isFalse();
        // They are answered with HTTP 401 and error code 40100, carrying the exception's own
        // message.
        assertThat(handler.getHttpStatus(denied)).isEqualTo(401);
        assertThat(handler.getErrorCode(denied)).isEqualTo(40100);
        assertThat(handler.getMessage(denied)).isEqualTo("denied");
    }
}
