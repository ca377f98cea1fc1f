/*
 * Putting this annotation on a configuration class imports the nested Config, which registers
 * Feign clients and scans components in this package, so the Bar facade becomes injectable.
 */
package cn.lorleto.iam.demo.res.bar.api.facade.v1;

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
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Import(EnableBarFeignClients.Config.class)
public @interface EnableBarFeignClients {
    // Both scans are rooted at this annotation's package, so moving it changes which interfaces
    // become clients.
    @Configuration
    @EnableFeignClients(basePackageClasses = EnableBarFeignClients.class)
    @ComponentScan(basePackageClasses = EnableBarFeignClients.class)
    class Config {
    }
}
