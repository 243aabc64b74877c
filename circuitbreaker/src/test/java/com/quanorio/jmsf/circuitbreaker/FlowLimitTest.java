/*
 * Runs Spring Boot apps against one ConsulStandIn shared by all tests, started once before them
 * and stopped after. Each test writes rate-limit or circuit-breaker rules under its own service's
 * key prefix (fl, fi, cb, so the shared store never mixes them), waits with await until the rules
 * show in GlobalContext's flowRuleConfig or in CircuitBreakerServiceManager, then checks the
 * effect. Flow limits are checked with burst, five requests against /hello read back as a status
 * list. start, key and flowRule build the app, the key path and the rule JSON.
 */
package com.quanorio.jmsf.circuitbreaker;

import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.ConsulClient;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quanorio.jmsf.circuitbreaker.entity.FlowLimitRule;
import com.quanorio.jmsf.circuitbreaker.filter.JmsfFlowLimitFilter;
import com.quanorio.jmsf.circuitbreaker.handler.CustomUrlBlockHandler;
import com.quanorio.jmsf.circuitbreaker.interceptor.JmsfFlowLimitInterceptor;
import com.quanorio.jmsf.circuitbreaker.service.CircuitBreakerService;
import com.quanorio.jmsf.core.entity.CommonResponse;
import com.quanorio.jmsf.meshware.context.GlobalContext;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import stubs.consul.ConsulStandIn;

class FlowLimitTest {

    static ConsulStandIn consul;
    static ConsulClient kv;

    @BeforeAll
    static void startConsul() {
        consul = ConsulStandIn.start(0);
        kv = new ConsulClient("127.0.0.1", consul.getPort());
    }

    @AfterAll
    static void stopConsul() {
        consul.stop();
    }

    @Test
    void filterAnswers429PastTheRateOfEveryRequestOrOfTaggedRequests() throws Exception {
        try (ConfigurableApplicationContext ctx = start(App.class, "fl")) {
            // a folder key and an unparsable value are skipped, the rule beside them applies
            kv.setKVValue(key("fl", "rateLimit/"), "");
            kv.setKVValue(key("fl", "rateLimit/bad"), "not json");
            kv.setKVValue(key("fl", "rateLimit/r1"), flowRule("r1", 1, ""));
            // ruleName is non-null only when exactly one rule is loaded, so this also waits for
            // the skipped entries to add nothing.
            await(() -> "r1".equals(ruleName()));
            List<HttpResponse<String>> calls = burst(ctx);
            // With 2 requests per 1 s window, calls one and two pass and the other three get 429,
            // as long as all five land in the same window.
            assertThat(calls).extracting(HttpResponse::statusCode).containsExactly(200, 200, 429, 429, 429);
            assertThat(new ObjectMapper().readTree(calls.get(4).body()).get("code").asInt())
                    .isEqualTo(CommonResponse.Code.FLOW_LIMIT.getValue());

            // Same key, new rule r2 of limitType 0, so only requests whose custom tag user is bad
            // are counted.
            kv.setKVValue(key("fl", "rateLimit/r1"), flowRule("r2", 0,
                    "{\"tagType\":\"custom\",\"key\":\"user\",\"operator\":\"=\",\"value\":\"bad\"}"));
            await(() -> "r2".equals(ruleName()));
            // Requests without the user header miss the rule and are never limited.
            assertThat(burst(ctx)).extracting(HttpResponse::statusCode).containsOnly(200);
            assertThat(burst(ctx, "user", "bad")).extracting(HttpResponse::statusCode)
                    .containsExactly(200, 200, 429, 429, 429);
        }
    }

    @Test
    void withTheFilterOffAnInterceptorTheAppRegistersLimitsEveryRequest() throws Exception {
        // jmsf.circuit-breaker.enabled=false leaves no flow-limit filter bean, so any limiting
        // seen here comes from the interceptor InterceptorApp registers.
        try (ConfigurableApplicationContext ctx = start(InterceptorApp.class, "fi", "jmsf.circuit-breaker.enabled=false")) {
            assertThat(ctx.getBeansOfType(JmsfFlowLimitFilter.class)).isEmpty();
            kv.setKVValue(key("fi", "rateLimit/r3"), flowRule("r3", 1, ""));
            await(() -> "r3".equals(ruleName()));
            assertThat(burst(ctx)).extracting(HttpResponse::statusCode).containsExactly(200, 200, 429, 429, 429);
        }
    }

    @Test
    void circuitBreakerRulesFollowTheConsulDirectory() throws Exception {
        try (ConfigurableApplicationContext ctx = start(App.class, "cb")) {
            // An instance-isolation rule for provider prov.
            kv.setKVValue(key("cb", "circuitBreaker/k1"), "{\"providerService\":\"prov\",\"enabled\":true,"
                    + "\"isolationType\":\"INSTANCE\",\"timeWindow\":10,\"leastRequestCount\":2,\"errorThreshold\":50,"
                    + "\"halfOpen\":2,\"maxBreakThreshold\":50}");
            await(() -> CircuitBreakerServiceManager.ruleSize() == 1);
            // an unparsable value is skipped: the other rule stays and the services are rebuilt
            CircuitBreakerService before = CircuitBreakerServiceManager.get("prov", null);
            kv.setKVValue(key("cb", "circuitBreaker/k0"), "not json");
            // The unparsable k0 value still triggers a rebuild, which gives a new service object
            // for prov.
            await(() -> CircuitBreakerServiceManager.get("prov", null) != before);
            assertThat(CircuitBreakerServiceManager.ruleSize()).isEqualTo(1);
            kv.deleteKVValue(key("cb", "circuitBreaker/k1"));
            // Deleting k1 leaves no rules.
            await(() -> CircuitBreakerServiceManager.ruleSize() == 0);
        }
    }

    /**
     * The shared properties come first and the test's own extra ones are added after them.
     */
    static ConfigurableApplicationContext start(Class<?> app, String service, String... more) {
        return new SpringApplicationBuilder(app).properties("server.port=0", "spring.application.name=" + service,
                "JMESH_REGISTRY_HOST=127.0.0.1", "JMESH_REGISTRY_PORT=" + consul.getPort(), "JMESH_NAMESPACE=ns1",
                "JMESH_MESH_GROUP=g1").properties(more).run();
    }

    static String key(String service, String rest) {
        return "jmesh/meshgroup/g1/namespace/ns1/service/" + service + "/" + rest;
    }

    /**
     * count 2 per 1 s window; an empty condition string gives an empty conditions array.
     */
    static String flowRule(String name, int limitType, String condition) {
        return "{\"enabled\":true,\"ruleName\":\"" + name + "\",\"limitType\":" + limitType
                + ",\"count\":2,\"timeWindow\":1,\"conditions\":[" + condition + "]}";
    }

    @SuppressWarnings("unchecked")
    static String ruleName() {
        List<FlowLimitRule> rules = (List<FlowLimitRule>) GlobalContext.getOrDefault("flowRuleConfig", List.of());
        return rules.size() == 1 ? rules.get(0).getRuleName() : null;
    }

    /**
     * Polls up to 150 times at 100 ms (about 15 s), then asserts once more so a timeout fails the
     * test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    /** Five calls at once: a rule of 2 per second lets the first two through. */
    static List<HttpResponse<String>> burst(ConfigurableApplicationContext ctx, String... headers) throws Exception {
        // The calls go out one after another on one client, each waiting for its response.
        int port = ((WebServerApplicationContext) ctx).getWebServer().getPort();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/hello"));
        if (headers.length > 0) {
            request.headers(headers);
        }
        HttpClient client = HttpClient.newHttpClient();
        List<HttpResponse<String>> responses = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            responses.add(client.send(request.build(), HttpResponse.BodyHandlers.ofString()));
        }
        return responses;
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {

        @GetMapping("/hello")
        String hello() {
            return "hello";
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class InterceptorApp implements WebMvcConfigurer {

        @GetMapping("/hello")
        String hello() {
            return "hello";
        }

        @Override
        public void addInterceptors(InterceptorRegistry registry) {
            registry.addInterceptor(new JmsfFlowLimitInterceptor(new CustomUrlBlockHandler()));
        }
    }
}
