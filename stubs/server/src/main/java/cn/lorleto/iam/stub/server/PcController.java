/*
 * Stand-in for the PC security server: login with a one-time ticket, users in its "user" /
 * "key=value" line format, admins by app, and the user search page.
 */
package cn.lorleto.iam.stub.server;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequiredArgsConstructor
@RequestMapping(value = "/security-server", produces = "text/plain;charset=UTF-8")
public class PcController {
    private final StubProperties properties;
    /**
     * one-time tickets to usernames
     */
    private final Map<String, String> tickets = new ConcurrentHashMap<>();

    @PostMapping(value = "/auth.do", params = "resp-fmt=json", produces = "application/json;charset=UTF-8")
    public Map<String, Object> auth(@RequestParam String username, @RequestParam String password) {
        StubProperties.User user = properties.getUsers().get(username);
        if (user == null || !user.getPassword().equals(password)) {
            return Map.of("status", -1, "message", "wrong username or password");
        }
        if (user.getPcStatus() != 0) {
            return Map.of("status", user.getPcStatus(), "message", "account refused, status " + user.getPcStatus());
        }
        String ticket = UUID.randomUUID().toString();
        tickets.put(ticket, username);
        return Map.of("status", 0, "message", ticket);
    }

    @GetMapping("/authResult.do")
    public String authResult(@RequestParam String st) {
        String username = tickets.remove(st);
        return lines(entry -> entry.getKey().equals(username));
    }

    @GetMapping("/getUsers.do")
    public String getUsers(@RequestParam String ids) {
        return lines(entry -> Arrays.asList(ids.split(",")).contains(String.valueOf(entry.getValue().getId())));
    }

    @GetMapping("/getAdmins.do")
    public String getAdmins(@RequestParam String app) {
        return lines(entry -> entry.getValue().getAdminOf().contains(app));
    }

    @GetMapping(value = "/sel-user.jsp", produces = "text/html;charset=UTF-8")
    public String search(@RequestParam String account2) {
        return "<html><body>\n" + properties.getUsers().entrySet().stream()
                .filter(entry -> entry.getKey().contains(account2))
                .map(entry -> String.format("<a href=\"javascript:selectAdmin('%d','%s','%s')\">%s - %s - %s</a><br/>",
                        entry.getValue().getId(), entry.getKey(), entry.getValue().getName(), entry.getKey(),
                        entry.getValue().getName(), entry.getValue().getDepartment()))
                .collect(Collectors.joining("\n")) + "\n</body></html>";
    }

    private String lines(Predicate<Map.Entry<String, StubProperties.User>> filter) {
        return properties.getUsers().entrySet().stream().filter(filter)
                .map(entry -> String.join("\n", "user",
                        "id=" + entry.getValue().getId(),
                        "account=" + entry.getKey(),
                        "name=" + entry.getValue().getName(),
                        "department=" + entry.getValue().getDepartment(),
                        "partTime=" + entry.getValue().isPartTime(),
                        "isSafe=" + entry.getValue().isSafe()))
                .collect(Collectors.joining("\n"));
    }
}
