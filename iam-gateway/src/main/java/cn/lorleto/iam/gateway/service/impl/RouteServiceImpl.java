/*
 * Keeps the gateway's route repository in step with a route set fetched over HTTP. The route set
 * is fetched with a basic-auth GET from the configured URI. reload turns each route into a
 * RouteDefinition and saves the routes that are new or newer than the last seen update time. It
 * deletes the routes that the response no longer contains and publishes a refresh event only if
 * something changed. storeIds and lastUpdateTime carry state between reloads, and reload is
 * synchronized to guard them. After injection, a background thread runs the first reload through
 * RetryUtils.
 */
package cn.lorleto.iam.gateway.service.impl;

import cn.lorleto.fx.common.lang.util.BooleanUtils;
import cn.lorleto.fx.common.lang.util.DateUtils;
import cn.lorleto.fx.common.lang.util.RetryUtils;
import cn.lorleto.fx.common.lang.util.StringUtils;
import cn.lorleto.iam.gateway.config.AuthorizationProperties;
import cn.lorleto.iam.gateway.config.DevelopProperties;
import cn.lorleto.iam.gateway.entity.Route;
import cn.lorleto.iam.gateway.service.RouteService;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.net.URI;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.gateway.event.RefreshRoutesEvent;
import org.springframework.cloud.gateway.filter.FilterDefinition;
import org.springframework.cloud.gateway.handler.predicate.PredicateDefinition;
import org.springframework.cloud.gateway.route.RouteDefinition;
import org.springframework.cloud.gateway.route.RouteDefinitionRepository;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.client.RestTemplate;

import reactor.core.publisher.Mono;

@Service
public class RouteServiceImpl implements RouteService, ApplicationContextAware, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(RouteServiceImpl.class);

    /**
     * Both timeouts are in milliseconds and feed restTemplate, so a slow connect or a slow read
     * makes exchange throw, and reload stops before it changes any state.
     */
    private final int REST_TEMPLATE_READ_TIMEOUT = 3000;
    private final int REST_TEMPLATE_CONNECTION_TIMEOUT = 3000;

    private final RouteDefinitionRepository repository;
    private final AuthorizationProperties authorizationProperties;
    private final DevelopProperties developProperties;
    private ApplicationContext applicationContext;

    /**
     * Starts at LocalDateTime.MIN, so on the first reload any real update time is after it. The
     * empty storeIds already makes every route count as new.
     */
    private LocalDateTime lastUpdateTime = LocalDateTime.MIN;
    /**
     * Holds the ids this service has saved to the repository. These are the only ids reload can
     * later delete.
     */
    private final Set<String> storeIds = new HashSet<>();
    private final RestTemplate restTemplate = new RestTemplateBuilder()
            .setConnectTimeout(Duration.ofMillis(REST_TEMPLATE_CONNECTION_TIMEOUT))
            .setReadTimeout(Duration.ofMillis(REST_TEMPLATE_READ_TIMEOUT)).build();

    @Value("${gateway.config.route-set-uri}")
    private String routeSetUri;

    public RouteServiceImpl(
            RouteDefinitionRepository repository,
            AuthorizationProperties authorizationProperties,
            DevelopProperties developProperties
    ) {
        this.repository = repository;
        this.authorizationProperties = authorizationProperties;
        this.developProperties = developProperties;

    }

    @Override
    public synchronized void reload() {
        log.info("reload");
        Assert.hasText(routeSetUri, "gateway.config.route-set-uri is required!");
        log.info("load route from {}", routeSetUri);
        AuthorizationProperties.Client client = authorizationProperties.getClient();
        Assert.notNull(client, "route client is null");

        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", client.getBasicAuthHeader());
        JSONObject response = restTemplate.exchange(routeSetUri, HttpMethod.GET,
                new HttpEntity<>(headers), JSONObject.class).getBody();
        Assert.isTrue(response != null && response.containsKey("data"),
                "load route error!");

        log.info("reload success, result {}", response);
        JSONArray data = response.getJSONArray("data");
        log.info("data size {}", data);
        // Starts as all stored ids, and each returned route removes its own, leaving the ids to
        // delete. Example: stored {a, b} and a response of [a, c] leave {b}, while c is saved
        // because it is not stored.
        Set<String> removeIds = new HashSet<>(storeIds);
        log.info("removeIds {}", removeIds);
        // Snapshot taken so that every route in this response is compared with the previous
        // reload's maximum, not with a value raised by an earlier item in the same loop.
        LocalDateTime prevUpdateTime = lastUpdateTime;
        log.info("prevUpdateTime {}", prevUpdateTime);

        // AtomicBoolean because the delete lambda below must also set it, and a lambda can only
        // use effectively final locals.
        AtomicBoolean isModified = new AtomicBoolean(false);
        for (Object item : data) {
            log.info("item {} {}", item, item.getClass().getSimpleName());

            // Each element is cast to a Map, so every entry of data must be a JSON object.
            Route route = TypeUtils.castToJavaBean((Map<String, Object>) item, Route.class,
                    ParserConfig.getGlobalInstance());
            log.info("route {}", route);
            removeIds.remove(route.getId());
            // Only routes strictly newer than the previous maximum, or not stored (e.g. deleted once
            // and back again), are saved; a stored route whose time equals it is not rewritten.
            if (route.getUpdateTime().isAfter(prevUpdateTime) || !storeIds.contains(route.getId())) {
                RouteDefinition definition = convert(route);
                // The returned Mono is subscribed here so that the save is started from this loop.
                repository.save(Mono.just(definition)).subscribe();

                storeIds.add(definition.getId());
                // Advances the marker to the later of its current value and this route's time, so
                // the next reload skips routes that have not changed since.
                lastUpdateTime = DateUtils.max(lastUpdateTime, route.getUpdateTime());
                log.info("save {} {}", definition.getId(), definition);
                isModified.set(true);
            }
        }
        removeIds.forEach(removeId -> {
            // Blank ids are skipped: they are neither deleted nor dropped from storeIds.
            if (StringUtils.isNotBlank(removeId)) {
                repository.delete(Mono.just(removeId)).subscribe();
                storeIds.remove(removeId);
                log.info("delete {}", removeId);
                isModified.set(true);
            }
        });
        // Unchanged reloads publish nothing, so the gateway does not rebuild its routes for no
        // reason.
        if (isModified.get()) {
            refreshRoutes();
        }
        log.info("store set {}, remove set {}, update time {}", storeIds, removeIds,
                lastUpdateTime);
    }

    public void setApplicationContext(@Nonnull ApplicationContext applicationContext) throws
            BeansException {
        this.applicationContext = applicationContext;
    }

    private RouteDefinition convert(Route route) {
        RouteDefinition definition = new RouteDefinition();
        definition.setId(route.getId());

        String uri = route.getUri();

        // A non-blank development URI keyed by the route id replaces the URI from the route set.
        String devUri = developProperties.getUri(route.getId());
        if (StringUtils.isNotBlank(devUri)) {
            uri = devUri;
            log.warn("\n\n{} dev uri {}\n", route.getId(), devUri);
        }

        // URI.create throws on a malformed URI, which ends reload with the routes before it
        // already saved and recorded.
        definition.setUri(URI.create(uri));

        List<PredicateDefinition> predicates = Arrays.stream(route.getPath())
                .map(path -> new PredicateDefinition("Path=" + path))
                .collect(Collectors.toList());
        definition.setPredicates(predicates);

        if (BooleanUtils.isTrue(route.getStripPath())) {
            definition.setFilters(List.of(new FilterDefinition("StripPrefix=1")));
        }
        return definition;
    }

    private void refreshRoutes() {
        log.info("refresh routes");
        // RefreshRoutesEvent makes Spring Cloud Gateway rebuild its routes from the definitions in
        // the repository.
        applicationContext.publishEvent(new RefreshRoutesEvent(this));
        log.info("refresh routes success");
    }

    /**
     * Spring calls setApplicationContext before this method, so refreshRoutes has a context by the
     * time the thread reloads. The reload runs on its own thread so that bean startup does not
     * wait for the route source.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        new Thread() {
            @Override
            public void run() {
                log.info("route init");
                // A failed reload throws from an assertion or from the HTTP call, and that
                // exception is what RetryUtils.retry receives, with the arguments 120 and 10000L.
                RetryUtils.retry(() -> {
                    reload();
                    return null;
                }, 120, 10000L);
                log.info("route success");
            }
        }.start();
    }
}
