/*
 * Builds only PcSdkAutoConfiguration with ApplicationContextRunner and points the SDK's base and
 * auth URLs at a local HttpServer. The facade bean is kept in a static field for every test. The
 * server answers login requests with JSON whose status is the password form value, so the password
 * picks the outcome. Every other URI is answered from ANSWERS, or with an empty body when no
 * answer is set. ANSWERS and requests are shared by all tests, and the admin test counts getAdmins
 * entries in requests.
 */
package cn.lorleto.iam.acl.pc.sdk;

import cn.lorleto.iam.acl.pc.sdk.autoconfigure.PcSdkAutoConfiguration;
import cn.lorleto.iam.acl.pc.sdk.entity.PcUser;
import cn.lorleto.iam.acl.pc.sdk.exception.PcIllegalPrincipalException;
import cn.lorleto.iam.acl.pc.sdk.exception.PcUserAuthException;
import cn.lorleto.iam.acl.pc.sdk.exception.PcUserExpireException;
import cn.lorleto.iam.acl.pc.sdk.exception.PcUserLockedException;
import cn.lorleto.iam.acl.pc.sdk.facade.v1.PcAuthFacade;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.tuple;

/**
 * The auto-configured PcAuthFacade against a local server that answers each path from ANSWERS.
 */
class PcAuthFacadeTest {
    /**
     * Tests put the exact request URI and its answer here before calling; ConcurrentHashMap
     * because the handler thread reads it.
     */
    static final Map<String, String> ANSWERS = new ConcurrentHashMap<>();
    static final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * A line-based record: a user marker, then key=value lines. The test shows id maps to userId,
     * account to username and isSafe to safe, and the department keeps its inner " - ".
     */
    static final String ALICE = "user\nid=7\naccount=alice\nname=Alice\ndepartment=HQ - IT\npartTime=true\nisSafe=false\nlevel=3";
    static HttpServer server;
    static PcAuthFacade facade;

    @BeforeAll
    static void start() {
        server = startServer();
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(PcSdkAutoConfiguration.class))
                .withPropertyValues("app.auth.pc-sdk.server.base-url=http://127.0.0.1:" + server.getAddress().getPort(),
                        "app.auth.pc-sdk.server.auth-url=http://127.0.0.1:" + server.getAddress().getPort() + "/auth")
                .run(context -> facade = context.getBean(PcAuthFacade.class));
    }

    static HttpServer startServer() {
        try {
            HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            httpServer.createContext("/", exchange -> {
                String request = exchange.getRequestURI().toString();
                requests.add(request);
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // For a form such as username=alice&password=-4, the status becomes -4.
                String status = form.replaceAll(".*password=([^&]*).*", "$1");
                String body = request.startsWith("/auth?resp-fmt=json")
                        ? "{\"status\":" + status + ",\"message\":\"answer " + status + "\"}"
                        : ANSWERS.getOrDefault(request, "");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            httpServer.start();
            return httpServer;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void loginGivesTheTicketOrTheExceptionOfItsStatus() {
        // Status 0 gives the message as the ticket; -1 is an illegal principal, -2 and -3 both
        // mean expired, -4 means locked, and another value such as 9 gives a plain
        // PcUserAuthException carrying the server message.
        assertThat(facade.login("alice", "0")).isEqualTo("answer 0");
        assertThatThrownBy(() -> facade.login("alice", "-1")).isInstanceOf(PcIllegalPrincipalException.class);
        assertThatThrownBy(() -> facade.login("alice", "-2")).isInstanceOf(PcUserExpireException.class);
        assertThatThrownBy(() -> facade.login("alice", "-3")).isInstanceOf(PcUserExpireException.class);
        assertThatThrownBy(() -> facade.login("alice", "-4")).isInstanceOf(PcUserLockedException.class);
        assertThatThrownBy(() -> facade.login("alice", "9")).isExactlyInstanceOf(PcUserAuthException.class)
                .hasMessage("answer 9");
    }

    @Test
    void usersDecodedFromLinesAndFromTheSearchPage() {
        // The ticket " t 1 " is trimmed and form-encoded, so the request carries st=t+1.
        ANSWERS.put("/security-server/authResult.do?st=t+1", ALICE);
        PcUser alice = facade.getAuthResult(" t 1 ");
        assertThat(alice).extracting(PcUser::getUserId, PcUser::getUsername, PcUser::getName, PcUser::getDepartment,
                PcUser::getPartTime, PcUser::getSafe).containsExactly(7L, "alice", "Alice", "HQ - IT", true, false);
        ANSWERS.put("/security-server/getUsers.do?ids=7", ALICE);
        // equals compares all fields because PcUser uses @Data.
        assertThat(facade.getByUserId(7)).isEqualTo(alice);
        assertThat(facade.getByUserId(8)).isNull();
        // A record whose key line comes before the user line is refused with
        // IllegalArgumentException.
        ANSWERS.put("/security-server/getUsers.do?ids=9", "id=9\nuser");
        assertThatThrownBy(() -> facade.getByUserId(9)).isInstanceOf(IllegalArgumentException.class);

        // Each selectAdmin('id','account','name') link gives one user, and the department is the
        // link text after the account and name; a link outside an li element is read too.
        ANSWERS.put("/security-server/sel-user.jsp?account2=ali", "<li><a href=\"javascript:selectAdmin('7','alice','Alice')\">"
                + "alice - Alice - HQ - IT</a></li><a href=\"javascript:selectAdmin('8','alicia','Alicia')\">alicia - Alicia - HQ - HR</a>");
        assertThat(facade.findByUsername("ali")).extracting(PcUser::getUserId, PcUser::getUsername, PcUser::getDepartment)
                .containsExactly(tuple(7L, "alice", "HQ - IT"),
                        tuple(8L, "alicia", "HQ - HR"));
        // The search for "ali" finds no user named exactly ali, so the result is null.
        assertThat(facade.getByUsername("ali")).isNull();
        ANSWERS.put("/security-server/sel-user.jsp?account2=alice", ANSWERS.get("/security-server/sel-user.jsp?account2=ali"));
        assertThat(facade.getByUsername("alice").getUserId()).isEqualTo(7L);
    }

    @Test
    void adminsAreKeptForFiveMinutesAndANewScopeOrAFailedRefreshRefreshesAll() {
        // Ids 2 and 68658 count as admins for iam without any getAdmins request.
        assertThat(facade.isAdmin(2L, "iam")).isTrue();
        assertThat(facade.isAdmin(68658L, "iam")).isTrue();
        assertThat(requests).noneMatch(request -> request.contains("getAdmins"));

        ANSWERS.put("/security-server/getAdmins.do?app=iam", ALICE);
        assertThat(facade.isAdmin(7L, "iam")).isTrue();
        assertThat(facade.isAdmin(8L, "iam")).isFalse();
        // The first lookup loads the iam admin list once, and the second is served from the cache.
        assertThat(requests.stream().filter(request -> request.contains("getAdmins"))).hasSize(1);

        ANSWERS.put("/security-server/getAdmins.do?app=mp", ALICE.replace("id=7", "id=8"));
        assertThat(facade.isAdmin(8L, "mp")).isTrue();
        // A new app triggers a refresh of every cached app, so mp and iam are each fetched again,
        // for 3 requests in all.
        assertThat(requests.stream().filter(request -> request.contains("getAdmins"))).hasSize(3);

        ANSWERS.put("/security-server/getAdmins.do?app=crm", "id=9\nuser");
        // A decoding failure propagates; once the answer is fixed, the next call fetches again and
        // succeeds.
        assertThatThrownBy(() -> facade.isAdmin(7L, "crm")).isInstanceOf(IllegalArgumentException.class);
        ANSWERS.put("/security-server/getAdmins.do?app=crm", ALICE);
        assertThat(facade.isAdmin(7L, "crm")).isTrue();
    }
}
