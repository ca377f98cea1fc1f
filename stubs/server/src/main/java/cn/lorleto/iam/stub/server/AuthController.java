/*
 * Stand-in for in-smart-iam / iam-auth: OAuth2 tokens, the token exchange for internal RS256 JWTs,
 * the signing key as a JWK set, logout, and the gateway's route set.
 */
package cn.lorleto.iam.stub.server;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@Slf4j
@RestController
public class AuthController {
    private final StubProperties properties;
    private final RSAKey key;
    /**
     * access tokens issued and neither revoked nor expired
     */
    private final Map<String, Issued> tokens = new ConcurrentHashMap<>();

    public AuthController(StubProperties properties) throws JOSEException {
        this.properties = properties;
        this.key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString())
                .algorithm(JWSAlgorithm.RS256).keyUse(KeyUse.SIGNATURE).generate();
    }

    @PostMapping("/oauth/token")
    public Map<String, Object> token(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                     @RequestParam("grant_type") String grantType,
                                     @RequestParam(required = false) String username,
                                     @RequestParam(required = false) String password) {
        String clientId = authenticate(authorization);
        StubProperties.Client client = properties.getClients().get(clientId);
        if ("password".equals(grantType)) {
            StubProperties.User user = properties.getUsers().get(username);
            if (user == null || !user.getPassword().equals(password)) {
                throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "bad credentials");
            }
        } else if ("client_credentials".equals(grantType)) {
            username = null;
        } else {
            throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "unsupported grant_type " + grantType);
        }
        String accessToken = UUID.randomUUID().toString();
        Instant expiresAt = Instant.now().plusSeconds(client.getTokenValiditySeconds());
        tokens.put(accessToken, new Issued(clientId, username, expiresAt));
        log.info("issued {} token to client {} user {}, expires at {}", grantType, clientId, username, expiresAt);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("access_token", accessToken);
        body.put("token_type", "bearer");
        body.put("expires_in", client.getTokenValiditySeconds());
        body.put("scope", client.getScope());
        return body;
    }

    @PostMapping("/oauth/token/exchange")
    public Map<String, String> exchange(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization,
                                        @RequestParam String token) throws JOSEException {
        authenticate(authorization);
        Issued issued = tokens.get(token);
        if (issued == null || issued.expiresAt.isBefore(Instant.now())) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "invalid token");
        }
        StubProperties.Client client = properties.getClients().get(issued.clientId);
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("client_id", issued.clientId);
        List<String> host = client.getHost();
        if (issued.username == null) {
            claims.put("bizClient", client.isBizClient());
        } else {
            StubProperties.User user = properties.getUsers().get(issued.username);
            claims.put("user_id", user.getId());
            claims.put("user_name", issued.username);
            claims.put("name", user.getName());
            claims.put("authorities", user.getAuthorities());
            List<Map<String, String>> authorizations = new ArrayList<>();
            user.getAuthorizations().forEach(a -> authorizations.add(Map.of("code", a.getCode(), "name", a.getName())));
            claims.put("authorizations", authorizations);
            if (!user.getHost().isEmpty()) {
                host = user.getHost();
            }
        }
        claims.put("aud", client.getResourceIds());
        claims.put("scope", client.getScope());
        claims.put("exp", issued.expiresAt.getEpochSecond());
        claims.put("iat", Instant.now().getEpochSecond());
        if (!host.isEmpty()) {
            claims.put("host", host);
        }
        JWSObject jws = new JWSObject(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID())
                .type(JOSEObjectType.JWT).build(), new Payload(claims));
        jws.sign(new RSASSASigner(key));
        return Map.of("token", jws.serialize());
    }

    @GetMapping("/oauth/jwks")
    public Map<String, Object> jwks() {
        return new JWKSet(key.toPublicJWK()).toJSONObject();
    }

    @PostMapping("/oauth/logout")
    public Map<String, Object> logout(@RequestParam String token) {
        boolean revoked = tokens.remove(token) != null;
        log.info("logout, token revoked: {}", revoked);
        return Map.of("result", revoked);
    }

    @GetMapping("/gateway/routes")
    public Map<String, Object> routes(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization) {
        authenticate(authorization);
        return Map.of("data", properties.getRoutes());
    }

    /**
     * The claims of an internal JWT this server signed, empty when it did not sign it
     */
    public Optional<Map<String, Object>> verify(String jwt) {
        try {
            JWSObject jws = JWSObject.parse(jwt);
            return jws.verify(new RSASSAVerifier(key)) ? Optional.of(jws.getPayload().toJSONObject()) : Optional.empty();
        } catch (ParseException | JOSEException e) {
            return Optional.empty();
        }
    }

    /**
     * HTTP Basic client authentication, answers the client id
     */
    private String authenticate(String authorization) {
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
                    StandardCharsets.UTF_8).split(":", 2);
            StubProperties.Client client = properties.getClients().get(pair[0]);
            if (client != null && pair.length == 2 && client.getSecret().equals(pair[1])) {
                return pair[0];
            }
        }
        throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "bad client credentials");
    }

    @AllArgsConstructor
    private static class Issued {
        private final String clientId;
        private final String username;
        private final Instant expiresAt;
    }
}
