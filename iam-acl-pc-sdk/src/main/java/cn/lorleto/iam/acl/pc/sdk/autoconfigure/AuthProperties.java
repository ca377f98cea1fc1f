package cn.lorleto.iam.acl.pc.sdk.autoconfigure;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * PC认证目前需用的配置文件
 */
@Data
@ConfigurationProperties(prefix = "app.auth.pc-sdk.server")
public class AuthProperties {

    /**
     * pc域名地址
     */
    private String  baseUrl;

    /**
     * pc认证地址
     */
    private String  authUrl;

}
