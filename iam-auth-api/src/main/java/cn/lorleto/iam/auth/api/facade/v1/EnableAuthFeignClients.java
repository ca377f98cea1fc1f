/*
 * Placing this annotation on a type imports the nested Config, which registers Feign clients and
 * components found in this annotation's package and its subpackages.
 */
package cn.lorleto.iam.auth.api.facade.v1;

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
@Import(EnableAuthFeignClients.Config.class)
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface EnableAuthFeignClients {

    // Both scans take their base package from this annotation's class, so they cover this package
    // wherever the importing application's own classes live.
    @Configuration
    @EnableFeignClients(basePackageClasses = EnableAuthFeignClients.class)
    @ComponentScan(basePackageClasses = EnableAuthFeignClients.class)
    public class Config {}
}
