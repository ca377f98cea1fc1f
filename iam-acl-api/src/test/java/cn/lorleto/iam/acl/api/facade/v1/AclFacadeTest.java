/*
 * Boots a minimal context with only the ACL Feign clients, pointed at a local HttpServer. The
 * server records each request's method and URI and answers with fixed JSON. The test then checks
 * that the answers decode into the DTOs and that the facades build the exact RPC paths and query
 * strings, in call order.
 */
package cn.lorleto.iam.acl.api.facade.v1;

import cn.lorleto.iam.acl.api.facade.v1.dto.AuthorizationDTO;
import cn.lorleto.iam.acl.api.facade.v1.dto.UserDTO;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.assertj.core.api.Assertions.assertThat;

@SpringBootTest(classes = AclFacadeTest.App.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class AclFacadeTest {
    /**
     * CopyOnWriteArrayList because the server's handler thread appends while the test thread
     * reads.
     */
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static HttpServer server;

    @Autowired
    UserFacade userFacade;
    @Autowired
    AuthorizationFacade authorizationFacade;

    @DynamicPropertySource
    static void aclUrl(DynamicPropertyRegistry registry) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            // The answer is chosen by path suffix: paths ending in authorizations get a one-item
            // list, and every other path gets the alice user, so login and loadByUsername share an
            // answer.
            byte[] body = (exchange.getRequestURI().getPath().endsWith("authorizations")
                    ? "[{\"code\":\"user:read\",\"name\":\"Read users\"}]"
                    : "{\"id\":7,\"username\":\"alice\",\"name\":\"Alice\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The facades reach this server only through this property.
        registry.add("service.direct-url.iam-acl", () -> "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void callsTheAclServiceAndDecodesItsAnswers() {
        UserDTO user = userFacade.login("alice", "secret");
        assertThat(user.getId()).isEqualTo(7L);
        assertThat(userFacade.loadByUsername("alice").getName()).isEqualTo("Alice");
        List<AuthorizationDTO> authorizations = authorizationFacade.getByUserId(7L, Set.of("iam"));
        assertThat(authorizations).extracting(AuthorizationDTO::getCode).containsExactly("user:read");

        // containsExactly checks both order and content; the scopes Set of one value becomes a
        // single scopes parameter.
        assertThat(requests).containsExactly(
                "POST /rpc/v1/users/login?username=alice&password=secret",
                "GET /rpc/v1/users?username=alice",
                "GET /rpc/v1/authorizations?userId=7&scopes=iam");
    }

    /**
     * A nested configuration lets the test start without the service's own main class.
     */
    @EnableAutoConfiguration
    @EnableAclFeignClients
    static class App {
    }
}
