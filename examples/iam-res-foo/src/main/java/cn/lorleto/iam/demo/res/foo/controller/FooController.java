/*
 * Serves REST endpoints that mix the current request's security details with calls to remote
 * facades. The security details come from SecurityUtils and the Spring Security context, and the
 * facades are bar, qux, user and authorization. hellos puts the token's claims and authorities
 * into an ordered map, then merges in openHellos' bar and qux answers. profile checks for a
 * logged-in user before it reads any claim. The tests show that /hellos without a valid token, and
 * profile for a client-only token, are both answered 401.
 */
package cn.lorleto.iam.demo.res.foo.controller;

import cn.lorleto.fx.common.exception.business.impl.UnauthorizedException;
import cn.lorleto.iam.acl.api.facade.v1.AuthorizationFacade;
import cn.lorleto.iam.acl.api.facade.v1.UserFacade;
import cn.lorleto.iam.acl.api.facade.v1.dto.AuthorizationDTO;
import cn.lorleto.iam.acl.api.facade.v1.dto.UserDTO;
import cn.lorleto.iam.demo.res.bar.api.facade.v1.BarFacade;
import cn.lorleto.iam.demo.res.qux.api.facade.v1.QuxFacade;
import cn.lorleto.iam.resource.util.SecurityUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
public class FooController {
    private final BarFacade barFacade;
    private final QuxFacade quxFacade;
    private final UserFacade userFacade;
    private final AuthorizationFacade authorizationFacade;

    /**
     * 当前 token 的 claims 与权限, 以及 bar 和 qux 的应答
     */
    @GetMapping("/hellos")
    public Map<String, Object> hellos() {
        // LinkedHashMap keeps insertion order, so the JSON answer lists its keys in the order they
        // are put.
        Map<String, Object> result = new LinkedHashMap<>();
        // Each SecurityUtils getter returns an Optional, and orElse(null) keeps the key with a
        // null value when the token lacks that claim.
        result.put("userId", SecurityUtils.getUserId().orElse(null));
        result.put("username", SecurityUtils.getUsername().orElse(null));
        result.put("clientId", SecurityUtils.getClientId().orElse(null));
        // Authorities are read straight from the context's Authentication; a token with
        // authorities "ROLE_A ROLE_B" yields the list ["ROLE_A", "ROLE_B"].
        result.put("authorities", SecurityContextHolder.getContext().getAuthentication().getAuthorities().stream()
                .map(GrantedAuthority::getAuthority).collect(Collectors.toList()));
        // openHellos is called as a plain method, not over HTTP, so bar and qux are added last and
        // are called while the user's request is current; the test shows they receive "Bearer "
        // plus the user's own token.
        result.putAll(openHellos());
        return result;
    }

    /**
     * 匿名访问, 以服务 token 调用 bar 和 qux
     */
    @GetMapping("/open-api/foo/hellos")
    public Map<String, Object> openHellos() {
        Map<String, Object> result = new LinkedHashMap<>();
        // bar is called before qux; for an anonymous request the test shows both receive the
        // service token obtained from the exchange endpoint.
        result.put("bar", barFacade.hello());
        result.put("qux", quxFacade.hello());
        return result;
    }

    @PostMapping("/open-api/foo/login")
    public UserDTO login(@RequestParam String username, @RequestParam String password) {
        // The test of the ACL facade shows this becomes a POST to /rpc/v1/users/login with
        // username and password in the query string.
        return userFacade.login(username, password);
    }

    @GetMapping("/users")
    public UserDTO loadByUsername(@RequestParam String username) {
        return userFacade.loadByUsername(username);
    }

    @GetMapping("/users/{userId}/authorizations")
    public List<AuthorizationDTO> getAuthorizations(@PathVariable Long userId, @RequestParam Set<String> scopes) {
        // scopes is bound into a Set, so repeated values collapse before they are forwarded with
        // the userId.
        return authorizationFacade.getByUserId(userId, scopes);
    }

    /**
     * 只有登录用户可以访问
     */
    @GetMapping("/profile")
    public Map<String, Object> profile() {
        // A token that carries only client_id fails this check; the thrown exception answers 401
        // with code 40100, result false and this message.
        if (!SecurityUtils.isLogin()) {
            throw new UnauthorizedException("user login is required!");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("name", SecurityUtils.getName().orElse(null));
        result.put("authorizations", SecurityUtils.getAuthorizations());
        // roles holds the authorities, while authorizations is a separate list from SecurityUtils.
        result.put("roles", SecurityUtils.getAuthorities());
        return result;
    }
}
