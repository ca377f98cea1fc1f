/*
 * Restricts a token to the client addresses listed in its host claim, checked against the IP of
 * the HTTP request being served. A token with no host list passes. Otherwise the request IP must
 * equal a listed host, or start with the text before a trailing asterisk.
 */
package cn.lorleto.iam.resource.validator;

import cn.lorleto.fx.common.lang.util.Message;
import cn.lorleto.fx.web.util.IpUtils;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidatorResult;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class HostValidator implements OAuth2TokenValidator<Jwt> {

  @Override
  public OAuth2TokenValidatorResult validate(final Jwt jwt) {
    final List<String> hosts = jwt.getClaimAsStringList("host");
    if (CollectionUtils.isEmpty(hosts)) { // 如果未配置，认为是所有ip
      return OAuth2TokenValidatorResult.success();
    }

    // The request comes from the thread-bound request attributes, so validation must run on the
    // servlet request thread. A missing or blank IP throws from Assert instead of returning a
    // failure result.
    final HttpServletRequest request =
        ((ServletRequestAttributes) RequestContextHolder.currentRequestAttributes()).getRequest();
    Assert.notNull(request, "http request is null!");
    final String ip = IpUtils.getIp(request);
    Assert.hasText(ip, "ip is null");

    final boolean match =
        hosts.stream()
            .anyMatch(
                host -> {
                  // 如果以 * 结尾的配置，验证时删除 * 并按前缀匹配，否则须完全相同
                  if (host.endsWith("*")) {
                    return ip.startsWith(host.substring(0, host.length() - 1));
                  } else {
                    return ip.equals(host);
                  }
                });
    if (match) {
      return OAuth2TokenValidatorResult.success();
    } else {
      // The message holds both the rejected IP and the whole allowed list, so the failure can be
      // traced from the error description alone.
      final String message = Message.of("Invalid token ip {} does not allow to access, allowed host {}", ip, hosts);
      final OAuth2Error error = new OAuth2Error("invalid_token", message, null);
      return OAuth2TokenValidatorResult.failure(error);
    }
  }
}
