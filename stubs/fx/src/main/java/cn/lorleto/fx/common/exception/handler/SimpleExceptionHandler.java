/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.exception.handler;

/**
 * 异常处理: 第一个 supported 的处理者以其状态码和 {"code", "message", "result": false} 应答
 */
public abstract class SimpleExceptionHandler {

    public abstract boolean supported(String uri, Exception e);

    public abstract int getErrorCode(Exception e);

    public abstract int getHttpStatus(Exception e);

    public abstract String getMessage(Exception e);

    public abstract void log(Exception e);
}
