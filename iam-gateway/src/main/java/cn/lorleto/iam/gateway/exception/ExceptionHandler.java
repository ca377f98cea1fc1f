/*
 * Turns any exception raised while the gateway handles a request into a JSON error body with code,
 * result and message fields, after logging it. Business exceptions supply their own message, error
 * code and HTTP status. Response-status exceptions supply the status, and for 404, 401 and 403 a
 * message that names the request URI. Anything else is answered with 502 and code 50000.
 */
package cn.lorleto.iam.gateway.exception;

import cn.lorleto.fx.common.exception.business.BusinessException;
import cn.lorleto.iam.gateway.util.WebUtils;

import java.util.HashMap;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.reactive.error.ErrorWebExceptionHandler;
import org.springframework.cloud.gateway.support.NotFoundException;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * 网关异常统一处理
 *
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ExceptionHandler implements ErrorWebExceptionHandler {
    private static final Logger log = LoggerFactory.getLogger(ExceptionHandler.class);

    @Override
    public Mono<Void> handle(@Nonnull ServerWebExchange exchange, @Nonnull Throwable e) {
        log.error("gateway exception", e);
        String message = "未知错误";
        // Defaults kept for any exception that is neither a BusinessException nor a
        // ResponseStatusException.
        int code = 50000;
        HttpStatus httpStatus = HttpStatus.BAD_GATEWAY;
        if (e instanceof BusinessException) {
            BusinessException be = (BusinessException) e;
            message = be.getMessage();
            code = be.getErrorCode();
            // HttpStatus.valueOf throws IllegalArgumentException if the exception carries a number
            // that is not a known HTTP status.
            httpStatus = HttpStatus.valueOf(be.getHttpStatus());
        } else if (e instanceof ResponseStatusException) {
            httpStatus = ((ResponseStatusException) e).getStatus();
            if (e instanceof NotFoundException) {
                message =  "服务调用错误 " + e.getMessage();
            }
            String uri = exchange.getRequest().getURI().toString();
            // Runs after the NotFoundException branch, so a 404 status replaces that message with
            // the URI text, while other statuses keep it or the default.
            switch (httpStatus) {
                case NOT_FOUND:
                    message = "链接" + uri + "不存在(404)";
                    break;
                case UNAUTHORIZED:
                    message = "链接" + uri + "为获授权(401)";
                    break;
                case FORBIDDEN:
                    message = "链接" + uri + "禁止访问(403)";
                    break;
                default:
                    // do nothing
            }
        }
        // The code stays 50000 for status exceptions, and result is false in every case.
        HashMap<String, Object> result = new HashMap<>(3);
        result.put("code", code);
        result.put("result", false);
        result.put("message", "Gateway:" + message);
        return WebUtils.responseJson(exchange.getResponse(), httpStatus, result);
    }
}
