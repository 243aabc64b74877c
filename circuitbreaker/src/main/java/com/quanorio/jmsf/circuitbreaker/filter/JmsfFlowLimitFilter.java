/*
 * Servlet filter that applies flow limit rules to each request through Sentinel. Rules come from
 * the "flowRuleConfig" list in GlobalContext. For each rule that applies, an entry is acquired
 * through JmsfFlowLimitInterceptor.createFlowLimitEntry, the chain runs, and the entries are
 * exited. When an entry is blocked, CustomUrlBlockHandler writes the rejection and the chain is
 * not called. The static flowRules map here is separate from the interceptor's rule cache, and the
 * clear and remove methods touch only this map.
 */
package com.quanorio.jmsf.circuitbreaker.filter;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowRule;
import com.quanorio.jmsf.circuitbreaker.entity.FlowLimitRule;
import com.quanorio.jmsf.circuitbreaker.handler.CustomUrlBlockHandler;
import com.quanorio.jmsf.circuitbreaker.interceptor.JmsfFlowLimitInterceptor;
import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.core.util.HttpUtil;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.context.JmsfContextHolder;
import com.quanorio.jmsf.meshware.tag.TagEngine;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.web.filter.OncePerRequestFilter;

public class JmsfFlowLimitFilter extends OncePerRequestFilter {

    private static final Logger log = LoggerFactory.getLogger(JmsfFlowLimitFilter.class);

    private final Metadata metadata;
    private final CustomUrlBlockHandler customUrlBlockHandler;
    private static final List<FlowLimitRule> EMPTY = new ArrayList<>();
    /**
     * Static map of Sentinel rules by name; this class itself only clears it or removes from it.
     */
    private static final Map<String, FlowRule> flowRules = new ConcurrentHashMap<>();

    public JmsfFlowLimitFilter(Metadata metadata, CustomUrlBlockHandler customUrlBlockHandler) {
        this.metadata = metadata;
        this.customUrlBlockHandler = customUrlBlockHandler;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        List<Entry> entries = new ArrayList<>();
        try {
            // Paths that skipCheck accepts bypass every rule but still go down the chain with no
            // entries.
            if (!HttpUtil.skipCheck(request.getServletPath())) {
                // This local list shadows the static map of the same name. If nothing is stored,
                // EMPTY makes the loop run zero times.
                List<FlowLimitRule> flowRules = (List<FlowLimitRule>) GlobalContext.getOrDefault("flowRuleConfig", EMPTY);
                if (!CollectionUtils.isEmpty(flowRules)) {
                    for (FlowLimitRule flowRule : flowRules) {
                        // Stays true for limit type 1, so such a rule counts every request. Other
                        // types count only when TagEngine finds a hit in the upstream tag maps.
                        AtomicBoolean allMatch = new AtomicBoolean(true);
                        if (flowRule.getLimitType() != 1) {
                            if (!TagEngine.checkRuleHit(flowRule, JmsfContextHolder.get().getUpstreamSystemTagMap(), JmsfContextHolder.get().getUpstreamTagMap())) {
                                allMatch.set(false);
                            }
                        }
                        if (allMatch.get()) {
                            //单个资源限流
                            // The last acquired entry first, as Sentinel exits them.
                            entries.add(0, JmsfFlowLimitInterceptor.createFlowLimitEntry(flowRule));
                        }
                    }
                }
            }
            // The chain runs only after every matching entry was acquired. A BlockException from
            // any entry skips it entirely. Afterwards the entries are exited, so the thread's
            // Sentinel context is closed again.
            try {
                filterChain.doFilter(request, response);
            } finally {
                entries.forEach(Entry::exit);
            }
        } catch (BlockException blockException) {
            // When a later rule blocks, entries holds only those acquired before it. With rules A
            // and B, where A is acquired and B is blocked, the handler writes the response, A is
            // exited, and the chain never runs.
            try {
                customUrlBlockHandler.handle(request, response, blockException);
            } catch (Exception e) {
                // Handler failures are logged, not rethrown, so the entries are still exited in
                // the finally block.
                log.error("Handler block exception error!", e);
            } finally {
                for (Entry entry : entries) {
                    if (null != entry) {
                        entry.exit();
                    }
                }
            }
        }
    }

    /**
     * Clears only this class's map; the cache that createFlowLimitEntry uses is left as it is.
     */
    public static void clearFlowLimitRule() {
        flowRules.clear();
    }

    public static void removeFlowLimitRule(String ruleName) {
        flowRules.remove(ruleName);
    }
}
