/*
 * Boots the whole gateway on a random port against one in-process HTTP server that answers the
 * token, exchange, key-set and route-set paths and, for any other path, echoes the path plus the
 * Authorization header it got. Clients send plain names as tokens; the exchange path looks each
 * one up in ISSUED and returns a JWT signed with a key pair generated at startup, whose public
 * half is served at /jwks, so the gateway's real signature and claim checks run against known
 * claims. Tests cover routing, anonymous and service-token paths, refusals, and revocation through
 * a message on the RabbitMQ bus; route changes swap the shared routes string and then call reload.
 */
package cn.lorleto.iam.gateway;

import cn.lorleto.iam.gateway.service.RouteService;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.security.jwt.JwtHelper;
import org.springframework.security.jwt.crypto.sign.RsaSigner;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The gateway against a local stand-in of the auth server, the route set and a downstream service
 * that echoes the path and Authorization header it gets; the bus runs on the machine's RabbitMQ.
 */
@SpringBootTest(classes = GatewayApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class GatewayApplicationTest {
    /**
     * Epoch seconds one hour after class load, since exp is in seconds; HOUR - 7200 is one hour
     * before load, so "expired" is already past.
     */
    static final long HOUR = Instant.now().getEpochSecond() + 3600;
    /**
     * Keys are the tokens clients send. "service" is the access_token that /token returns, so the
     * gateway's own exchange yields a bizClient token with an empty aud; "narrow" names an
     * audience other than res-echo; "revoked" is valid until the bus event.
     */
    static final Map<String, Map<String, Object>> ISSUED = Map.of(
            "service", Map.of("client_id", "iam-gateway", "bizClient", true, "aud", List.of(), "exp", HOUR),
            "alice", Map.of("user_id", 1, "aud", List.of("res-echo"), "exp", HOUR),
            "revoked", Map.of("user_id", 2, "aud", List.of("res-echo"), "exp", HOUR),
            "narrow", Map.of("user_id", 1, "aud", List.of("res-other"), "exp", HOUR),
            "expired", Map.of("user_id", 1, "aud", List.of("res-echo"), "exp", HOUR - 7200));
    static HttpServer server;
    static KeyPair keys;
    static String base;
    /**
     * Volatile because the server's handler threads read it while test methods replace it.
     */
    static volatile String routes;

    @Autowired
    WebTestClient client;
    @Autowired
    RouteService routeService;
    @Autowired
    RouteLocator routeLocator;
    @Autowired
    RabbitTemplate rabbitTemplate;

    /**
     * Runs before the application context starts, so the server is up and its port known when the
     * properties below are registered.
     */
    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read for every request but only the exchange path uses it: "token=alice"
            // becomes "alice". The names are plain letters, so form encoding leaves them
            // unchanged.
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Default echo, e.g. "/hello Bearer <jwt>" once the gateway has stripped the route
            // prefix and replaced the client token.
            String body = path + " " + exchange.getRequestHeaders().getFirst("Authorization");
            int status = 200;
            if (path.equals("/token")) {
                body = "{\"access_token\":\"service\",\"token_type\":\"bearer\",\"expires_in\":3600}";
            } else if (path.equals("/exchange")) {
                Map<String, Object> claims = ISSUED.get(form.replace("token=", ""));
                // An unknown name gets 401 with an empty JSON object, which the
                // badTokensAreRefused test relies on.
                status = claims == null ? 401 : 200;
                body = claims == null ? "{}" : "{\"token\":\"" + sign(claims) + "\"}";
            } else if (path.equals("/jwks")) {
                RSAPublicKey key = (RSAPublicKey) keys.getPublic();
                Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
                // n and e are unpadded base64url of BigInteger.toByteArray, which may carry a
                // leading zero byte; GatewayRulesTest builds a key the same way.
                body = "{\"keys\":[{\"kty\":\"RSA\",\"alg\":\"RS256\",\"n\":\"" + encoder.encodeToString(key.getModulus().toByteArray())
                        + "\",\"e\":\"" + encoder.encodeToString(key.getPublicExponent().toByteArray()) + "\"}]}";
            } else if (path.equals("/routes")) {
                body = routes;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Starts with all three routes, the count that routesLoaded waits for.
        routes = routeSet("2026-12-01 00:00:00", true);
        registry.add("gateway.config.route-set-uri", () -> base + "/routes");
        registry.add("gateway.authorization.token-exchange-uri", () -> base + "/exchange");
        registry.add("gateway.authorization.jwk-set-uri", () -> base + "/jwks");
        registry.add("spring.security.oauth2.client.provider.in-smart-iam.token-uri", () -> base + "/token");
        registry.add("spring.security.oauth2.client.provider.in-smart-iam.token-exchange-uri", () -> base + "/exchange");
        // The res-echo route in the set points at port 1, where nothing listens, so the echo
        // answers in these tests depend on this develop URI sending that route to the local
        // server.
        registry.add("gateway.develop.route-uris.res-echo", () -> base);
    }

    /**
     * Each object gets its closing brace from the shared time suffix; without the open-api route
     * the set holds only iam-auth and res-echo, and res-echo strips its first path segment.
     */
    static String routeSet(String updateTime, boolean withOpenApi) {
        String time = ",\"updateTime\":\"" + updateTime + "\"}";
        return "{\"data\":[" + (withOpenApi ? "{\"id\":\"iam-open\",\"uri\":\"" + base + "\",\"path\":[\"/open-api/**\"]" + time + "," : "")
                + "{\"id\":\"iam-auth\",\"uri\":\"" + base + "\",\"path\":[\"/oauth/**\"]" + time + ","
                + "{\"id\":\"res-echo\",\"uri\":\"http://127.0.0.1:1\",\"path\":[\"/echo/**\"],\"stripPath\":true" + time + "]}";
    }

    static String sign(Map<String, Object> claims) {
        // Tests compare echoed headers with a fresh sign of the same claims; this matches because
        // SHA256withRSA signatures of identical input are identical and the same map serialises
        // the same way within a run.
        return JwtHelper.encode(JSONObject.toJSONString(claims), new RsaSigner((RSAPrivateKey) keys.getPrivate())).getEncoded();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void routesLoaded() throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds, until at least three routes are
        // present, since the route set may not be loaded when a test starts.
        for (int i = 0; i < 100 && routeLocator.getRoutes().count().block() < 3; i++) {
            Thread.sleep(100);
        }
    }

    private WebTestClient.ResponseSpec get(String path, String token) {
        return client.get().uri(path).headers(headers -> {
            // A null token leaves out the Authorization header entirely, which is how the
            // anonymous cases are sent.
            if (token != null) {
                headers.setBearerAuth(token);
            }
        }).exchange();
    }

    @Test
    void routesComeFromTheRouteSetWithDevelopUriAndStripPath() {
        get("/echo/hello", "alice").expectStatus().isOk()
                .expectBody(String.class).isEqualTo("/hello Bearer " + sign(ISSUED.get("alice")));

        // Dropping iam-open and reloading must leave exactly two routes; the set is then restored
        // so later tests again see three.
        routes = routeSet("2026-12-02 00:00:00", false);
        routeService.reload();
        assertThat(routeLocator.getRoutes().map(route -> route.getId()).collectList().block())
                .containsExactlyInAnyOrder("iam-auth", "res-echo");
        routes = routeSet("2026-12-03 00:00:00", true);
        routeService.reload();
        assertThat(routeLocator.getRoutes().count().block()).isEqualTo(3);
    }

    /**
     * Shows four cases: a protected path without a token is refused with a JSON body, open-api
     * without a token is forwarded with the service token, oauth keeps the client's raw token
     * unexchanged, and oauth without a token gets the service token.
     */
    @Test
    void pathsWithoutATokenAreRefusedOrGetTheServiceToken() {
        get("/echo/hello", null).expectStatus().isUnauthorized().expectBody()
                .jsonPath("$.result").isEqualTo(false)
                .jsonPath("$.message").isEqualTo("Gateway:token is required!");
        get("/open-api/hello", null).expectStatus().isOk()
                .expectBody(String.class).isEqualTo("/open-api/hello Bearer " + sign(ISSUED.get("service")));
        get("/oauth/me", "alice").expectStatus().isOk()
                .expectBody(String.class).isEqualTo("/oauth/me Bearer alice");
        get("/oauth/me", null).expectStatus().isOk()
                .expectBody(String.class).isEqualTo("/oauth/me Bearer " + sign(ISSUED.get("service")));
    }

    /**
     * An unknown name fails at the exchange, so only the result flag is checked; expired and
     * narrow must reach the claim validators and yield their own messages.
     */
    @Test
    void badTokensAreRefused() {
        get("/echo/hello", "unknown").expectBody().jsonPath("$.result").isEqualTo(false);
        get("/echo/hello", "expired").expectStatus().isUnauthorized().expectBody()
                .jsonPath("$.message").value(message -> assertThat((String) message).startsWith("Gateway:Token expire at"));
        get("/echo/hello", "narrow").expectStatus().isUnauthorized().expectBody()
                .jsonPath("$.message").isEqualTo("Gateway:Invalid token does not contain resource id (res-echo)");
    }

    @Test
    void aTokenRemoveEventFromTheBusRevokesTheToken() throws InterruptedException {
        get("/echo/hello", "revoked").expectStatus().isOk();
        // The event names the token in key and dto, targets every service with "**", and carries a
        // random id so each run sends a distinct event.
        String event = "{\"type\":\"TokenRemoveEvent\",\"originService\":\"iam-auth\",\"destinationService\":\"**\","
                + "\"id\":\"" + UUID.randomUUID() + "\",\"key\":\"revoked\",\"dto\":\"revoked\"}";
        // Sent to the springCloudBus exchange with routing key "#".
        rabbitTemplate.send("springCloudBus", "#", MessageBuilder.withBody(event.getBytes(StandardCharsets.UTF_8))
                .setContentType(MessageProperties.CONTENT_TYPE_JSON).build());
        int status = 200;
        // Polls up to 50 times at 100 ms, about 5 seconds, until the answer leaves 200; the
        // earlier call shows the same token was accepted before the event.
        for (int i = 0; i < 50 && status == 200; i++) {
            Thread.sleep(100);
            status = get("/echo/hello", "revoked").returnResult(String.class).getStatus().value();
        }
        assertThat(status).isEqualTo(401);
    }
}
