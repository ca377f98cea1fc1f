/*
 * Stand-in for the servers that are not in this repository: sign-in (in-smart-iam / iam-auth), the
 * gateway's route set, iam-acl, the PC security server, iam-res-bar and iam-res-qux. Every answer is
 * computed from the request and the users, clients and routes in application.yml.
 */
package cn.lorleto.iam.stub.server;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@SpringBootApplication
@EnableConfigurationProperties(StubProperties.class)
public class StubServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(StubServerApplication.class, args);
    }
}
