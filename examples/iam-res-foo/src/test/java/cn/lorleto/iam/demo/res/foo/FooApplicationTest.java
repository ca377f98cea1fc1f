/*
 * Runs the whole example service on a random port against one local JDK HttpServer. That server
 * answers the token, token-exchange and JWKS endpoints and echoes the Authorization header for the
 * bar and qux hello calls. Its URLs are registered before the Spring context starts. The logins
 * counter is shared by every request and tells the tests how often the service fetched a new
 * access token. The tests check JWT rejection, token relay through Feign, reuse of the service
 * token until a bus event evicts it, and the 401 answer for UnauthorizedException.
 */
package cn.lorleto.iam.demo.res.foo;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.MessageBuilder;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The example service with the starters, against a local stand-in of the auth server (token,
 * exchange, key) and of bar and qux, which answer the Authorization header they get.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FooApplicationTest {
    /**
     * Incremented once per /token hit; the second test compares it before and after to prove a
     * cached token was reused or refetched.
     */
    static final AtomicInteger logins = new AtomicInteger();
    // one exp for every token, so the service token signed by the server equals the one signed here
    static final long EXP = Instant.now().getEpochSecond() + 3600;
    static HttpServer server;
    static RSAKey key;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    RabbitTemplate rabbitTemplate;

    @DynamicPropertySource
    static void servers(DynamicPropertyRegistry registry) throws Exception {
        key = new RSAKeyGenerator(2048).keyID("k1").generate();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The default body is the caller's Authorization header, so every path other than the
            // three below echoes the header it got.
            String body = exchange.getRequestHeaders().getFirst("Authorization");
            if (path.equals("/token")) {
                // Each call returns a new token such as access-1, then access-2.
                body = "{\"access_token\":\"access-" + logins.incrementAndGet() + "\",\"token_type\":\"bearer\",\"expires_in\":3600}";
            } else if (path.equals("/exchange")) {
                // RS256 signatures are deterministic, so with the shared EXP this answer equals
                // the token the tests sign for the same claim.
                body = "{\"token\":\"" + sign(Map.of("client_id", "iam-res-foo")) + "\"}";
            } else if (path.equals("/jwks")) {
                body = new JWKSet(key.toPublicJWK()).toString();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Paths ending in hellos are sent as text/plain so the facades read the echoed header
            // as a plain string.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith("hellos") ? "text/plain" : "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The JWKS lookup, the token and token-exchange endpoints, and both Feign targets all
        // point at this one server.
        registry.add("spring.security.oauth2.resourceserver.jwt.jwk-set-uri", () -> base + "/jwks");
        registry.add("spring.security.oauth2.client.provider.in-smart-iam.token-uri", () -> base + "/token");
        registry.add("spring.security.oauth2.client.provider.in-smart-iam.token-exchange-uri", () -> base + "/exchange");
        registry.add("feign.bar.hello", () -> base);
        registry.add("feign.qux.hello", () -> base);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /**
     * exp and aud are added only when absent, so a caller can pass exp 1 to get an expired token;
     * kid k1 matches the published key.
     */
    static String sign(Map<String, Object> claims) {
        try {
            Map<String, Object> all = new HashMap<>(claims);
            all.putIfAbsent("exp", EXP);
            all.putIfAbsent("aud", List.of("iam-res-foo"));
            JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID("k1").build(), new Payload(all));
            jws.sign(new RSASSASigner(key));
            return jws.serialize();
        } catch (Exception e) {
            // Wraps the checked JOSE exceptions so sign can be called inside the server's handler
            // lambda and inside Map arguments.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A null jwt sends no Authorization header, making the request anonymous.
     */
    private ResponseEntity<Map> get(String path, String jwt) {
        HttpHeaders headers = new HttpHeaders();
        if (jwt != null) {
            headers.setBearerAuth(jwt);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), Map.class);
    }

    @Test
    void aValidJwtIsNeededOutsideTheWhitelistAndFeignCarriesTheUsersToken() {
        // Three rejections: no token, a token with host claim 10.1.*, and a token that expired at
        // epoch second 1.
        assertThat(get("/hellos", null).getStatusCodeValue()).isEqualTo(401);
        assertThat(get("/hellos", sign(Map.of("user_id", 7, "host", List.of("10.1.*")))).getStatusCodeValue()).isEqualTo(401);
        assertThat(get("/hellos", sign(Map.of("user_id", 7, "exp", 1))).getStatusCodeValue()).isEqualTo(401);

        String user = sign(Map.of("user_id", 7, "user_name", "alice", "authorities", "ROLE_A ROLE_B"));
        ResponseEntity<Map> response = get("/hellos", user);
        assertThat(response.getStatusCodeValue()).isEqualTo(200);
        // userId is compared to the Integer 7 because JSON numbers decoded into a raw Map come
        // back as Integer.
        assertThat(response.getBody()).containsEntry("userId", 7).containsEntry("username", "alice")
                .containsEntry("authorities", List.of("ROLE_A", "ROLE_B"))
                .containsEntry("bar", "Bearer " + user).containsEntry("qux", "Bearer " + user);
    }

    @Test
    void theServiceTokenIsKeptUntilAClientTokenRemoveEventArrives() throws InterruptedException {
        String service = "Bearer " + sign(Map.of("client_id", "iam-res-foo"));
        assertThat(get("/open-api/foo/hellos", null).getBody()).containsEntry("bar", service);
        int before = logins.get();
        // A token with only client_id still leaves qux with the service token, and the unchanged
        // counter shows no new login was made.
        assertThat(get("/hellos", sign(Map.of("client_id", "web"))).getBody()).containsEntry("qux", service);
        assertThat(logins.get()).isEqualTo(before);

        // The bus message needs the event type, destination "**", a unique id, and key and dto set
        // to the client whose token is dropped.
        String event = "{\"type\":\"ClientTokenRemoveEvent\",\"originService\":\"iam-auth\",\"destinationService\":\"**\","
                + "\"id\":\"" + UUID.randomUUID() + "\",\"key\":\"iam-res-foo\",\"dto\":\"iam-res-foo\"}";
        rabbitTemplate.send("springCloudBus", "#", MessageBuilder.withBody(event.getBytes(StandardCharsets.UTF_8))
                .setContentType(MessageProperties.CONTENT_TYPE_JSON).build());
        // Polls for up to 50 rounds of 100 ms; each anonymous call makes the service log in again
        // once the cached token is gone.
        for (int i = 0; i < 50 && logins.get() == before; i++) {
            Thread.sleep(100);
            get("/open-api/foo/hellos", null);
        }
        // Exactly one more login shows a single refetch, after which the new token is reused.
        assertThat(logins.get()).isEqualTo(before + 1);
    }

    @Test
    void anUnauthorizedExceptionIsAnswered401() {
        // A client token passes authentication but is no login, so profile throws.
        ResponseEntity<Map> response = get("/profile", sign(Map.of("client_id", "web")));
        assertThat(response.getStatusCodeValue()).isEqualTo(401);
        assertThat(response.getBody()).containsEntry("code", 40100).containsEntry("result", false)
                .containsEntry("message", "user login is required!");
    }
}
