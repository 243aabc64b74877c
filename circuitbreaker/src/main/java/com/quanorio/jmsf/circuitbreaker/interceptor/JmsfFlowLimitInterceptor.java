/*
 * Spring MVC interceptor that runs the same flow limit check as the filter, split over preHandle
 * and afterCompletion. Entries acquired in preHandle are stored as a request attribute and exited
 * in afterCompletion. createFlowLimitEntry is the static entry point shared with the filter. It
 * builds a Sentinel QPS rule per rule name in a static cache, reloads Sentinel's rule set when a
 * new name appears, and then calls SphU.entry, which throws BlockException once the limit is
 * exceeded.
 */
package com.quanorio.jmsf.circuitbreaker.interceptor;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRuleManager;
import com.quanorio.jmsf.circuitbreaker.entity.FlowLimitRule;
import com.quanorio.jmsf.circuitbreaker.handler.CustomUrlBlockHandler;
import com.quanorio.jmsf.core.util.HttpUtil;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.context.JmsfContextHolder;
import com.quanorio.jmsf.meshware.tag.TagEngine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.servlet.HandlerInterceptor;

public class JmsfFlowLimitInterceptor implements HandlerInterceptor {

    private static final Logger log = LoggerFactory.getLogger(JmsfFlowLimitInterceptor.class);

    private final CustomUrlBlockHandler customUrlBlockHandler;
    private static final List<FlowLimitRule> EMPTY = new ArrayList<>();
    /**
     * Keyed by rule name. The first rule seen for a name fixes its QPS, so a later count or time
     * window under the same name is ignored until clearFlowLimitRule empties the cache.
     */
    private static final Map<String, FlowRule> flowRules = new ConcurrentHashMap<>();
    /**
     * Key under which preHandle stores the entry list and afterCompletion reads it back.
     */
    private static final String ENTRIES_ATTRIBUTE = JmsfFlowLimitInterceptor.class.getName() + ".entries";

    public JmsfFlowLimitInterceptor(CustomUrlBlockHandler customUrlBlockHandler) {
        this.customUrlBlockHandler = customUrlBlockHandler;
    }

    /**
     * 预处理：按命中的限流规则统计访问，被限流时输出拦截响应并中止请求，否则继续向下执行
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        List<Entry> entries = new ArrayList<>();
        try {
            // Skipped paths still store an empty list and return true.
            if (!HttpUtil.skipCheck(request.getServletPath())) {
                List<FlowLimitRule> flowRules = (List<FlowLimitRule>) GlobalContext.getOrDefault("flowRuleConfig", EMPTY);
                if (!CollectionUtils.isEmpty(flowRules)) {
                    for (FlowLimitRule flowRule : flowRules) {
                        // A rule with limit type 1 counts every request; other types count only
                        // when the upstream tags hit the rule.
                        if (flowRule.getLimitType() == 1 || TagEngine.checkRuleHit(flowRule, JmsfContextHolder.get().getUpstreamSystemTagMap(), JmsfContextHolder.get().getUpstreamTagMap())) {
                            // The last acquired entry first, as Sentinel exits them.
                            entries.add(0, createFlowLimitEntry(flowRule));
                        }
                    }
                }
            }
        } catch (BlockException blockException) {
            // On a block, entries acquired before it are exited here and false is returned without
            // setting the attribute. Spring runs afterCompletion only for interceptors whose
            // preHandle returned true, so nothing is exited twice.
            try {
                customUrlBlockHandler.handle(request, response, blockException);
            } catch (Exception e) {
                log.error("Handler block exception error!", e);
            } finally {
                for (Entry entry : entries) {
                    if (null != entry) {
                        entry.exit();
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            // Any other failure is logged and the request proceeds; entries acquired before it are
            // still stored and exited later.
            log.error("Request interceptor handle error!", ex);
        }
        // Exited in afterCompletion, so the thread's Sentinel context is closed again.
        request.setAttribute(ENTRIES_ATTRIBUTE, entries);
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        // Null when preHandle never stored a list.
        List<Entry> entries = (List<Entry>) request.getAttribute(ENTRIES_ATTRIBUTE);
        if (entries != null) {
            // List order is the reverse of acquisition, because preHandle inserts at index 0.
            entries.forEach(Entry::exit);
        }
    }

    public static Entry createFlowLimitEntry(FlowLimitRule flowLimitRule) throws BlockException {
        // Set only inside the mapping function, so only the call that inserted a new name triggers
        // the reload.
        AtomicBoolean needReload = new AtomicBoolean(false);
        flowRules.computeIfAbsent(flowLimitRule.getRuleName(), s -> {
            FlowRule flowRule = new FlowRule(flowLimitRule.getRuleName());
            // Computed in double, so a count of 5 over a window of 2 gives 2.5 QPS rather than 2;
            // a count of 100 over 10 gives 10.0.
            flowRule.setCount((double) flowLimitRule.getCount() / flowLimitRule.getTimeWindow());
            flowRule.setGrade(RuleConstant.FLOW_GRADE_QPS);
            flowRule.setClusterMode(false);
            needReload.set(true);
            return flowRule;
        });
        if (needReload.get()) {
            if (log.isInfoEnabled()) {
                log.info("[FlowLimit]Load new flow limit rule! rule count size={}", flowRules.size());
            }
            // loadRules replaces Sentinel's whole flow rule set, so every cached rule is passed,
            // not only the new one; under the lock, so a later load never carries an older snapshot.
            synchronized (JmsfFlowLimitInterceptor.class) {
                FlowRuleManager.loadRules(new ArrayList<>(flowRules.values()));
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("统计一次限流访问！ruleName={}, count={}, timeWindow={}", flowLimitRule.getRuleName(), flowLimitRule.getCount(), flowLimitRule.getTimeWindow());
        }
        // The resource name equals the rule name, so the loaded FlowRule governs this entry. Each
        // call counts one inbound pass.
        return SphU.entry(flowLimitRule.getRuleName(), 1, EntryType.IN);
    }

    /**
     * Emptying the cache does not unload rules from Sentinel; each name is rebuilt and loadRules
     * runs again on its next use.
     */
    public static void clearFlowLimitRule() {
        flowRules.clear();
    }
}
