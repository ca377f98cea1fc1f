/*
 * Accepts tokens that carry a user_id key, or whose bizClient flag BooleanUtils.isNotTrue does not
 * report as not true; every other token is refused as an unsupported client type.
 */
package cn.lorleto.iam.gateway.validator;

import cn.lorleto.fx.common.exception.business.impl.IllegalTokenException;
import cn.lorleto.fx.common.lang.util.BooleanUtils;

import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class PrincipalValidator implements IClaimValidator {

  @Override
  public Mono<Boolean> validate(final JSONObject claims) {
    if (claims.containsKey("user_id") || !BooleanUtils.isNotTrue(claims.getBoolean("bizClient"))) {
      return Mono.just(true);
    }
    return Mono.error(new IllegalTokenException("Gateway just supported BIZ Client Token"));
  }

}
