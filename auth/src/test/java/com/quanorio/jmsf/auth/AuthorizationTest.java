/*
 * Starts a Spring Boot web app against a ConsulStandIn, writes authorization rules under the
 * service's auth/ key prefix, and checks over real HTTP which requests are answered with 403. The
 * cond and rule helpers build the rule JSON; call sends one request and awaitStatus polls until a
 * change written to Consul shows in the responses. A second test drives TagEngine.checkRuleHit
 * directly with rules built by hit and c, covering the system and custom tag maps and several
 * operators. GlobalContext is static shared state, so the healthCheckPath entry set here is
 * cleared in finally.
 */
package com.quanorio.jmsf.auth;

import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.ConsulClient;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.tag.TagEngine;
import com.quanorio.jmsf.meshware.tag.TagRule;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import stubs.consul.ConsulStandIn;

class AuthorizationTest {

    /**
     * The prefix uses the same mesh group, namespace and service name (g1, ns1, auth-svc) that the
     * app below is started with.
     */
    static final String AUTH = "jmesh/meshgroup/g1/namespace/ns1/service/auth-svc/auth/";

    @Test
    void rulesFromConsulDenyBlackHitsAndWhiteMissesUntilDeleted() throws Exception {
        ConsulStandIn consul = ConsulStandIn.start(0);
        ConsulClient kv = new ConsulClient("127.0.0.1", consul.getPort());
        // server.port=0 lets the embedded server pick a free port, which is read back from the web
        // server once the app is up; the registry host and port point the app at the
        // ConsulStandIn.
        try (ConfigurableApplicationContext ctx = new SpringApplicationBuilder(App.class).properties("server.port=0",
                "spring.application.name=auth-svc", "JMESH_REGISTRY_HOST=127.0.0.1",
                "JMESH_REGISTRY_PORT=" + consul.getPort(), "JMESH_NAMESPACE=ns1", "JMESH_MESH_GROUP=g1").run()) {
            int port = ((WebServerApplicationContext) ctx).getWebServer().getPort();
            // ignored rules that would deny everybody if they counted
            kv.setKVValue(AUTH + "off", "{\"enabled\":false,\"ruleType\":1,\"conditions\":[" + cond("x", "never") + "]}");
            kv.setKVValue(AUTH + "none", "{\"enabled\":true,\"ruleType\":0}");
            // The blacklist (ruleType 0) matches the custom tag user=bad; the whitelist (ruleType
            // 1) matches the system tag jmsf-service-name=friend.
            kv.setKVValue(AUTH + "black", rule(0, cond("user", "bad")));
            kv.setKVValue(AUTH + "white", rule(1, "{\"tagType\":\"system\",\"key\":\"jmsf-service-name\",\"operator\":\"=\",\"value\":\"friend\"}"));
            // A bare request carries no jmsf-service-name, so it misses the whitelist; the wait
            // ends once the written rules are in force.
            awaitStatus(port, "/hello", 403);

            assertThat(call(port, "/hello", "jmsf-service-name", "friend").body()).isEqualTo("hello");
            // The header is sent as "User" and still matches the custom key user, since HTTP
            // header names are case-insensitive; the 403 shows that a blacklist hit denies even a
            // whitelisted caller.
            HttpResponse<String> denied = call(port, "/hello", "jmsf-service-name", "friend", "User", "bad");
            assertThat(denied.statusCode()).isEqualTo(403);
            assertThat(denied.body()).isEqualTo("Access is denied!");
            // With /health set as the health-check path that path passes without headers, while
            // /hello is still denied.
            GlobalContext.put("healthCheckPath", "/health");
            assertThat(call(port, "/health").statusCode()).isEqualTo(200);
            assertThat(call(port, "/hello").statusCode()).isEqualTo(403);

            // an unparsable value is skipped: the rest of the update is applied
            kv.setKVValue(AUTH + "black", "not json");
            kv.setKVValue(AUTH + "black2", rule(0, cond("user", "worse")));
            // The wait is on the new black2 rule because the rule set changes as a whole once the
            // update is applied.
            awaitStatus(port, "/hello", 403, "jmsf-service-name", "friend", "user", "worse");
            // user=bad now passes: its rule's value was replaced by text that cannot be parsed.
            assertThat(call(port, "/hello", "jmsf-service-name", "friend", "user", "bad").statusCode()).isEqualTo(200);

            // Deleting the whole prefix leaves no rules, so every request passes, including
            // user=bad.
            kv.deleteKVValues(AUTH);
            awaitStatus(port, "/hello", 200);
            assertThat(call(port, "/hello", "user", "bad").statusCode()).isEqualTo(200);
        } finally {
            // Reset so later tests in the same JVM do not inherit the health-check path.
            GlobalContext.put("healthCheckPath", null);
            consul.stop();
        }
    }

    @Test
    void tagEngineHoldsWhenEveryConditionHoldsOnItsMap() {
        Map<String, String> system = Map.of("jmsf-app", "a1");
        Map<String, String> custom = Map.of("user", "u1");
        assertThat(hit(system, custom, c("system", "jmsf-app", "=", "a1"))).isTrue();
        // A system key looked up in the custom map finds nothing there, so the condition misses.
        assertThat(hit(system, custom, c("custom", "jmsf-app", "=", "a1"))).isFalse();
        assertThat(hit(system, custom, c("custom", "user", "=", "u1"), c("system", "jmsf-app", "!=", "a2"))).isTrue();
        assertThat(hit(system, custom, c("custom", "user", "=", "u1"), c("system", "jmsf-app", "!=", "a1"))).isFalse();
        // A missing key makes "=" miss but "!=" hold, since an absent value differs from u1.
        assertThat(hit(system, custom, c("custom", "missing", "=", "u1"))).isFalse();
        assertThat(hit(system, custom, c("custom", "missing", "!=", "u1"))).isTrue();
        // ">" gives no hit here even though u1 sorts after u0.
        assertThat(hit(system, custom, c("custom", "user", ">", "u0"))).isFalse();
    }

    /**
     * Builds a rule with only conditions set; every condition must hold for a hit.
     */
    static boolean hit(Map<String, String> system, Map<String, String> custom, TagRule.Condition... conditions) {
        TagRule rule = new TagRule();
        rule.setConditions(List.of(conditions));
        return TagEngine.checkRuleHit(rule, system, custom);
    }

    static TagRule.Condition c(String tagType, String key, String operator, String value) {
        TagRule.Condition condition = new TagRule.Condition();
        condition.setTagType(tagType);
        condition.setKey(key);
        condition.setOperator(operator);
        condition.setValue(value);
        return condition;
    }

    /**
     * Key and value are spliced in unescaped, so they must not contain quotes or backslashes.
     */
    static String cond(String key, String value) {
        return "{\"tagType\":\"custom\",\"key\":\"" + key + "\",\"operator\":\"=\",\"value\":\"" + value + "\"}";
    }

    /**
     * Makes an enabled rule with one condition; in this test ruleType 0 acts as a blacklist and 1
     * as a whitelist.
     */
    static String rule(int type, String condition) {
        return "{\"enabled\":true,\"ruleType\":" + type + ",\"conditions\":[" + condition + "]}";
    }

    /**
     * Polls up to 150 times at 100 ms (about 15 s), then asserts once more so a timeout fails
     * showing the last status seen.
     */
    static void awaitStatus(int port, String path, int status, String... headers) throws Exception {
        for (int i = 0; i < 150 && call(port, path, headers).statusCode() != status; i++) {
            Thread.sleep(100);
        }
        assertThat(call(port, path, headers).statusCode()).isEqualTo(status);
    }

    /**
     * Headers are passed as alternating name and value pairs; an empty array is not handed to
     * headers(), which rejects a zero-length argument list.
     */
    static HttpResponse<String> call(int port, String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @RestController
    static class App {

        @GetMapping({"/hello", "/health"})
        String hello() {
            return "hello";
        }
    }
}
