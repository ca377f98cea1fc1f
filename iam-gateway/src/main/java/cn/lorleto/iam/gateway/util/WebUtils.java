/*
 * Helpers that read and rewrite the Authorization header of reactive requests, and that write a
 * plain or JSON body straight to a reactive response. Every response variant ends in response,
 * which sets the status and writes the body as a single UTF-8 buffer.
 */
package cn.lorleto.iam.gateway.util;

import cn.lorleto.fx.common.lang.util.ObjectUtils;
import cn.lorleto.fx.common.lang.util.StringUtils;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.http.server.reactive.ServerHttpResponse;
import org.springframework.util.Assert;
import org.springframework.util.Base64Utils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class WebUtils {
	public static final String BASIC_PREFIX = "Basic ";
	public static final String BEARER_TOKEN_PREFIX = "Bearer ";
	/**
	 * Length used to cut the prefix off the header value; it equals 7.
	 */
	public static final int BEARER_TOKEN_PREFIX_LENGTH = BEARER_TOKEN_PREFIX.length();

	public static Optional<String> getBearerToken(ServerHttpRequest request) {
		Optional<String> authorization = getToken(request);
		// Bearer 为oauth2 约定的token规则
		String tokenValue = null;
		if (authorization.isPresent()) {
			// 从请求头里获取 token
			tokenValue = authorization.get();
			// The prefix check is case-sensitive and includes the space. "Bearer abc" yields
			// "abc", while "bearer abc" or a Basic header yields an empty Optional.
			if (StringUtils.startsWith(tokenValue, BEARER_TOKEN_PREFIX)) {
				tokenValue = tokenValue.substring(BEARER_TOKEN_PREFIX_LENGTH);
			}
			else {
				tokenValue = null;
			}
		}

		return Optional.ofNullable(tokenValue);
	}

	/**
	 * 获取请求头中的认证信息（不区分是否是 Bearer）
	 *
	 * @param request
	 * @return java.util.Optional<java.lang.String>
	 */
	public static Optional<String> getToken(ServerHttpRequest request) {
		// Only the first Authorization value is read.
		return Optional.ofNullable(request.getHeaders().getFirst(HttpHeaders.AUTHORIZATION));
	}

	public static Mono<Void> responseJson(ServerHttpResponse response, HttpStatus httpStatus, Map<String, ?> body) {
		// Map and List bodies are serialized with fastjson before the String overload sets the
		// JSON content type.
		return responseJson(response, httpStatus, JSONObject.toJSONString(body));
	}

	public static Mono<Void> responseJson(ServerHttpResponse response, HttpStatus httpStatus, List<?> body) {
		return responseJson(response, httpStatus, JSONObject.toJSONString(body));
	}

	public static Mono<Void> responseJson(ServerHttpResponse response, HttpStatus httpStatus, String body) {
		// The charset parameter matches the UTF-8 encoding that response uses for the bytes.
		response.getHeaders().add("Content-type", MediaType.APPLICATION_JSON_VALUE + ";charset=utf-8");
		return response(response, httpStatus, body);
	}

	public static Mono<Void> response(ServerHttpResponse response, HttpStatus httpStatus, String body) {
		// A null status becomes 200 OK and a null body becomes an empty one, so a body buffer is
		// always written.
		response.setStatusCode(ObjectUtils.defaultIfNull(httpStatus, HttpStatus.OK));
		body = StringUtils.defaultString(body, "");
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		DataBuffer buffer = response.bufferFactory().wrap(bytes);
		// Nothing is sent until the returned Mono is subscribed; it completes once the buffer has
		// been written.
		return response.writeWith(Mono.just(buffer));
	}

	/**
	 * 替换 request 的token
	 */
	public static ServerWebExchange setBearerToken(ServerWebExchange exchange, String token) {
		ServerHttpRequest request = exchange.getRequest().mutate()
				.header(HttpHeaders.AUTHORIZATION, BEARER_TOKEN_PREFIX + token)
				.build();

		// The original exchange is left unchanged, so callers must go on with the returned one for
		// the new header to take effect.
		return exchange.mutate().request(request).build();
	}

	public static String createBasicToken(String clientId, String clientSecret) {
		Assert.hasText(clientId, "client id is blank");
		Assert.hasText(clientSecret, "client secret is blank");

		// The result is only the Base64 of "clientId:clientSecret"; BASIC_PREFIX has to be added
		// in front to form an Authorization value.
		return Base64Utils.encodeToString((clientId + ":" + clientSecret).getBytes());
	}
}
