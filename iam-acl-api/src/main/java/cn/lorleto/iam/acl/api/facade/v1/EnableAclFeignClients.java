/*
 * Marker annotation for a configuration type: its import pulls in the nested configuration, which
 * turns on Feign client and component scanning for this package.
 */
package cn.lorleto.iam.acl.api.facade.v1;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(EnableAclFeignClients.Config.class)
public @interface EnableAclFeignClients {

    /**
     * Both scans are rooted at the annotation's package, so clients and components declared there
     * and in subpackages are registered.
     */
    @Configuration
    @EnableFeignClients(basePackageClasses = EnableAclFeignClients.class)
    @ComponentScan(basePackageClasses = EnableAclFeignClients.class)
    class Config {
    }
}
