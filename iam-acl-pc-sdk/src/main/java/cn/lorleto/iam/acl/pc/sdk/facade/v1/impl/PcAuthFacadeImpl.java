/*
 * Wraps a remote account service over HTTP: login posts credentials and maps a JSON status to
 * exceptions, while lookups send GET requests under the configured base URL. Most replies are
 * newline-separated key=value text that decodeList turns into users, and decode keeps the first.
 * findByUsername instead scrapes an HTML page with a regular expression, and getByUsername filters
 * what it finds. isAdmin reads a per-scope cache of admin ids, which refreshAdminIds rebuilds for
 * all known scopes under a lock.
 */
package cn.lorleto.iam.acl.pc.sdk.facade.v1.impl;

import cn.lorleto.fx.common.exception.business.BusinessException;
import cn.lorleto.fx.common.lang.util.CollectionUtils;
import cn.lorleto.fx.common.lang.util.StringUtils;
import cn.lorleto.fx.web.component.HttpTemplate;
import cn.lorleto.iam.acl.pc.sdk.autoconfigure.AuthProperties;
import cn.lorleto.iam.acl.pc.sdk.entity.PcUser;
import cn.lorleto.iam.acl.pc.sdk.exception.PcAuthServerException;
import cn.lorleto.iam.acl.pc.sdk.exception.PcIllegalPrincipalException;
import cn.lorleto.iam.acl.pc.sdk.exception.PcUserAuthException;
import cn.lorleto.iam.acl.pc.sdk.exception.PcUserExpireException;
import cn.lorleto.iam.acl.pc.sdk.exception.PcUserLockedException;
import cn.lorleto.iam.acl.pc.sdk.facade.v1.PcAuthFacade;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class PcAuthFacadeImpl implements PcAuthFacade {
    private static final Logger log = LoggerFactory.getLogger(PcAuthFacadeImpl.class);

    /**
     * Cache lifetime in milliseconds: 300000 ms is five minutes.
     */
    private static final Long EXPIRE_TIME=300000L;
    /**
     * This id and the next make isAdmin return true without touching the cache.
     */
    private static final Long ADMIN_ID = 2L;
    private static final Long DARIN_ID = 68658L;

    /**
     * Maps a scope to its admin ids; a concurrent map because isAdmin reads it outside the refresh
     * lock.
     */
    private final Map<String ,Set<Long>> hmAdminIds = new ConcurrentHashMap<>();
    /**
     * One deadline shared by every scope, so all scopes refresh together; zero forces the next
     * call to refresh.
     */
    private final AtomicLong expireAt = new AtomicLong(0L);

    private final AuthProperties authProperties;
    private final HttpTemplate   httpTemplate;


    @Override
    public String login(final String username, final String password) throws PcAuthServerException {
        // Checked before the try, so a missing setting throws NullPointerException unwrapped.
        Objects.requireNonNull(authProperties.getBaseUrl());
        Objects.requireNonNull(authProperties.getAuthUrl());

        String body = null;
        try {
            final Map<String, String> params = new HashMap<>(2);
            params.put("username", username);
            params.put("password", password);
            final String authUrl = authProperties.getAuthUrl() + "?resp-fmt=json";
            log.info("auth url {}", authUrl);
            body = httpTemplate.post(authUrl, params);
            // An empty reply fails here with IllegalArgumentException, which the catch wraps as
            // PcAuthServerException.
            Assert.hasText(body, "auth service response is empty!");
            final JSONObject json = JSONObject.parseObject(body);

            final Integer status = json.getInteger("status");
            // A missing status is null and unboxing it throws, which is also wrapped; status 0
            // returns the message field, and unlisted codes become PcUserAuthException with the
            // server's message.
            switch (status) {
                case -4:
                    throw new PcUserLockedException();
                case -3:
                case -2:
                    throw new PcUserExpireException();
                case -1:
                    throw new PcIllegalPrincipalException();
                case 0:
                    return json.getString("message");
                default:
                    throw new PcUserAuthException(json.getString("message"));
            }
        } catch (Exception e) {
            if (body != null) {
                log.error("error,response body {}", body);
            }
            // Every Pc exception extends BusinessException and passes through unchanged; anything
            // else is wrapped, keeping its message.
            if (e instanceof BusinessException) {
                throw e;
            } else {
                throw new PcAuthServerException(e.getMessage());
            }
        }
    }

    @Override
    public PcUser getAuthResult(final String st) {
        // A null ticket is sent as an empty value; the reply decodes to its first user or null.
        return decode(httpGet(authProperties.getBaseUrl() + "/security-server/authResult.do?st=" + trimAndEncode(st)));
    }


    @Override
    public boolean isAdmin(final Long userId,final String scope) {
        if(ADMIN_ID.equals(userId) || DARIN_ID.equals(userId)){
            return true;
        }

        // Refreshing first guarantees a new scope has an entry before the lookup.
        refreshAdminIds(scope);
        return hmAdminIds.get(scope).contains(userId);
    }

    private synchronized void refreshAdminIds(final String scope) {

        // A new scope refreshes regardless of the deadline, and that refresh reloads every known
        // scope.
        if (!hmAdminIds.containsKey(scope)) {
            hmAdminIds.put(scope, new HashSet<>());
        } else {
            long curTime = System.currentTimeMillis();
            if (expireAt.get() > curTime) {
                return;
            }
        }
        // Expiry is set before fetching; concurrent callers wait for this refresh, then skip it
        // instead of repeating it.
        expireAt.set(System.currentTimeMillis() + EXPIRE_TIME);
        log.info("refreshAdminIds {}", Thread.currentThread().getName());
        // One getAdmins request per known scope; a failure propagates, leaves the old sets in
        // place and clears the expiry, so the next call fetches again.
        try {
            hmAdminIds.keySet().forEach(key->{
                log.info("{} refreshAdminIds", key);
                final List<PcUser> pcUsers = decodeList(
                        httpGet(authProperties.getBaseUrl() + "/security-server/getAdmins.do?app=" + trimAndEncode(key)));
                log.info("{} refreshAdminIds {}", key, pcUsers);
                // Replacing the whole set drops ids the server no longer lists.
                final Set<Long> adminIds = pcUsers.stream().map(PcUser::getUserId).collect(Collectors.toSet());
                hmAdminIds.put(key, adminIds);
            });
        } catch (RuntimeException e) {
            expireAt.set(0L);
            throw e;
        }


    }

    /**
     * Group 1 is the numeric id, 2 the account, 3 the name, and 6 the last two dash-separated
     * parts together. For selectAdmin('12','bob','Bob') with label bob - Bob - Sales - East, the
     * department is Sales - East.
     */
    private final Pattern SEARCH_HTML_PATTERN = Pattern.compile(
            "<a href=\"javascript:selectAdmin\\('(\\d+)','(\\w+)','(.*?)'\\)\">(\\w+) - (.*?) - ((.*?) - (.*?))</a>");

    @Override
    public List<PcUser> findByUsername(String username) {
        String html = httpGet(authProperties.getBaseUrl() + "/security-server/sel-user.jsp?account2=" + trimAndEncode(
                username));
        List<PcUser> users = new ArrayList<>();
        Matcher matcher = SEARCH_HTML_PATTERN.matcher(html);
        PcUser user = null;
        // Each match becomes one user with partTime and safe unset; a page with no match yields an
        // empty list.
        while (matcher.find()) {
            user = new PcUser();
            user.setUserId(Long.parseLong(matcher.group(1)));
            user.setUsername(matcher.group(2));
            user.setName(matcher.group(3));
            user.setDepartment(matcher.group(6));
            users.add(user);
        }
        return users;
    }

    @Override
    public PcUser getByUserId(long userId) {
        // The id is appended unencoded; the first decoded user is returned, or null.
        return decode(httpGet(authProperties.getBaseUrl() + "/security-server/getUsers.do?ids=" + userId));
    }


    @Override
    public PcUser getByUsername(String username) {
        final List<PcUser> users = findByUsername(username);
        if (CollectionUtils.isEmpty(users)) {
            return null;
        }
        for (PcUser user : users) {
            // Exact, case-sensitive match on the argument as passed, while the query was trimmed,
            // so surrounding spaces leave no match.
            if (user.getUsername().equals(username)) {
                return user;
            }
        }
        return null;

    }

    private String httpGet(String uri) {
        return httpTemplate.get(uri);
    }

    private PcUser decode(String text) {
        log.info("decode {}", text);
        // A null reply gives null; an empty list also gives null, and extra users are ignored.
        if (text == null) {
            return null;
        }

        List<PcUser> result = decodeList(text);
        PcUser user = result.isEmpty() ? null : result.get(0);
        log.info("decode success {}", user);
        return user;
    }

    private List<PcUser> decodeList(String text) {
        List<PcUser> result = new ArrayList<>();

        if (StringUtils.isBlank(text)) {
            return result;
        }

        StringTokenizer st = new StringTokenizer(text, "\n", false);
        PcUser user = null;
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            // A line starting with user opens a new record that the following key=value lines
            // fill. For example, user, id=5, account=abc gives one user with id 5 and username
            // abc.
            if (token.startsWith("user")) {
                user = new PcUser();
                result.add(user);
                continue;
            }
            // A field line before any user line fails with IllegalArgumentException.
            Assert.notNull(user, "user is null");
            // The value is everything after the first '=' and is not trimmed; a line without '='
            // throws when the key is cut.
            String value = token.substring(token.indexOf('=') + 1);
            // Keys are trimmed and lowercased, so isSafe matches issafe.
            final String key = token.substring(0, token.indexOf('=')).trim().toLowerCase();
            switch (key) {
                case "id":
                    user.setUserId(Long.parseLong(value));
                    break;
                case "account":
                    user.setUsername(value);
                    break;
                case "name":
                    user.setName(value);
                    break;
                case "department":
                    user.setDepartment(value);
                    break;
                case "parttime":
                    // Yields true only for "true" in any case.
                    user.setPartTime(Boolean.valueOf(value));
                    break;
                case "issafe":
                    user.setSafe(Boolean.valueOf(value));
                    break;
                // Unknown keys are logged and skipped without failing the parse.
                default:
                    log.error("message not decode {} {}", key, value);
            }
        }
        return result;
    }

    /**
     * Null becomes an empty value; other input is trimmed and form-encoded as UTF-8, so a b
     * becomes a+b.
     */
    private static String trimAndEncode(final String uriVal) {
        if (uriVal == null) {
            return "";
        }
        return URLEncoder.encode(uriVal.trim(), StandardCharsets.UTF_8);
    }

    public PcAuthFacadeImpl(final AuthProperties authProperties, final HttpTemplate httpTemplate) {
        this.authProperties = authProperties;
        this.httpTemplate = httpTemplate;
    }
}
