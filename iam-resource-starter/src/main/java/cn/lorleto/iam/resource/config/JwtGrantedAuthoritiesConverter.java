/*
 * Turns the "authorities" claim of a verified JWT into Spring Security authorities, accepting a
 * space-separated string or a collection. The resource-server configuration installs it in place
 * of the default scope-based converter, so claim values become authority names unchanged, with no
 * prefix added.
 */
package cn.lorleto.iam.resource.config;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.core.convert.converter.Converter;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.util.StringUtils;

/**
 * 用户认证信息转换器
 */
@RequiredArgsConstructor
public final class JwtGrantedAuthoritiesConverter implements Converter<Jwt, Collection<GrantedAuthority>> {
    protected final String audience;

    @Override
    public Collection<GrantedAuthority> convert(Jwt jwt) {
        return getAuthorities(jwt).stream().map(SimpleGrantedAuthority::new).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private Collection<String> getAuthorities(Jwt jwt) {
        Object authorities = jwt.getClaim("authorities");

        // "admin user" yields two authorities, admin and user; a blank string, a missing claim or
        // a value of any other type yields none.
        if (authorities instanceof String) {
            if (StringUtils.hasText((String) authorities)) {
                return Arrays.asList(((String) authorities).split(" "));
            }
            return Collections.emptyList();
        }
        if (authorities instanceof Collection) {
            // The collection is used as is, and its elements are cast to String when they are
            // mapped to authorities.
            return (Collection<String>) authorities;
        }
        return Collections.emptyList();
    }
}
