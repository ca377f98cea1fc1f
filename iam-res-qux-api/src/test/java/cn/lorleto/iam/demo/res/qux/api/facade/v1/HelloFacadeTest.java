/*
 * Starts a Spring context without a web server, enabling bar's and qux's Feign clients together,
 * and points both hello URLs at one in-process HTTP server that answers with the request method
 * and URI. The test then checks that each facade reaches its own path, GET /open-rpc/v1/hellos for
 * bar and GET /rpc/v1/hellos for qux, so both client sets work in one application.
 */
package cn.lorleto.iam.demo.res.qux.api.facade.v1;

import cn.lorleto.iam.demo.res.bar.api.facade.v1.BarFacade;
import cn.lorleto.iam.demo.res.bar.api.facade.v1.EnableBarFeignClients;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Bar and qux together, as a service that uses both has them.
 */
@SpringBootTest(classes = HelloFacadeTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class HelloFacadeTest {
    /**
     * Static because both the property source method and the AfterAll method are static.
     */
    static HttpServer server;

    @Autowired
    BarFacade barFacade;
    @Autowired
    QuxFacade quxFacade;

    @DynamicPropertySource
    static void helloUrls(DynamicPropertyRegistry registry) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Answers every path with e.g. "GET /rpc/v1/hellos", so the assertions can tell which
            // path each client used.
            byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both properties take the same URL, so only the echoed path tells the two clients apart.
        registry.add("feign.bar.hello", () -> url);
        registry.add("feign.qux.hello", () -> url);
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void helloReachesEachService() {
        assertThat(barFacade.hello()).isEqualTo("GET /open-rpc/v1/hellos");
        assertThat(quxFacade.hello()).isEqualTo("GET /rpc/v1/hellos");
    }

    /**
     * The smallest context for the test: auto-configuration plus the two enable annotations.
     */
    @EnableAutoConfiguration
    @EnableBarFeignClients
    @EnableQuxFeignClients
    static class App {
    }
}
