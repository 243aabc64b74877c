/*
 * Unit-level checks of the circuit-breaker module without a running server: the degrade rule a
 * SentinelCircuitBreaker registers per instance, the flow-limit filter and interceptor blocking
 * with 429 and leaving no Sentinel context on the thread, the status and code
 * CustomUrlBlockHandler writes per BlockException type, and how InstanceCircuitBreakerService
 * opens instances under its ejection cap. The rule, context and instance helpers build shared
 * inputs. Flow rules are handed over through the static GlobalContext entry flowRuleConfig and
 * degrade rules live in Sentinel's static DegradeRuleManager, so tests clear them before
 * finishing.
 */
package com.quanorio.jmsf.circuitbreaker;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import com.alibaba.csp.sentinel.context.ContextUtil;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.authority.AuthorityException;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeException;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.system.SystemBlockException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quanorio.jmsf.circuitbreaker.entity.CircuitBreakerRule;
import com.quanorio.jmsf.circuitbreaker.entity.FlowLimitRule;
import com.quanorio.jmsf.circuitbreaker.filter.JmsfFlowLimitFilter;
import com.quanorio.jmsf.circuitbreaker.entity.ServiceInstanceWrapper;
import com.quanorio.jmsf.circuitbreaker.handler.CustomUrlBlockHandler;
import com.quanorio.jmsf.circuitbreaker.interceptor.JmsfFlowLimitInterceptor;
import com.quanorio.jmsf.circuitbreaker.service.InstanceCircuitBreakerService;
import com.quanorio.jmsf.core.entity.CommonResponse.Code;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.context.JmsfContext;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class CircuitBreakerRulesTest {

    @Test
    void sentinelBreakerBuildsAnExceptionRatioDegradeRulePerInstance() {
        // rule() gives timeWindow 10, errorThreshold 50, leastRequestCount 2 and halfOpen 2; the
        // assertions below show them become a 10_000 ms stat interval, a 0.5 ratio, a minimum of 2
        // requests and a 2 s open window.
        SentinelCircuitBreaker breaker = new SentinelCircuitBreaker(rule(), new ArrayList<>());
        JmsfContext context = context("i-9", null, null);
        assertThat(breaker.tryPass(context)).isTrue();
        breaker.onSuccess(context);

        // The Sentinel resource name is "degrade-resource-" followed by the instance id taken from
        // the context.
        assertThat(DegradeRuleManager.getRulesOfResource("degrade-resource-i-9")).singleElement().satisfies(r -> {
            DegradeRule rule = (DegradeRule) r;
            assertThat(rule.getGrade()).isEqualTo(RuleConstant.DEGRADE_GRADE_EXCEPTION_RATIO);
            assertThat(rule.getCount()).isEqualTo(0.5);
            assertThat(rule.getTimeWindow()).isEqualTo(2);
            assertThat(rule.getMinRequestAmount()).isEqualTo(2);
            assertThat(rule.getStatIntervalMs()).isEqualTo(10_000);
        });
        // cleanRules removes the registered rule, so the resource has no degrade config left.
        breaker.cleanRules();
        assertThat(DegradeRuleManager.hasConfig("degrade-resource-i-9")).isFalse();
    }

    @Test
    void flowLimitFilterExitsItsEntriesAfterThePassedOrBlockedRequest() throws Exception {
        JmsfFlowLimitFilter filter = new JmsfFlowLimitFilter(null, new CustomUrlBlockHandler());
        // The two rules with count 100 let the request in before the third, with count 0, blocks
        // it; the null context afterwards shows the entries already taken were exited.
        GlobalContext.put("flowRuleConfig", List.of(flowRule("x-1", 100), flowRule("x-2", 100), flowRule("x-3", 0)));
        MockHttpServletResponse blocked = new MockHttpServletResponse();
        filter.doFilter(new MockHttpServletRequest("GET", "/a"), blocked, new MockFilterChain());
        assertThat(blocked.getStatus()).isEqualTo(429);
        assertThat(ContextUtil.getContext()).isNull();

        // Without the count-0 rule the request passes all rules and reaches the chain.
        GlobalContext.put("flowRuleConfig", List.of(flowRule("x-1", 100), flowRule("x-2", 100)));
        MockHttpServletResponse passed = new MockHttpServletResponse();
        filter.doFilter(new MockHttpServletRequest("GET", "/a"), passed, new MockFilterChain());
        assertThat(passed.getStatus()).isEqualTo(200);
        assertThat(ContextUtil.getContext()).isNull();
        // Cleared so the static rule list does not leak into other tests.
        GlobalContext.put("flowRuleConfig", null);
    }

    @Test
    void flowLimitInterceptorExitsItsEntriesAfterThePassedOrBlockedRequest() throws Exception {
        JmsfFlowLimitInterceptor interceptor = new JmsfFlowLimitInterceptor(new CustomUrlBlockHandler());
        List<FlowLimitRule> rules = List.of(flowRule("y-1", 100), flowRule("y-2", 100), flowRule("y-3", 0));
        rules.forEach(rule -> rule.setLimitType(0)); // tag rules without conditions: every request hits
        GlobalContext.put("flowRuleConfig", rules);
        MockHttpServletResponse blocked = new MockHttpServletResponse();
        // When blocked, preHandle returns false after writing the 429 answer itself.
        assertThat(interceptor.preHandle(new MockHttpServletRequest("GET", "/a"), blocked, null)).isFalse();
        assertThat(blocked.getStatus()).isEqualTo(429);
        assertThat(ContextUtil.getContext()).isNull();

        GlobalContext.put("flowRuleConfig", rules.subList(0, 2));
        MockHttpServletRequest passed = new MockHttpServletRequest("GET", "/a");
        assertThat(interceptor.preHandle(passed, new MockHttpServletResponse(), null)).isTrue();
        // For a passed request the entries stay open after preHandle; afterCompletion is what
        // exits them, and only then is the context gone.
        interceptor.afterCompletion(passed, new MockHttpServletResponse(), null, null);
        assertThat(ContextUtil.getContext()).isNull();
        GlobalContext.put("flowRuleConfig", null);
    }

    /**
     * limitType 1 counts every request; count requests are allowed per 1-second window.
     */
    private static FlowLimitRule flowRule(String name, int count) {
        FlowLimitRule rule = new FlowLimitRule();
        rule.setRuleName(name);
        rule.setLimitType(1);
        rule.setCount(count);
        rule.setTimeWindow(1);
        return rule;
    }

    @Test
    void blockHandlerAnswersStatusAndCodePerBlockType() throws Exception {
        // Flow limiting gets 429; degrade, system and authority blocks get 500, each with its own
        // code.
        assertBlock(new FlowException("app"), 429, Code.FLOW_LIMIT);
        assertBlock(new DegradeException("app"), 500, Code.DEGRADE);
        assertBlock(new SystemBlockException("res", "load"), 500, Code.SYSTEM_BLOCK);
        assertBlock(new AuthorityException("app"), 500, Code.AUTHORITY_BLOCK);
        // An anonymous BlockException subclass hits none of the known types: the preset 202 stays,
        // the code is ERROR and the exception's own message is passed through.
        JsonNode other = assertBlock(new BlockException("app", "own message") {}, 202, Code.ERROR);
        assertThat(other.get("message").asText()).isEqualTo("own message");
    }

    @Test
    void instanceBreakerOpensAFailingInstanceAndCapsTheEjections() {
        List<ServiceInstance> instances = List.of(instance("i-1"), instance("i-2"), instance("i-3"), instance("i-4"));
        // Four instances of prov-x share the rule of a 50 % error ratio over at least 2 requests
        // and a 50 % ejection cap.
        InstanceCircuitBreakerService service = new InstanceCircuitBreakerService("prov-x", rule(),
                new ArrayList<>(), instances);
        // two failures of two requests (50 % allowed): Sentinel opens i-1 and tells the service
        for (int i = 0; i < 2; i++) {
            JmsfContext failed = context("i-1", instances.get(0), new IllegalStateException("boom"));
            assertThat(service.tryPass(failed)).isTrue();
            service.handleFailedRequest(failed);
        }
        // Once Sentinel has opened i-1, a request to it is refused.
        assertThat(service.tryPass(context("i-1", instances.get(0), null))).isFalse();
        Map<String, ServiceInstanceWrapper> open = service.getOpenInstanceMap("prov-x", null);
        assertThat(open).containsOnlyKeys("i-1");
        assertThat(open.get("i-1").getServiceInstance()).isSameAs(instances.get(0));
        // The half-open time is now plus halfOpen 2 s, so about 2000 ms ahead, with 500 ms allowed
        // for timing.
        assertThat(open.get("i-1").getHalfOpenTimestamp()).isCloseTo(System.currentTimeMillis() + 2000, within(500L));

        // maxBreakThreshold 50 of 4 instances: a second may open, a third may not
        service.moveToOpen("i-2");
        service.moveToOpen("i-3");
        assertThat(open).containsOnlyKeys("i-1", "i-2");
        // At 2 of 4 instances open the cap is reached and switchState reports false.
        assertThat(service.switchState()).isFalse();
        // at the cap the breaker is no longer asked
        assertThat(service.tryPass(context("i-1", instances.get(0), null))).isTrue();

        // Removing both open instances drops below the cap again, so switchState turns true.
        service.removeOpenInstance("i-1");
        service.removeOpenInstance("i-2");
        assertThat(open).isEmpty();
        assertThat(service.switchState()).isTrue();
    }

    @Test
    void aRefusedEjectionLeavesTheRatioAndTheBreakerAsked() {
        // With three instances one open is 33 %, and a second would be 67 %.
        List<ServiceInstance> instances = List.of(instance("j-1"), instance("j-2"), instance("j-3"));
        InstanceCircuitBreakerService service = new InstanceCircuitBreakerService("prov-y", rule(),
                new ArrayList<>(), instances);
        for (int i = 0; i < 2; i++) {
            JmsfContext failed = context("j-1", instances.get(0), new IllegalStateException("boom"));
            assertThat(service.tryPass(failed)).isTrue();
            service.handleFailedRequest(failed);
        }
        // j-1 is open (1 of 3); j-2 would make 2 of 3, past 50 %: refused
        service.moveToOpen("j-2");
        // The refused j-2 is not added; only j-1 stays open.
        assertThat(service.getOpenInstanceMap("prov-y", null)).containsOnlyKeys("j-1");
        // below the cap the breaker is still asked, and it keeps j-1 open
        assertThat(service.tryPass(context("j-1", instances.get(0), null))).isFalse();
    }

    /**
     * Status is preset to 202 so the check also shows whether the handler changed it; the returned
     * JSON body lets callers check more fields.
     */
    static JsonNode assertBlock(BlockException e, int status, Code code) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        response.setStatus(202);
        new CustomUrlBlockHandler().handle(new MockHttpServletRequest(), response, e);
        assertThat(response.getStatus()).isEqualTo(status);
        JsonNode body = new ObjectMapper().readTree(response.getContentAsString(StandardCharsets.UTF_8));
        assertThat(body.get("code").asInt()).isEqualTo(code.getValue());
        return body;
    }

    /**
     * providerService is prov-x for both service tests; the second test builds its service as
     * prov-y but keeps this rule.
     */
    static CircuitBreakerRule rule() {
        CircuitBreakerRule rule = new CircuitBreakerRule();
        rule.setProviderService("prov-x");
        rule.setEnabled(true);
        rule.setTimeWindow(10);
        rule.setLeastRequestCount(2);
        rule.setErrorThreshold(50);
        rule.setHalfOpen(2);
        rule.setMaxBreakThreshold(50);
        return rule;
    }

    /**
     * The context carries the instance id, the chosen ServiceInstance and the failure; a null
     * exception stands for a successful call.
     */
    static JmsfContext context(String instanceId, ServiceInstance instance, Exception exception) {
        JmsfContext context = new JmsfContext();
        context.put("instanceId", instanceId);
        context.put("currentServerInstance", instance);
        context.put("exception", exception);
        return context;
    }

    static ServiceInstance instance(String id) {
        // All instances share host and port and differ only in their id.
        return new DefaultServiceInstance(id, "prov-x", "127.0.0.1", 8080, false);
    }
}
