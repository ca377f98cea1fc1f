/*
 * Business exception whose two constructors both forward a message and an argument array to the
 * parent.
 */
package cn.lorleto.iam.acl.api.facade.v1.exception;

import cn.lorleto.fx.common.exception.business.BusinessException;

public class AuthException extends BusinessException {

    public AuthException(String message) {
        // Passes an empty array rather than null when no arguments are given.
        super(message, new Object[0]);
    }

    public AuthException(String message, Object... args) {
        super(message, args);
    }
}
