/*
 * Binds the gateway.develop settings into a map from a key to a URI; getUri looks a key up and
 * returns null if it is not configured.
 */
package cn.lorleto.iam.gateway.config;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "gateway.develop")
@Data
public class DevelopProperties {

    private Map<String, String> routeUris = new HashMap<>();

    public String getUri(String application) {
        return routeUris.get(application);
    }
}
