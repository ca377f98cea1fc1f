/*
 * Restricts a token to the client addresses listed in its host claim, comparing them with the IP
 * that IpUtils extracts from the current request.
 */
package cn.lorleto.iam.gateway.validator;

import cn.lorleto.fx.common.exception.business.impl.IllegalTokenException;
import cn.lorleto.fx.common.lang.util.Message;
import cn.lorleto.iam.gateway.holder.ReactiveRequestContextHolder;
import cn.lorleto.iam.gateway.util.IpUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Optional;

import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Mono;

@Component
public class HostValidator implements IClaimValidator {

  @Override
  public Mono<Boolean> validate(final JSONObject claims) {
    final JSONArray hosts = claims.getJSONArray("host");
    // A missing or empty host list places no restriction, and the request is never consulted.
    if (CollectionUtils.isEmpty(hosts)) {
      return Mono.just(true);
    }
    return ReactiveRequestContextHolder.getRequest().flatMap(request -> {
      final Optional<String> ipOptional = IpUtils.getIp(request);
      if (ipOptional.isEmpty()) {
        // Without a client address no entry can be matched, so the token is refused.
        return Mono.error(new IllegalArgumentException("ip is null"));
      }
      final String ip = ipOptional.get();
      final boolean matched = hosts.stream()
          .map(String.class::cast)
          .anyMatch(host -> host.endsWith("*")
              ? ip.startsWith(host.substring(0, host.length() - 1))
              : ip.equals(host));
      if (!matched) {
        final String errorMessage = Message.of("Invalid token ip {} does not allow to access, allowed host {}",
            ipOptional.get(), hosts);
        return Mono.error(new IllegalTokenException(errorMessage));
      }
      return Mono.just(true);
    });
  }

}
