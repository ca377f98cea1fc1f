/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.exception.business.impl;

import cn.lorleto.fx.common.exception.business.BusinessException;

/**
 * HTTP 401
 */
public class TokenExpiredException extends BusinessException {

    public TokenExpiredException() {
        this("token expired");
    }

    public TokenExpiredException(String message, Object... args) {
        super(40102, 401, message, args);
    }
}
