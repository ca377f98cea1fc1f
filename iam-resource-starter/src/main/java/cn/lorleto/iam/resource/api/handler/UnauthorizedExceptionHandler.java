/*
 * Turns Spring Security access-denied errors and the project's own UnauthorizedException into one
 * error response. supported accepts either type, and the error code, HTTP status and message are
 * all read from an UnauthorizedException.
 */
package cn.lorleto.iam.resource.api.handler;

import cn.lorleto.fx.common.exception.business.impl.UnauthorizedException;
import cn.lorleto.fx.common.exception.handler.SimpleExceptionHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Component;

@Component
public class UnauthorizedExceptionHandler extends SimpleExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(UnauthorizedExceptionHandler.class);

    @Override
    public boolean supported(String uri, Exception e) {
        return e instanceof AccessDeniedException || e instanceof UnauthorizedException;
    }

    @Override
    public int getErrorCode(Exception e) {
        return getUnauthorizedException(e).getErrorCode();
    }

    @Override
    public int getHttpStatus(Exception e) {
        return getUnauthorizedException(e).getHttpStatus();
    }

    @Override
    public String getMessage(Exception e) {
        return getUnauthorizedException(e).getMessage();
    }

    @Override
    public void log(Exception e) {
        log.error(e.getClass().getSimpleName(), e);
    }

    private UnauthorizedException getUnauthorizedException(Exception e) {
        // An AccessDeniedException is wrapped, and only its message is carried over, so its code
        // and status are the UnauthorizedException defaults and both error kinds share one
        // response shape.
        return e instanceof UnauthorizedException ? (UnauthorizedException) e : new UnauthorizedException(e.getMessage());
    }
}
