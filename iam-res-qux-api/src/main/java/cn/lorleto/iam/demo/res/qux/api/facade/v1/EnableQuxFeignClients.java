/*
 * Annotation for a configuration class that imports the nested Config, which registers the Feign
 * clients and components found in this annotation's package and its subpackages, so users need not
 * name those packages.
 */
package cn.lorleto.iam.demo.res.qux.api.facade.v1;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 开启qux的feign客户端
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(EnableQuxFeignClients.Config.class)
public @interface EnableQuxFeignClients {
    /**
     * Both base packages come from the annotation class itself, so client interfaces declared
     * alongside it, such as QuxFacade, are picked up.
     */
    @Configuration
    @EnableFeignClients(basePackageClasses = EnableQuxFeignClients.class)
    @ComponentScan(basePackageClasses = EnableQuxFeignClients.class)
    class Config {}
}
