/*
 * Sorts request paths into groups: paths open without a token, OAuth paths, paths under /open-api,
 * and paths that skip token exchange. Most checks go through matchesPrefix, which normalizes the
 * path and requires the prefix to match a whole segment.
 */
package cn.lorleto.iam.gateway.util;

import cn.lorleto.fx.common.lang.util.StringUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.reactive.ServerHttpRequest;

public class PathUtils {
    private static final Logger log = LoggerFactory.getLogger(PathUtils.class);

    private static final String VUE_API_PATH = "/api";
    private static final String[] ANONYMOUS_LIST = {
            "/open-api",
            "/actuator",
            "/man",
            "/cron"
    };
    private static final String NOT_EXCHANGE = "/oauth";

    /**
     * Logs at debug level and hands the raw URI path to the String overload.
     */
    public static boolean isAllowAnonymous(ServerHttpRequest request) {
        String path = request.getURI().getPath();
        log.debug("empty token path:{}", path);
        return isAllowAnonymous(path);
    }

    public static boolean isAllowAnonymous(String path) {
        // A blank path counts as anonymous, and so does any path under one of the ANONYMOUS_LIST
        // prefixes.
        return isIndex(path) || isAllowList(path);
    }

    public static boolean isOAuth(ServerHttpRequest request) {
        String path = request.getURI().getPath();
        log.debug("empty token path:{}", path);
        return isOAuth(path);
    }

    public static boolean isOAuth(String path) {
        return matchesPrefix(path, "/oauth");
    }

    public static boolean isIndex(String path) {
        return StringUtils.isBlank(path);
    }

    public static boolean isAllowList(String path) {
        // Whole-segment match after folding dot segments, so "/manage" and "/open-api/../foo" do
        // not pass.
        return Arrays.stream(ANONYMOUS_LIST).anyMatch(prefix -> matchesPrefix(path, prefix));
    }

    /**
     * Uses plain startsWith on the path. A leading "/api" is stripped first, so "/api/oauth/token"
     * is checked as "/oauth/token" and returns true. For an application name without "iam", paths
     * starting with "/acl" also skip exchange; for iam applications only the OAuth prefix does.
     */
    public static boolean isNotExchange(String application, String path) {
        log.debug("auth application {} path {}", application, path);
        //vue sdk api
        if (path.startsWith(VUE_API_PATH)) {
            path = path.substring(VUE_API_PATH.length());

        }

        if (path.startsWith("/oauth")) {
            return true;
        }

        if (!application.contains("iam")) {
            //非 iam 服务，跳过 /acl 路径
            return path.startsWith("/acl");
        }

        return false;
    }

    /**
     * The one-argument form checks only the "/oauth" prefix, after normalization.
     */
    public static boolean isNotExchange(String path) {
        return matchesPrefix(path, NOT_EXCHANGE);
    }

    /**
     * cleanPath folds "." and ".." segments, then the prefix must match exactly or be followed by
     * a slash. With prefix "/cron", both "/cron" and "/cron/run" match, while "/cronjob" does not.
     */
    private static boolean matchesPrefix(String path, String prefix) {
        String normalized = org.springframework.util.StringUtils.cleanPath(path);
        return normalized.equals(prefix) || normalized.startsWith(prefix + "/");
    }

    public static boolean isCrossApi(ServerHttpRequest request) {
        String path = request.getURI().getPath();
        return isCrossApi(path);
    }

    public static boolean isCrossApi(String path) {
        return matchesPrefix(path, "/open-api");
    }
}
