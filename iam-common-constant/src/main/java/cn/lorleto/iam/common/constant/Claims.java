/*
 * String constants for JWT claim keys, role and department name prefixes and a request header
 * name, with no logic or state.
 */
package cn.lorleto.iam.common.constant;

/**
 * @description: JWT claim key 常量
 */
public interface Claims {

    String USER_ID = "user_id";

    String NAME = "name";

    String USERNAME = "user_name";

    String SCOPE = "scope";

    String CLIENT_ID = "client_id";

    String DEPARTMENTS = "departments";

    String ROLES = "roles";

    String AUTHORITIES = "authorities";

    String AUTHORIZATIONS = "authorizations";

    String BIZ_CLIENT = "bizClient";

    String HOST = "host";
    /**
     * exp and aud are the standard JWT expiry and audience claim names.
     */
    String EXP = "exp";
    String AUD = "aud";

    String DEPARTMENT_PREFIX =  "DEPARTMENT_";

    String ROLE_PREFIX =  "ROLE_";

    String HEADER_X_AUTHORIZATION = "X-Authorization";
}
