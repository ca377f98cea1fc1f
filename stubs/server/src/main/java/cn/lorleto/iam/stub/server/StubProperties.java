/*
 * Stand-in servers' data: the users, clients and routes of application.yml.
 */
package cn.lorleto.iam.stub.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("stub")
public class StubProperties {
    /**
     * OAuth2 clients by client id
     */
    private Map<String, Client> clients = new LinkedHashMap<>();
    /**
     * users by username, shared by sign-in, iam-acl and the PC security server
     */
    private Map<String, User> users = new LinkedHashMap<>();
    private List<Route> routes = new ArrayList<>();

    @Data
    public static class Client {
        private String secret;
        private List<String> resourceIds = new ArrayList<>();
        private String scope;
        private boolean bizClient;
        private long tokenValiditySeconds = 3600;
        private List<String> host = new ArrayList<>();
    }

    @Data
    public static class User {
        private Long id;
        private String password;
        private String name;
        private List<String> authorities = new ArrayList<>();
        private List<Authorization> authorizations = new ArrayList<>();
        private List<String> host = new ArrayList<>();
        private String department;
        private boolean partTime;
        private boolean safe;
        /**
         * PC login status: 0 normal, -2 or -3 expired, -4 locked, other values refused with a message
         */
        private int pcStatus;
        /**
         * app codes whose PC admin this user is
         */
        private List<String> adminOf = new ArrayList<>();
    }

    @Data
    public static class Authorization {
        private String code;
        private String name;
        private String scope;
    }

    @Data
    public static class Route {
        private String id;
        private String uri;
        private List<String> path = new ArrayList<>();
        private boolean stripPath;
        private String updateTime;
    }
}
