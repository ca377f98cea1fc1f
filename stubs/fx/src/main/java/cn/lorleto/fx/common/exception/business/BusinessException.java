/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.exception.business;

import cn.lorleto.fx.common.lang.util.Message;

/**
 * 业务异常, 消息中的 {} 依次由参数替换
 */
public class BusinessException extends RuntimeException {
    private final int errorCode;
    private final int httpStatus;

    public BusinessException(String message, Object... args) {
        this(40000, 400, message, args);
    }

    protected BusinessException(int errorCode, int httpStatus, String message, Object... args) {
        super(Message.of(message, args));
        this.errorCode = errorCode;
        this.httpStatus = httpStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
