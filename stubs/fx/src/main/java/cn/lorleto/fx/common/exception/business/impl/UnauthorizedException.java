/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.exception.business.impl;

import cn.lorleto.fx.common.exception.business.BusinessException;

/**
 * HTTP 401
 */
public class UnauthorizedException extends BusinessException {

    public UnauthorizedException() {
        this("unauthorized");
    }

    public UnauthorizedException(String message, Object... args) {
        super(40100, 401, message, args);
    }
}
