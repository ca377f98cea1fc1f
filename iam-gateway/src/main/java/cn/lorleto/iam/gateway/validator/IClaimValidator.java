/*
 * Implementations shown emit true when claims pass, otherwise an error.
 */
package cn.lorleto.iam.gateway.validator;

import com.alibaba.fastjson.JSONObject;

import reactor.core.publisher.Mono;

public interface IClaimValidator {

  Mono<Boolean> validate(JSONObject claims);

}
