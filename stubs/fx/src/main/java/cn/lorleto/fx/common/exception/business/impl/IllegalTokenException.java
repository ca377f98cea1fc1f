/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.exception.business.impl;

import cn.lorleto.fx.common.exception.business.BusinessException;

/**
 * HTTP 401
 */
public class IllegalTokenException extends BusinessException {

    public IllegalTokenException() {
        this("illegal token");
    }

    public IllegalTokenException(String message, Object... args) {
        super(40101, 401, message, args);
    }
}
