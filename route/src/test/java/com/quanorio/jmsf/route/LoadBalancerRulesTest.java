/*
 * Unit tests for the least-connections, pass-through and consistent-hash balancers, for
 * LBType.detect, and for route rules. Each route-rule case pushes a JSON rule group through
 * RouteRuleChangeEventHandler as a config change. It then reads back which of three instances
 * JmsfCompositeRouteRule lets through. Rules live in static RouteRuleManager state and tags in the
 * thread's JmsfContext, so both are reset after every test.
 */
package com.quanorio.jmsf.route;

import static org.assertj.core.api.Assertions.assertThat;

import com.quanorio.jmsf.core.enums.LBType;
import com.quanorio.jmsf.core.metrics.MetricsMonitor;
import com.quanorio.jmsf.core.route.RouteRuleManager;
import com.quanorio.jmsf.meshware.context.JmsfContextHolder;
import com.quanorio.jmsf.meshware.common.event.UpdateEvent;
import com.quanorio.jmsf.meshware.config.event.ConfigChangeEvent;
import com.quanorio.jmsf.route.event.RouteRuleChangeEventHandler;
import com.quanorio.jmsf.route.loadbalancer.ConsistentHashLoadbalancer;
import com.quanorio.jmsf.route.loadbalancer.LeastConnLoadbalancer;
import com.quanorio.jmsf.route.loadbalancer.PassThroughLoadbalancer;
import com.quanorio.jmsf.route.rule.JmsfCompositeRouteRule;

import java.net.URI;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.CompletionContext;
import org.springframework.cloud.client.loadbalancer.DefaultRequest;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.LoadBalancerUriTools;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.RequestData;
import org.springframework.cloud.client.loadbalancer.RequestDataContext;
import org.springframework.cloud.loadbalancer.core.ReactorServiceInstanceLoadBalancer;
import org.springframework.cloud.loadbalancer.support.ServiceInstanceListSuppliers;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;

class LoadBalancerRulesTest {

    /**
     * A's version is upper case "V2" so the rule tests can show that expectation "v2" still
     * matches it.
     */
    private static final ServiceInstance A = instance("a", "V2");
    private static final ServiceInstance B = instance("b", "v1");
    private static final ServiceInstance C = instance("c", "v3");

    @AfterEach
    void clean() {
        // Clearing the static rules and the thread's context keeps one test's rules or tags from
        // steering the next.
        RouteRuleManager.update(List.of());
        JmsfContextHolder.remove();
    }

    @Test
    void leastConnChoosesTheInstanceWithFewestInFlight() {
        MetricsMonitor monitor = new MetricsMonitor();
        LeastConnLoadbalancer lb = new LeastConnLoadbalancer(ServiceInstanceListSuppliers.toProvider("svc", A, B), "svc", monitor);
        Request<Object> request = new DefaultRequest<>();
        // A now has one request in flight and B none, so B is chosen.
        monitor.onStartRequest(request, new DefaultResponse(A));
        assertThat(chosen(lb, request)).isEqualTo("b");
        // B reaches 2 against A's 1, so A is chosen.
        monitor.onStartRequest(request, new DefaultResponse(B));
        monitor.onStartRequest(request, new DefaultResponse(B));
        assertThat(chosen(lb, request)).isEqualTo("a");
        // A failed completion lowers the count just as a success does: B drops back to 0 against
        // A's 1, so B is chosen again.
        monitor.onComplete(new CompletionContext<>(CompletionContext.Status.SUCCESS, request, new DefaultResponse(B)));
        monitor.onComplete(new CompletionContext<>(CompletionContext.Status.FAILED, request, new DefaultResponse(B)));
        assertThat(chosen(lb, request)).isEqualTo("b");
        // A supplier with no instances yields an EmptyResponse, whose hasServer() is false.
        LeastConnLoadbalancer none = new LeastConnLoadbalancer(ServiceInstanceListSuppliers.toProvider("svc"), "svc", monitor);
        assertThat(none.choose(request).block().hasServer()).isFalse();
    }

    @Test
    void passThroughLeavesHostToTheServiceIdAndPortToTheScheme() {
        ServiceInstance chosen = new PassThroughLoadbalancer(ServiceInstanceListSuppliers.toProvider("svc", A), "svc")
                .choose(new DefaultRequest<>()).block().getServer();
        // The pass-through instance has port -1, so reconstructURI fills in the scheme default, 80
        // for http, and keeps the service id as host.
        assertThat(LoadBalancerUriTools.reconstructURI(chosen, URI.create("http://svc/hello?x=1")))
                .hasToString("http://svc:80/hello?x=1");
    }

    @Test
    void consistentHashSendsTheSameUrlToTheSameInstance() {
        ConsistentHashLoadbalancer lb = new ConsistentHashLoadbalancer(ServiceInstanceListSuppliers.toProvider("svc", A, B, C), "svc");
        Set<String> chosen = new HashSet<>();
        // Each of 30 URLs is chosen twice and must give the same id both times; the set of ids
        // must then contain all three instances, showing the ring spreads keys.
        for (int i = 0; i < 30; i++) {
            String first = chosen(lb, urlRequest("http://svc/item/" + i));
            assertThat(chosen(lb, urlRequest("http://svc/item/" + i))).isEqualTo(first);
            chosen.add(first);
        }
        assertThat(chosen).containsExactlyInAnyOrder("a", "b", "c");
    }

    @Test
    void lbTypeDetectIgnoresCaseAndFallsBackToRandom() {
        // Names match regardless of case; null, empty and unknown names all become RANDOM.
        assertThat(LBType.detect("round_robin")).isEqualTo(LBType.ROUND_ROBIN);
        assertThat(LBType.detect("Consistent_Hash")).isEqualTo(LBType.CONSISTENT_HASH);
        assertThat(LBType.detect(null)).isEqualTo(LBType.RANDOM);
        assertThat(LBType.detect("")).isEqualTo(LBType.RANDOM);
        assertThat(LBType.detect("fastest")).isEqualTo(LBType.RANDOM);
    }

    @Test
    void routeRulesRunByOrderAndFirstHitRuleWithInstancesWins() {
        // The custom tag "user" set in this thread's context is what each rule's condition on key
        // "user" is checked against.
        JmsfContextHolder.get().getTagMap().put("user", "alice");
        // order 1 is listed last; "v2" meets metadata "V2"; the rule for bob is not hit, order 0 is disabled
        assertThat(route(rule(2, "alice", "v1:100") + "," + rule(0, "bob", "v3:100") + ","
                + rule(0, "alice", "v1:100").replace("true", "false") + "," + rule(1, "alice", "v2:100")))
                .containsExactly("a");
        // the first hit rule finds no instance, so the next one is used
        assertThat(route(rule(1, "alice", "v9:100") + "," + rule(2, "alice", "v1:100"))).containsExactly("b");
    }

    @Test
    void routeExpectationWithWeightZeroIsNeverChosen() {
        JmsfContextHolder.get().getTagMap().put("user", "alice");
        for (int i = 0; i < 20; i++) {
            // Run 20 times because the choice between expectations is weighted: a weight of 0 must
            // never pick v1 (B), leaving only C.
            assertThat(route(rule(1, "alice", "v1:0", "v3:100"))).containsExactly("c");
        }
    }

    /**
     * Sends one config key "r" holding a rule group for provider "svc" with fallback off. It then
     * filters A, B and C through the composite rule and returns the ids of the first emitted list.
     */
    private static List<String> route(String rules) {
        RouteRuleChangeEventHandler handler = new RouteRuleChangeEventHandler();
        handler.handle(new ConfigChangeEvent<>(null, handler, UpdateEvent.UpdateType.UPDATE, 1,
                Map.of("r", "{\"providerService\":\"svc\",\"fallback\":false,\"routeRules\":[" + rules + "]}")));
        return new JmsfCompositeRouteRule(ServiceInstanceListSuppliers.from("svc", A, B, C), null)
                .get(new DefaultRequest<>()).blockFirst().stream().map(ServiceInstance::getInstanceId).collect(Collectors.toList());
    }

    /**
     * Each expectation is written "value:weight", so "v1:100" becomes version v1 with weight 100.
     * Every rule is enabled, which the caller can flip by replacing "true" in the returned text.
     */
    private static String rule(int order, String user, String... expectations) {
        String expected = List.of(expectations).stream().map(e -> e.split(":"))
                .map(e -> "{\"key\":\"version\",\"value\":\"" + e[0] + "\",\"weight\":" + e[1] + "}")
                .collect(Collectors.joining(","));
        return "{\"enabled\":true,\"order\":" + order + ",\"conditions\":[{\"tagType\":\"custom\",\"key\":\"user\","
                + "\"operator\":\"=\",\"value\":\"" + user + "\"}],\"expectations\":[" + expected + "]}";
    }

    private static String chosen(ReactorServiceInstanceLoadBalancer lb, Request<?> request) {
        return lb.choose(request).block().getServer().getInstanceId();
    }

    /**
     * Wraps the URL in a RequestDataContext, the context ConsistentHashLoadbalancer reads its key
     * from.
     */
    private static Request<RequestDataContext> urlRequest(String url) {
        return new DefaultRequest<>(new RequestDataContext(new RequestData(HttpMethod.GET, URI.create(url),
                new HttpHeaders(), new LinkedMultiValueMap<>(), Map.of())));
    }

    private static ServiceInstance instance(String id, String version) {
        // Builds an instance of service "svc" on port 8080, with id, host "host-<id>", and the
        // given version metadata.
        return new DefaultServiceInstance(id, "svc", "host-" + id, 8080, false, Map.of("version", version));
    }
}
