/*
 * Importing this annotation's nested configuration makes Spring Cloud Bus register the remote
 * event types found under this package.
 */
package cn.lorleto.iam.auth.bus.v1;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.cloud.bus.jackson.RemoteApplicationEventScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Import(EnableAuthBusEvenScan.Config.class)
public @interface EnableAuthBusEvenScan {
    @Configuration
    @RemoteApplicationEventScan(basePackageClasses = EnableAuthBusEvenScan.class)
    class Config{

    }
}
