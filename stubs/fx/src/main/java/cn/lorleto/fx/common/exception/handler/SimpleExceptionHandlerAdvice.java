/*
 * Stand-in for the maker's framework cn.lorleto.fx, which no registry serves: only the members this
 * project calls.
 */
package cn.lorleto.fx.common.exception.handler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 请求中抛出的异常交给第一个支持它的 SimpleExceptionHandler; 无人支持时照常抛出
 */
@RestControllerAdvice
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class SimpleExceptionHandlerAdvice {
    private final List<SimpleExceptionHandler> handlers;

    public SimpleExceptionHandlerAdvice(List<SimpleExceptionHandler> handlers) {
        this.handlers = handlers;
    }

    @ExceptionHandler(Exception.class)
    public ResponseEntity<Map<String, Object>> handle(HttpServletRequest request, Exception e) throws Exception {
        String uri = request.getRequestURI();
        for (SimpleExceptionHandler handler : handlers) {
            if (handler.supported(uri, e)) {
                handler.log(e);
                Map<String, Object> body = new LinkedHashMap<>(3);
                body.put("code", handler.getErrorCode(e));
                body.put("message", handler.getMessage(e));
                body.put("result", false);
                return ResponseEntity.status(handler.getHttpStatus(e)).body(body);
            }
        }
        throw e;
    }
}
