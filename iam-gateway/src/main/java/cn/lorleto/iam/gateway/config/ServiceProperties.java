package cn.lorleto.iam.gateway.config;

import cn.lorleto.fx.common.lang.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 服务配置
 */
@Data
@ConfigurationProperties(prefix = "service")
public class ServiceProperties {
    private Map<String, String> directUrl = new HashMap<>();

    private static final String URI_HTTP_PREFIX = "http://";
    private static final String URI_HTTPS_PREFIX = "https://";

    public String getUri(String application) {
        String uri = directUrl.get(application);
        if (StringUtils.isNoneBlank(uri) && !uri.startsWith(URI_HTTP_PREFIX) && !uri.startsWith(URI_HTTPS_PREFIX)) {
            uri = URI_HTTP_PREFIX + uri;
        }
        return uri;
    }
}
