/*
 * Checks that a token's aud claim grants access to the gateway route the current request was
 * matched to. The route id is read from the exchange held by ReactiveRequestContextHolder, so
 * validate must run inside a request whose route has already been resolved.
 */
package cn.lorleto.iam.gateway.validator;

import cn.lorleto.fx.common.exception.business.impl.UnauthorizedException;
import cn.lorleto.fx.common.lang.util.Message;
import cn.lorleto.iam.gateway.holder.ReactiveRequestContextHolder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Objects;

import org.springframework.cloud.gateway.route.Route;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class AudienceValidator implements IClaimValidator {

  /**
   * One shared instance is returned for every token without an aud key, so it carries no
   * per-request detail.
   */
  private static final UnauthorizedException AUD_EMPTY_EXCEPTION =
      new UnauthorizedException("Invalid token does not carry aud ids");
  private static final String                DEFAULT_PREFIX      =
      "ReactiveCompositeDiscoveryClient_";
  private static final String                IAM_PREFIX          = "iam-";

  @Override
  public Mono<Boolean> validate(final JSONObject claims) {
    if (!claims.containsKey("aud")) {
      return Mono.error(AUD_EMPTY_EXCEPTION);
    }
    // Example: route ReactiveCompositeDiscoveryClient_order matches an aud entry order once the
    // discovery prefix text is replaced away; a route iam-admin passes even when aud lists nothing
    // for it.
    final JSONArray refIds = claims.getJSONArray("aud");
    // IAM routes are always allowed; other routes must be listed in aud, with or without the discovery prefix
    return ReactiveRequestContextHolder.getExchange()
        .map(exchange -> ((Route) Objects.requireNonNull(
            exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_ROUTE_ATTR)))
            .getId())
        .flatMap(routerId ->
            !routerId.startsWith(IAM_PREFIX) && !refIds.contains(routerId) && !refIds.contains(
                routerId.replace(DEFAULT_PREFIX, "")) ?
                Mono.error(createUnauthorizedException(routerId)) : Mono.just(true));
  }

  public Exception createUnauthorizedException(final String routerId) {
    return new UnauthorizedException(
        Message.of("Invalid token does not contain resource id ({})", routerId));
  }
}
