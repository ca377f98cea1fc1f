package cn.lorleto.iam.gateway.util;

import cn.lorleto.fx.common.lang.util.StringUtils;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.reactive.ServerHttpRequest;

public class PathUtils {

    private static final Logger log = LoggerFactory.getLogger(PathUtils.class);

    /**
     * Entries are whole path segments, with a leading slash and no trailing slash.
     */
    private static final String[] ALLOW_LIST = new String[]{"/open-api", "/oauth", "/actuator", "/man", "/cron"};
    private static final String NOT_EXCHANGE = "/oauth";

    public static boolean isAllowAnonymous(ServerHttpRequest request) {
        String path = request.getURI().getPath();
        log.info("empty token path:{}", path);
        return isAllowAnonymous(path);
    }
    public static boolean isAllowAnonymous(String path) {
        return isIndex(path)
                || isAllowList(path);
    }
    /**
     * A null, empty or whitespace-only path counts as the index and is allowed without a token.
     */
    public static boolean isIndex(String path) {
        return StringUtils.isBlank(path);
    }

    public static boolean isAllowList(String path){
        return Arrays.stream(ALLOW_LIST)
                .anyMatch(prefix -> matchesPrefix(path, prefix));
    }

    public static boolean isNotExchange(String path) {
        return matchesPrefix(path, NOT_EXCHANGE);
    }

    private static boolean matchesPrefix(String path, String prefix) {
        String normalized = org.springframework.util.StringUtils.cleanPath(path);
        // Matches the whole segment, so "/oauth" and "/oauth/token" pass but "/oauthx" does not;
        // cleanPath first folds "." and ".." segments, so "/oauth/../admin" normalizes to "/admin"
        // and fails.
        return normalized.equals(prefix) || normalized.startsWith(prefix + "/");
    }

    public static boolean isCrossApi(ServerHttpRequest request) {
        String path = request.getURI().getPath();
        return isCrossApi(path);
    }
    /**
     * Plain prefix test on the raw path, unlike matchesPrefix: "/open-apix" also counts as a cross
     * API.
     */
    public static boolean isCrossApi(String path) {
        return StringUtils.startsWith(path,"/open-api");
    }

}
