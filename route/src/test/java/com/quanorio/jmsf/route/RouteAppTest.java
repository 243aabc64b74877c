package com.quanorio.jmsf.route;

import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.ConsulClient;
import com.quanorio.jmsf.circuitbreaker.CircuitBreakerServiceManager;
import com.quanorio.jmsf.circuitbreaker.CircuitBreakerState;
import com.quanorio.jmsf.circuitbreaker.CircuitBreakerStateChangeEvent;
import com.quanorio.jmsf.circuitbreaker.SentinelCircuitBreakerStateListener;
import com.quanorio.jmsf.core.route.RouteConfigProperties;
import com.quanorio.jmsf.core.route.RouteRuleManager;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.context.JmsfContextHolder;
import com.quanorio.jmsf.meshware.route.entity.RouteRuleGroup;
import com.quanorio.jmsf.route.loadbalancer.LeastRequestLoadbalancer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.context.ServletWebServerApplicationContext;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultRequest;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClientsProperties;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.cloud.loadbalancer.support.ServiceInstanceListSuppliers;
import org.springframework.cloud.openfeign.FeignClientProperties;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

import stubs.consul.ConsulStandIn;

/**
 * One caller app on all parts, two providers of "prov", rules put into the Consul stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RouteAppTest {

    /**
     * KV prefix for the caller's own config, matching the mesh group, namespace and application
     * name set at startup; tests append "loadbalance", "route/r1" and "circuitBreaker/c1".
     */
    private static final String KEYS = "jmesh/meshgroup/g1/namespace/ns1/service/caller/";
    /**
     * Copy-on-write lists, because app listeners add from their own threads while the test thread
     * reads.
     */
    private static final List<CircuitBreakerStateChangeEvent> EVENTS = new CopyOnWriteArrayList<>();
    private static final List<Object> CONFIG_AT_LOAD_BALANCE_CHANGE = new CopyOnWriteArrayList<>();
    private static ConsulStandIn consulStandIn;
    private static ConsulClient consul;
    private static Provider p1;
    private static Provider p2;
    private static ServletWebServerApplicationContext app;
    private static final TestRestTemplate http = new TestRestTemplate();

    @BeforeAll
    static void start() throws Exception {
        consulStandIn = ConsulStandIn.start(0);
        consul = new ConsulClient("127.0.0.1", consulStandIn.getPort());
        p1 = new Provider("p1");
        p2 = new Provider("p2");
        // Prefix for the indexed simple-discovery entries; index 0 is p1 and index 1 is p2, each
        // with its own version metadata.
        String inst = "spring.cloud.discovery.client.simple.instances.prov[";
        // The three jmsf.route.* properties at the end are the inputs that the first test expects
        // to find copied into the Spring Cloud LoadBalancer settings.
        app = (ServletWebServerApplicationContext) new SpringApplicationBuilder(CallerApp.class).properties(
                "spring.application.name=caller", "server.port=0",
                "JMESH_REGISTRY_HOST=127.0.0.1", "JMESH_REGISTRY_PORT=" + consulStandIn.getPort(),
                "JMESH_NAMESPACE=ns1", "JMESH_MESH_GROUP=g1", "jmsf.metadata.version=v7",
                "spring.cloud.consul.host=127.0.0.1", "spring.cloud.consul.port=" + consulStandIn.getPort(),
                "spring.cloud.consul.config.import-check.enabled=false",
                inst + "0].uri=http://127.0.0.1:" + p1.port(), inst + "0].instance-id=p1", inst + "0].metadata.version=v1",
                inst + "1].uri=http://127.0.0.1:" + p2.port(), inst + "1].instance-id=p2", inst + "1].metadata.version=v2",
                "jmsf.route.retryable-status-codes=503", "jmsf.route.hint-header-name=X-Hint",
                "jmsf.route.instance-id-cookie-name=sc").run();
    }

    @AfterAll
    static void stop() {
        app.close();
        p1.server.stop(0);
        p2.server.stop(0);
        consulStandIn.stop();
    }

    @Test
    @Order(1)
    void loadBalancerAndFeignDefaultsAreSetAtStart() {
        LoadBalancerClientsProperties properties = app.getBean(LoadBalancerClientsProperties.class);
        // 503 was set only through jmsf.route.retryable-status-codes, so it appearing here shows
        // the copy happened at startup.
        assertThat(properties.getRetry().getRetryableStatusCodes()).contains(503);
        assertThat(properties.getHintHeaderName()).isEqualTo("X-Hint");
        assertThat(properties.getStickySession().getInstanceIdCookieName()).isEqualTo("sc");
        // No startup property sets Feign refresh, so it being true is a default the app applies
        // itself.
        assertThat(app.getEnvironment().getProperty("feign.client.refresh-enabled", Boolean.class)).isTrue();
    }

    @Test
    @Order(2)
    void providerSeesCallersIdentityAndLifecycleUsesTheRequestContext() {
        // With no user header, either provider may answer, so the one reached is worked out from
        // the body.
        String answer = call(null).getBody();
        // The body is "<provider name> <instance id>", e.g. "p1 p1".
        Provider reached = answer.startsWith("p1") ? p1 : p2;
        assertThat(reached.headers.getFirst("jmsf-service-name")).isEqualTo("caller");
        assertThat(reached.headers.getFirst("jmsf-namespace")).isEqualTo("ns1");
        assertThat(reached.headers.getFirst("jmsf-app")).isEqualTo("caller");
        assertThat(reached.headers.getFirst("jmsf-service-group")).isEqualTo("default");
        assertThat(reached.headers.getFirst("jmsf-service-version")).isEqualTo("v7");
        // the instance id the lifecycle put into the servlet thread's context
        assertThat(answer).isIn("p1 p1", "p2 p2");
    }

    @Test
    @Order(3)
    void loadBalanceValueSwitchesStrategyAndPushesRetryAndTimeout() {
        // One KV write carries the strategy, 1 retry and a 3000 ms timeout; the checks below wait
        // for each to reach its own settings object.
        consul.setKVValue(KEYS + "loadbalance", "{\"loadBalance\":\"ROUND_ROBIN\",\"retry\":1,\"timeoutInMilliseconds\":3000}");
        // The recorder bean fills this list while the environment change for the loadbalance key
        // is handled.
        await(() -> !CONFIG_AT_LOAD_BALANCE_CHANGE.isEmpty());
        // what a load balancer rebuilt while the change is handled reads
        assertThat(CONFIG_AT_LOAD_BALANCE_CHANGE.get(0)).isInstanceOfSatisfying(RouteConfigProperties.class,
                config -> assertThat(config.getLoadBalance()).isEqualTo("ROUND_ROBIN"));
        // The read timeout is awaited rather than read once, as the push reaches Feign
        // asynchronously.
        FeignClientProperties feign = app.getBean(FeignClientProperties.class);
        // the Feign timeout is the reset listener's last setting that is read here
        await(() -> feign.getConfig().containsKey(feign.getDefaultConfig())
                && Integer.valueOf(3000).equals(feign.getConfig().get(feign.getDefaultConfig()).getReadTimeout()));
        LoadBalancerClientsProperties properties = app.getBean(LoadBalancerClientsProperties.class);
        // "retry":1 from the pushed value becomes the number of retries on the next instance.
        assertThat(properties.getRetry().getMaxRetriesOnNextServiceInstance()).isEqualTo(1);
        List<String> answers = new ArrayList<>();
        // With two providers, round robin must alternate, e.g. p1 p2 p1 p2; any failure records
        // "error", which breaks the pattern.
        for (int i = 0; i < 8; i++) {
            answers.add(who(null));
        }
        for (int i = 1; i < 8; i++) {
            assertThat(answers.get(i)).as("round robin %s", answers).isNotEqualTo(answers.get(i - 1));
        }
    }

    @Test
    @Order(4)
    void routeRuleSendsTaggedCallsToMatchingInstancesWithFallback() {
        // Template whose two %s slots take the fallback flag and the expected version for user
        // alice.
        String rule = "{\"providerService\":\"prov\",\"fallback\":%s,\"routeRules\":[{\"enabled\":true,\"order\":1,"
                + "\"conditions\":[{\"tagType\":\"custom\",\"key\":\"user\",\"operator\":\"=\",\"value\":\"alice\"}],"
                + "\"expectations\":[{\"key\":\"version\",\"value\":\"%s\",\"weight\":100}]}]}";
        // Alice is sent to version v2, which is only p2; calls without the user header match no
        // condition and reach both providers.
        consul.setKVValue(KEYS + "route/r1", String.format(rule, true, "v2"));
        awaitRule(g -> g != null && "v2".equals(g.getRouteRules().get(0).getExpectations().get(0).getValue()));
        assertThat(whoAll("alice")).containsExactly("p2");
        assertThat(whoAll(null)).containsExactlyInAnyOrder("p1", "p2");

        // No provider has v3, and fallback is on, so alice is served by all instances.
        consul.setKVValue(KEYS + "route/r1", String.format(rule, true, "v3"));
        awaitRule(g -> g != null && g.isFallback() && "v3".equals(g.getRouteRules().get(0).getExpectations().get(0).getValue()));
        assertThat(whoAll("alice")).containsExactlyInAnyOrder("p1", "p2");

        // With fallback off, the test expects a 500 even for a call without the user header, so
        // under this group a call that finds no instance fails.
        consul.setKVValue(KEYS + "route/r1", String.format(rule, false, "v3"));
        awaitRule(g -> g != null && !g.isFallback());
        assertThat(call("alice").getStatusCodeValue()).isEqualTo(500);
        assertThat(call(null).getStatusCodeValue()).isEqualTo(500);

        // Deleting the key removes the group, and RouteRuleManager.get returns null for prov.
        consul.deleteKVValue(KEYS + "route/r1");
        awaitRule(g -> g == null);
        assertThat(whoAll("alice")).containsExactlyInAnyOrder("p1", "p2");
    }

    @Test
    @Order(5)
    void failingInstanceIsEjectedAndOfferedAgainAfterHalfOpen() {
        // p2 now answers 500 so its failures can trip the instance-level breaker.
        p2.fail = true;
        // The rule isolates single instances of prov; its thresholds are passed through as
        // written.
        consul.setKVValue(KEYS + "circuitBreaker/c1", "{\"providerService\":\"prov\",\"enabled\":true,\"isolationType\":\"INSTANCE\","
                + "\"timeWindow\":10,\"leastRequestCount\":2,\"errorThreshold\":50,\"halfOpen\":3,\"maxBreakThreshold\":50}");
        // Waits until the breaker manager holds exactly one rule before sending traffic.
        await(() -> CircuitBreakerServiceManager.ruleSize() == 1);
        // Every poll makes a call, so p2 keeps receiving failing requests until the listener
        // records it going OPEN.
        await(() -> call(null) != null && EVENTS.stream()
                .anyMatch(e -> e.getTo() == CircuitBreakerState.OPEN && "p2".equals(e.getResourceName())));
        // With p2's breaker open, all six calls reach p1.
        assertThat(whoAll(null)).containsExactly("p1");
        p2.fail = false;
        // Polls until a call reaches p2 and succeeds, which needs the breaker to let traffic
        // through again, within await's 15-second limit.
        await(() -> "p2".equals(who(null)));
    }

    @Test
    void deprecatedLeastRequestBalancerAlternatesOverItsOwnCounts() {
        ServiceInstance a = new DefaultServiceInstance("lr-a", "lr", "lr-a-host", 80, false);
        ServiceInstance b = new DefaultServiceInstance("lr-b", "lr", "lr-b-host", 80, false);
        // This balancer counts its own choices and nothing completes here, so it alternates lr-a,
        // lr-b, lr-a, lr-b.
        LeastRequestLoadbalancer lb = new LeastRequestLoadbalancer(ServiceInstanceListSuppliers.toProvider("lr", a, b), "lr");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            ids.add(lb.choose(new DefaultRequest<>()).block().getServer().getInstanceId());
        }
        assertThat(ids).containsExactly("lr-a", "lr-b", "lr-a", "lr-b");
    }

    /**
     * The optional "user" header is what the route rules' custom condition on key "user" matches
     * in the caller.
     */
    private static ResponseEntity<String> call(String user) {
        HttpHeaders headers = new HttpHeaders();
        if (user != null) {
            headers.set("user", user);
        }
        return http.exchange("http://127.0.0.1:" + app.getWebServer().getPort() + "/call", HttpMethod.GET,
                new HttpEntity<>(headers), String.class);
    }

    private static String who(String user) {
        ResponseEntity<String> response = call(user);
        // Keeps the provider name, the body's first word; any non-2xx status becomes "error", so
        // failures show up in the sets.
        return response.getStatusCode().is2xxSuccessful() ? response.getBody().split(" ")[0] : "error";
    }

    /**
     * Six calls, returning the distinct providers reached.
     */
    private static Set<String> whoAll(String user) {
        Set<String> answers = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            answers.add(who(user));
        }
        return answers;
    }

    private static void awaitRule(Predicate<RouteRuleGroup> condition) {
        // Reads the rule group RouteRuleManager currently holds for prov, null when none.
        await(() -> condition.test(RouteRuleManager.get("prov")));
    }

    /**
     * Re-evaluates the condition every 100 ms and fails the test after 15 seconds. Conditions with
     * side effects, such as making a call, run once per poll.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertThat(System.currentTimeMillis()).as("condition not met in time").isLessThan(end);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A loopback HTTP server on a free port that answers /hello with its name. It switches to
     * status 500 when fail is set and keeps the last request's headers. Both fields are volatile
     * because handler threads and the test thread share them.
     */
    static final class Provider {
        final HttpServer server;
        volatile boolean fail;
        volatile Headers headers;

        Provider(String name) throws Exception {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/hello", exchange -> {
                // Only the most recent request's headers are kept, so the header checks read the
                // call just made.
                headers = exchange.getRequestHeaders();
                byte[] body = name.getBytes();
                // A failing provider still sends its name as the body, just with status 500.
                exchange.sendResponseHeaders(fail ? 500 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
        }

        int port() {
            return server.getAddress().getPort();
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class CallerApp {

        @Bean
        @LoadBalanced
        RestTemplate restTemplate() {
            return new RestTemplate();
        }

        @Bean
        SentinelCircuitBreakerStateListener routeTestListener() {
            // Records every circuit breaker state change the app reports into EVENTS.
            return new SentinelCircuitBreakerStateListener() {
                @Override
                public String getName() {
                    return "route-app-test";
                }

                @Override
                public void onStateChange(CircuitBreakerStateChangeEvent event) {
                    EVENTS.add(event);
                }
            };
        }

        @Bean
        ApplicationListener<EnvironmentChangeEvent> loadBalanceChangeRecorder() {
            return event -> {
                // Captures GlobalContext's "loadBalanceConfig" while the change event for the
                // loadbalance key is handled; the test expects the new value to be visible then.
                if (event.getKeys().contains(KEYS + "loadbalance")) {
                    CONFIG_AT_LOAD_BALANCE_CHANGE.add(GlobalContext.get("loadBalanceConfig"));
                }
            };
        }

        @GetMapping("/call")
        String call() {
            // The configuration class is proxied by Spring, so restTemplate() returns the
            // @LoadBalanced bean rather than a new RestTemplate. The instance id is read from this
            // servlet thread's context after the call.
            return restTemplate().getForObject("http://prov/hello", String.class) + " "
                    + JmsfContextHolder.get().getString("instanceId");
        }
    }
}
