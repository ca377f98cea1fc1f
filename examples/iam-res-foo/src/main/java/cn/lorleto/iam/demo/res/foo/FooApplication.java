/*
 * Boots the example resource-server service with Spring Boot and turns on the Feign clients for
 * the ACL, bar and qux facades, so the controllers here can have those facades injected.
 */
package cn.lorleto.iam.demo.res.foo;

import cn.lorleto.iam.acl.api.facade.v1.EnableAclFeignClients;
import cn.lorleto.iam.demo.res.bar.api.facade.v1.EnableBarFeignClients;
import cn.lorleto.iam.demo.res.qux.api.facade.v1.EnableQuxFeignClients;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例服务 iam-res-foo: 资源服务器 starter 与客户端库的用法
 */
@SpringBootApplication
@EnableAclFeignClients
@EnableBarFeignClients
@EnableQuxFeignClients
public class FooApplication {

    public static void main(String[] args) {
        SpringApplication.run(FooApplication.class, args);
    }
}
