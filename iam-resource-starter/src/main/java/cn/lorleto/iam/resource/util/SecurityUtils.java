/*
 * Reads facts about the caller from the JWT that Spring Security has placed in the current
 * security context. Every public getter goes through getClaims or getAuthenticationToken, so no
 * bearer JWT means empty results: an empty Optional, an empty list or map, or false. Claim lookups
 * are by name, with user_id also serving as the login marker.
 */
package cn.lorleto.iam.resource.util;

import cn.lorleto.fx.common.lang.util.NumberUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

public class SecurityUtils {
  public static final String SYSTEM_USERNAME = "system";

  private static final Pattern pattern = Pattern.compile("DEPARTMENT_(\\d+)_ROLE_(\\d+)");

  public static Optional<String> getName() {
    return getClaimAsString("name");
  }

  public static Optional<String> getUsername() {
    return getClaimAsString("user_name");
  }

  public static Optional<Long> getUserId() {
    return getClaimAsLong("user_id");
  }

  /**
   * 是否为当前用户
   *
   * @param userId 用户
   */
  public static boolean isCurrentUser(final long userId) {
    // Streaming the Optional yields zero or one id, so a caller without a user_id claim always
    // gets false rather than an exception.
    return getUserId().stream().anyMatch(id -> id.longValue() == userId);
  }

  public static Optional<String> getClientId() {
    return getClaimAsString("client_id");
  }

  public static Optional<String> getScope() {
    return getClaimAsString("scope");
  }

  public static Optional<String> getClaimAsString(final String key) {
    final Object value = getClaims().get(key);
    // Any claim type is turned into text through toString, so a non-string claim comes back in its
    // toString form, not as the raw value.
    return Optional.ofNullable(value == null ? null : value.toString());
  }

  public static List<String> getClaimAsStringList(final String key) {
    final Optional<JwtAuthenticationToken> authentication = getAuthenticationToken();
    if (authentication.isPresent()) {
      final Jwt principal = (Jwt) authentication.get().getPrincipal();
      return principal.getClaimAsStringList(key);
    }
    return List.of();
  }

  public static Optional<Long> getClaimAsLong(final String key) {
    final Object value = getClaims().get(key);
    if (value == null) {
      return Optional.empty();
    }
    // The claim is first rendered as text so that numeric claims of any boxed type, or numeric
    // strings, all pass through the same conversion.
    return Optional.of(NumberUtils.toLong(value.toString()));
  }

  /**
   * 是否登录，只有登录用户才会有 user_id
   */
  public static boolean isLogin() {
    // Only the presence of the key is checked, so a user_id with any value, even an unparsable
    // one, counts as logged in.
    return getClaims().containsKey("user_id");
  }

  public static Map<String, Object> getClaims() {
    final Optional<JwtAuthenticationToken> authentication = getAuthenticationToken();
    if (authentication.isPresent()) {
      final Jwt principal = (Jwt) authentication.get().getPrincipal();
      return principal.getClaims();
    }
    // An immutable empty map stands in for a request with no JWT principal, so callers can always
    // call get without a null check.
    return Map.of();
  }

  public static Map<String, String> getAuthorizations() {
    final List<Map<String, String>> authorizations =
        (List<Map<String, String>>) getClaims().get("authorizations");
    if (authorizations == null) {
      return new HashMap<>();
    }
    final HashMap<String, String> hmAuthorizations = new HashMap<>(authorizations.size());
    for (final Map<String, String> authorization : authorizations) {
      // Entries are keyed by code, so when two entries share a code the later one's name replaces
      // the earlier.
      hmAuthorizations.put(authorization.get("code"), authorization.get("name"));
    }
    return hmAuthorizations;
  }

  /**
   * 返回格式为 DEPARTMENT_{departmentId}_ROLE_{roleId}
   */
  public static List<String> getAuthorities() {
    return SecurityUtils.getClaimAsStringList("authorities");
  }

  private static Optional<JwtAuthenticationToken> getAuthenticationToken() {
    final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
    // Both checks are needed: only a JwtAuthenticationToken whose principal is a Jwt is returned,
    // and any other authentication, including none, gives empty.
    if (authentication instanceof JwtAuthenticationToken) {
      final Object principal = authentication.getPrincipal();
      if (principal instanceof Jwt) {
        return Optional.of((JwtAuthenticationToken) authentication);
      }
    }
    return Optional.empty();
  }

  private SecurityUtils() {}
}
