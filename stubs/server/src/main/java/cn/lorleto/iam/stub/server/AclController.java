/*
 * Stand-in for iam-acl (users and authorizations) and for the demo services iam-res-bar and
 * iam-res-qux, whose greeting names the caller of the Bearer JWT it was sent.
 */
package cn.lorleto.iam.stub.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequiredArgsConstructor
public class AclController {
    private final StubProperties properties;
    private final AuthController authController;

    @PostMapping("/rpc/v1/users/login")
    public Map<String, Object> login(@RequestParam String username, @RequestParam String password) {
        StubProperties.User user = properties.getUsers().get(username);
        if (user == null || !user.getPassword().equals(password)) {
            throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "bad credentials");
        }
        return toUser(username, user);
    }

    @GetMapping(value = "/rpc/v1/users", params = "username")
    public Map<String, Object> loadByUsername(@RequestParam String username) {
        StubProperties.User user = properties.getUsers().get(username);
        if (user == null) {
            throw new ResponseStatusException(HttpStatus.NOT_FOUND, "no user " + username);
        }
        return toUser(username, user);
    }

    /**
     * The user's authorizations in the scopes asked, all of them when none is asked
     */
    @GetMapping(value = "/rpc/v1/authorizations", params = "userId")
    public List<Map<String, String>> getByUserId(@RequestParam Long userId,
                                                 @RequestParam(required = false) Set<String> scopes) {
        return properties.getUsers().values().stream()
                .filter(user -> userId.equals(user.getId()))
                .flatMap(user -> user.getAuthorizations().stream())
                .filter(a -> scopes == null || scopes.isEmpty() || scopes.contains(a.getScope()))
                .map(a -> Map.of("code", a.getCode(), "name", a.getName()))
                .collect(Collectors.toList());
    }

    @GetMapping(value = "/open-rpc/v1/hellos", produces = "text/plain;charset=UTF-8")
    public String barHello(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization) {
        return "Hello from iam-res-bar, " + caller(authorization);
    }

    @GetMapping(value = "/rpc/v1/hellos", produces = "text/plain;charset=UTF-8")
    public String quxHello(@RequestHeader(value = HttpHeaders.AUTHORIZATION, required = false) String authorization) {
        return "Hello from iam-res-qux, " + caller(authorization);
    }

    private static Map<String, Object> toUser(String username, StubProperties.User user) {
        Map<String, Object> dto = new LinkedHashMap<>();
        dto.put("id", user.getId());
        dto.put("username", username);
        dto.put("name", user.getName());
        return dto;
    }

    /**
     * user_name of the token, else its client_id
     */
    private String caller(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return "anonymous";
        }
        return authController.verify(authorization.substring(7))
                .map(claims -> claims.containsKey("user_name") ? "user " + claims.get("user_name")
                        : "client " + claims.get("client_id"))
                .orElse("unknown token");
    }
}
