/*
 * Rejects tokens whose exp claim lies before the current time, reporting the expiry moment in the
 * error.
 */
package cn.lorleto.iam.gateway.validator;

import cn.lorleto.fx.common.exception.business.impl.TokenExpiredException;
import cn.lorleto.fx.common.lang.util.DateUtils;

import com.alibaba.fastjson.JSONObject;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class ExpireValidator implements IClaimValidator {

    @Override
    public Mono<Boolean> validate(final JSONObject claims) {
        // exp holds seconds, so it is scaled to milliseconds to compare with the clock: exp 60
        // becomes 60000, and a value equal to now still passes.
        final long expire = claims.getLong("exp") * 1000L;
        if (expire < System.currentTimeMillis()) {
            final String expireDatetime = DateUtils.formatDatetime(DateUtils.from(expire));
            return Mono.error(new TokenExpiredException("Token expire at " + expireDatetime));
        }
        return Mono.just(true);
    }

}
