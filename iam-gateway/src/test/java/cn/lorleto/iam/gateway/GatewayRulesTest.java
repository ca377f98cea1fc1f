/*
 * Tests gateway rules without a Spring context: path classification in PathUtils, each claim
 * validator against hand-written claims, route reloading in RouteServiceImpl against a mocked
 * route-set server, caching and revocation in TokenExchangeServiceImpl over a mocked repository,
 * and building an RSA verifier from either key form. Claims are written in fastjson's lenient
 * syntax with unquoted keys and single quotes.
 */
package cn.lorleto.iam.gateway;

import cn.lorleto.fx.common.exception.business.impl.IllegalTokenException;
import cn.lorleto.fx.common.exception.business.impl.TokenExpiredException;
import cn.lorleto.fx.common.exception.business.impl.UnauthorizedException;
import cn.lorleto.iam.gateway.config.AuthorizationProperties;
import cn.lorleto.iam.gateway.config.DevelopProperties;
import cn.lorleto.iam.gateway.entity.JsonWebKey;
import cn.lorleto.iam.gateway.holder.ReactiveRequestContextHolder;
import cn.lorleto.iam.gateway.repository.TokenRepository;
import cn.lorleto.iam.gateway.service.impl.RouteServiceImpl;
import cn.lorleto.iam.gateway.service.impl.TokenExchangeServiceImpl;
import cn.lorleto.iam.gateway.util.PathUtils;
import cn.lorleto.iam.gateway.util.RsaUtils;
import cn.lorleto.iam.gateway.validator.AudienceValidator;
import cn.lorleto.iam.gateway.validator.ExpireValidator;
import cn.lorleto.iam.gateway.validator.HostValidator;
import cn.lorleto.iam.gateway.validator.IClaimValidator;
import cn.lorleto.iam.gateway.validator.PrincipalValidator;

import com.alibaba.fastjson.JSONObject;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.route.InMemoryRouteDefinitionRepository;
import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.http.MediaType;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.RsaSigner;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import reactor.core.publisher.Mono;
import reactor.util.context.Context;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

class GatewayRulesTest {

    /**
     * The assertions fix the rules: dot segments are resolved before matching, so
     * "/open-api/../foo/x" is not anonymous; an empty path is anonymous; with a service name,
     * "/acl/users" needs an exchange for "iam-gateway" but not for "gateway"; and "/oauthx" does
     * not count as an oauth path.
     */
    @Test
    void pathClasses() {
        assertThat(PathUtils.isAllowAnonymous("/open-api/x")).isTrue();
        assertThat(PathUtils.isAllowAnonymous("/cron/x")).isTrue();
        assertThat(PathUtils.isAllowAnonymous("")).isTrue();
        assertThat(PathUtils.isAllowAnonymous("/foo/x")).isFalse();
        assertThat(PathUtils.isAllowAnonymous("/manage/x")).isFalse();
        assertThat(PathUtils.isAllowAnonymous("/open-api/../foo/x")).isFalse();
        assertThat(PathUtils.isOAuth("/oauth/../foo/x")).isFalse();
        assertThat(PathUtils.isOAuth("/oauth/token")).isTrue();
        assertThat(PathUtils.isNotExchange("iam-gateway", "/api/oauth/token")).isTrue();
        assertThat(PathUtils.isNotExchange("iam-gateway", "/acl/users")).isFalse();
        assertThat(PathUtils.isNotExchange("gateway", "/acl/users")).isTrue();
        assertThat(PathUtils.isNotExchange("/oauth/token")).isTrue();
        assertThat(PathUtils.isNotExchange("/oauthx")).isFalse();
        assertThat(PathUtils.isNotExchange("/oauth/../admin")).isFalse();
    }

    /**
     * Puts a mock exchange, carrying the X-Forwarded-For value and a route with the given id, into
     * the Reactor context under the holder's key, so validators that read the route id or client
     * address find them there.
     */
    private static Mono<Boolean> validate(IClaimValidator validator, String claims, String routeId, String ip) {
        MockServerWebExchange exchange = MockServerWebExchange.from(MockServerHttpRequest.get("/").header("X-Forwarded-For", ip));
        exchange.getAttributes().put(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR,
                Route.async().id(routeId).uri("http://127.0.0.1").predicate(e -> true).build());
        return validator.validate(JSONObject.parseObject(claims))
                .contextWrite(Context.of(ReactiveRequestContextHolder.CONTEXT_EXCHANGE_KEY, exchange));
    }

    @Test
    void claimValidatorsAcceptAndRefuse() {
        // Seconds, to match the exp claim; exp values are set 60 seconds either side of now.
        long now = System.currentTimeMillis() / 1000;
        assertThat(validate(new ExpireValidator(), "{exp:" + (now + 60) + "}", "r", "").block()).isTrue();
        // block rethrows the error signal, so the exception type can be asserted directly.
        assertThatThrownBy(() -> validate(new ExpireValidator(), "{exp:" + (now - 60) + "}", "r", "").block())
                .isInstanceOf(TokenExpiredException.class);

        AudienceValidator audience = new AudienceValidator();
        // An empty aud passes for route iam-acl, and aud res-bar matches a route id that carries
        // the discovery client prefix.
        assertThat(validate(audience, "{aud:[]}", "iam-acl", "").block()).isTrue();
        assertThat(validate(audience, "{aud:['res-bar']}", "ReactiveCompositeDiscoveryClient_res-bar", "").block()).isTrue();
        assertThatThrownBy(() -> validate(audience, "{aud:['res-qux']}", "res-bar", "").block())
                .isInstanceOf(UnauthorizedException.class);
        // A missing aud is refused where an empty list passed, so the two cases are not the same.
        assertThatThrownBy(() -> validate(audience, "{}", "iam-acl", "").block()).isInstanceOf(UnauthorizedException.class);

        HostValidator host = new HostValidator();
        assertThat(validate(host, "{}", "r", "8.8.8.8").block()).isTrue();
        assertThat(validate(host, "{host:['10.1.*']}", "r", "10.1.2.3").block()).isTrue();
        assertThat(validate(host, "{host:['8.8.4.4']}", "r", "10.0.0.1, 8.8.4.4").block()).isTrue();
        assertThatThrownBy(() -> validate(host, "{host:['10.1.*']}", "r", "10.2.0.1").block())
                .isInstanceOf(IllegalTokenException.class);

        PrincipalValidator principal = new PrincipalValidator();
        // A user_id alone or bizClient true is accepted; bizClient false with no user_id is
        // refused.
        assertThat(validate(principal, "{user_id:1}", "r", "").block()).isTrue();
        assertThat(validate(principal, "{bizClient:true}", "r", "").block()).isTrue();
        assertThatThrownBy(() -> validate(principal, "{bizClient:false}", "r", "").block())
                .isInstanceOf(IllegalTokenException.class);
    }

    @Test
    void aRouteGoneUpstreamIsDeletedOnceAndSavedAgainWhenItComesBack() {
        InMemoryRouteDefinitionRepository repository = new InMemoryRouteDefinitionRepository();
        AuthorizationProperties properties = new AuthorizationProperties();
        properties.setClient(new AuthorizationProperties.Client());
        properties.getClient().setClientId("iam-gateway");
        properties.getClient().setClientSecret("secret");
        RouteServiceImpl service = new RouteServiceImpl(repository, properties, new DevelopProperties());
        // The port-1 address is never connected to, because the mock server below intercepts the
        // service's RestTemplate.
        ReflectionTestUtils.setField(service, "routeSetUri", "http://127.0.0.1:1/routes");
        ApplicationContext context = mock(ApplicationContext.class);
        service.setApplicationContext(context);
        // Binding needs the service's own RestTemplate, so it is read by reflection.
        MockRestServiceServer server =
                MockRestServiceServer.bindTo((RestTemplate) ReflectionTestUtils.getField(service, "restTemplate")).build();
        String a = "{'id':'a','uri':'http://127.0.0.1','path':['/a/**'],'updateTime':'2026-12-01 00:00:00'}";
        String b = a.replace("'a'", "'b'");
        for (String data : List.of(a + "," + b, a, a, a + "," + b)) {
            server.expect(requestTo("http://127.0.0.1:1/routes"))
                    .andRespond(withSuccess(("{'data':[" + data + "]}").replace('\'', '"'), MediaType.APPLICATION_JSON));
        }

        service.reload();
        service.reload();
        service.reload();
        verify(context, times(2)).publishEvent(any(RefreshRoutesEvent.class));
        service.reload();
        assertThat(repository.getRouteDefinitions().map(RouteDefinition::getId).collectList().block())
                .containsExactlyInAnyOrder("a", "b");
    }

    @Test
    void exchangeReadsTheRepositoryOnceAndRefusesARevokedToken() {
        TokenRepository repository = mock(TokenRepository.class);
        when(repository.get("t")).thenReturn(Mono.just("internal"));
        when(repository.remove("t")).thenReturn(Mono.just(true));
        AuthorizationProperties properties = new AuthorizationProperties();
        properties.setTokenExchangeUri("http://127.0.0.1:1/exchange");
        properties.setClient(new AuthorizationProperties.Client());
        properties.getClient().setClientId("iam-gateway");
        properties.getClient().setClientSecret("secret");
        TokenExchangeServiceImpl service = new TokenExchangeServiceImpl(repository, properties);

        assertThat(service.exchange("t").block()).isEqualTo("internal");
        when(repository.get("t")).thenReturn(Mono.just("changed"));
        assertThat(service.exchange("t").block()).isEqualTo("internal");

        service.remove("t").block();
        verify(repository).remove("t");
        assertThatThrownBy(() -> service.exchange("t").block()).isInstanceOf(IllegalTokenException.class);
        assertThatThrownBy(() -> service.exchange(" ").block()).isInstanceOf(UnauthorizedException.class);
    }

    @Test
    void rsaVerifierFromPemValueOrModulusAndExponent() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String token = JwtHelper.encode("{\"user_id\":1}", new RsaSigner((RSAPrivateKey) keys.getPrivate())).getEncoded();
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();

        JsonWebKey pem = new JsonWebKey();
        pem.setValue("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(publicKey.getEncoded())
                + "\n-----END PUBLIC KEY-----");
        assertThat(JwtHelper.decodeAndVerify(token, RsaUtils.createRsaVerifier(pem)).getClaims()).isEqualTo("{\"user_id\":1}");

        JsonWebKey modulus = new JsonWebKey();
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        modulus.setN(encoder.encodeToString(publicKey.getModulus().toByteArray()));
        modulus.setE(encoder.encodeToString(publicKey.getPublicExponent().toByteArray()));
        modulus.setAlg("RS256");
        assertThat(JwtHelper.decodeAndVerify(token, RsaUtils.createRsaVerifier(modulus)).getClaims()).isEqualTo("{\"user_id\":1}");
        modulus.setAlg("HS256");
        assertThatThrownBy(() -> RsaUtils.createRsaVerifier(modulus)).isInstanceOf(IllegalArgumentException.class);
    }
}
