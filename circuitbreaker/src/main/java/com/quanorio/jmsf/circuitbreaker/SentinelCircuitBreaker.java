/*
 * Implements the breaker on top of Sentinel's exception-ratio degrade rules, with one rule per
 * instance id. tryPass creates the instance's rule on first use, reloads every known rule into
 * Sentinel when a new one appears, and opens a Sentinel entry. onFail records the request's
 * exception and exits the current entry, while onSuccess only exits it. After a successful tryPass
 * the entry stays on the thread's Sentinel context until one of those calls exits it. Rules live
 * in a static map shared by all breakers, and each breaker tracks the names it created so that
 * cleanRules removes only those.
 */
package com.quanorio.jmsf.circuitbreaker;

import com.alibaba.csp.sentinel.Entry;
import com.alibaba.csp.sentinel.EntryType;
import com.alibaba.csp.sentinel.SphU;
import com.alibaba.csp.sentinel.Tracer;
import com.alibaba.csp.sentinel.context.Context;
import com.alibaba.csp.sentinel.context.ContextUtil;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.RuleConstant;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRule;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeRuleManager;
import com.alibaba.csp.sentinel.slots.block.degrade.circuitbreaker.CircuitBreakerStateChangeObserver;
import com.alibaba.csp.sentinel.slots.block.degrade.circuitbreaker.EventObserverRegistry;
import com.quanorio.jmsf.circuitbreaker.entity.CircuitBreakerRule;
import com.quanorio.jmsf.meshware.context.JmsfContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SentinelCircuitBreaker implements CircuitBreaker {
    private static final Logger log = LoggerFactory.getLogger(SentinelCircuitBreaker.class);

    private CircuitBreakerRule circuitBreakerRule;
    private final List<CircuitBreakerStateListener> listeners;

    /**
     * Degrade resource names this breaker created; cleanRules removes exactly these from the
     * shared map and from Sentinel.
     */
    private final Set<String> resourceNames = new CopyOnWriteArraySet<>();

    /**
     * Keyed by degrade resource name across all breakers; an entry is reused until cleanRules
     * removes it, so changed rule values only take effect after cleaning.
     */
    private static Map<String, DegradeRule> ALL_DEGRADE_RULES = new ConcurrentHashMap<>();

    /**
     * Example: instance id i-1 maps to degrade-resource-i-1; SentinelCircuitBreakerStateListener
     * strips the same prefix to get the id back.
     */
    public static Function<String, String> DEGRADE_KEY_FUNCTION = (instanceId) -> "degrade-resource-" + instanceId;

    public SentinelCircuitBreaker(CircuitBreakerRule circuitBreakerRule, List<CircuitBreakerStateListener> listeners) {
        this.circuitBreakerRule = circuitBreakerRule;
        this.listeners = listeners;
        // Listeners that are also Sentinel observers are registered globally at construction.
        listeners.forEach(this::registerListener);
    }

    /**
     * 是否可通过
     *
     * @param context 上下文
     * @return
     */
    @Override
    public boolean tryPass(JmsfContext context) {
        try {
            // An open breaker throws BlockException here, which is caught and turned into false;
            // on success the entry is left open for onSuccess or onFail to exit.
            createCircuitBreakerEntry(context.getObject("instanceId").toString());
            return true;
        } catch (Exception e) {
            // Only errors other than a breaker rejection are passed to Tracer; a rejection is
            // reported only as false.
            if (!BlockException.isBlockException(e)) {
                if (log.isDebugEnabled()) {
                    log.debug("[CircuitBreaker]Catch one fail！ruleName={}, rule={}", context.getObject("instanceId").toString(), circuitBreakerRule);
                }
                Tracer.trace(e);
            }
            log.error("Try pass error!", e);
            return false;
        }

    }

    /**
     * 创建具体资源名称的Entry，这边是实例id
     *
     * @param resource 实例id
     * @return 结果
     * @throws BlockException 异常
     */
    private Entry createCircuitBreakerEntry(String resource) throws BlockException {
        String degradeRuleName = DEGRADE_KEY_FUNCTION.apply(resource);
        // Set only inside the mapping function, which runs only when the rule is absent, so an
        // existing rule never triggers a reload.
        AtomicBoolean needReload = new AtomicBoolean(false);
        ALL_DEGRADE_RULES.computeIfAbsent(degradeRuleName, s -> {
            // Example: errorThreshold 50, leastRequestCount 10, timeWindow 30 and halfOpen 5 trip
            // the breaker when at least 10 requests in a 30000 ms window have an exception ratio
            // above 0.5, then keep it open for 5 seconds.
            DegradeRule degradeRule = new DegradeRule(degradeRuleName);
            degradeRule.setGrade(RuleConstant.DEGRADE_GRADE_EXCEPTION_RATIO);
            degradeRule.setTimeWindow(circuitBreakerRule.getHalfOpen());
            // 异常率阀值（0 ~ 1 之间的浮点数，譬如 0.6/0.1 表示 60%/10%）
            degradeRule.setCount(circuitBreakerRule.getErrorThreshold() / 100.0);
            // Windows with fewer requests than this never trip the breaker.
            degradeRule.setMinRequestAmount(circuitBreakerRule.getLeastRequestCount());
            // 统计时长
            degradeRule.setStatIntervalMs(circuitBreakerRule.getTimeWindow() * 1000);

            needReload.set(true);
            // Recorded so that this breaker's cleanRules can later remove the shared entry it
            // created.
            resourceNames.add(degradeRuleName);
            return degradeRule;
        });
        if (needReload.get()) {
            // All breakers' rules are passed together, since loading only the new one would drop
            // the rest. The snapshot is taken under the lock, so a later load never carries an
            // older snapshot.
            synchronized (SentinelCircuitBreaker.class) {
                DegradeRuleManager.loadRules(new ArrayList<>(ALL_DEGRADE_RULES.values()));
            }
            if (log.isDebugEnabled()) {
                log.debug("[CircuitBreaker]Load new degrade rule! all degrade rule size={}", ALL_DEGRADE_RULES.size());
            }
        }

        // Opens an inbound entry with count 1; it throws BlockException while this instance's
        // degrade rule is open.
        return SphU.entry(degradeRuleName, 1, EntryType.IN);
    }

    /**
     * 计数+1，同时更新状态
     *
     * @param context 上下文
     */
    @Override
    public void onFail(JmsfContext context) {
        // The exception is recorded on the current entry before the exit, so Sentinel counts it
        // toward the error ratio; without one, the exit counts as a plain completion.
        if (null != context.getObject("exception")) {
            if (log.isDebugEnabled()) {
                log.debug("[CircuitBreaker]One fail count！providerServiceName={}, rule={}", circuitBreakerRule.getProviderService(), circuitBreakerRule);
            }
            Tracer.trace((Throwable) context.getObject("exception"));
        }
        // 退出当前的sentinel entry节点
        Context sentinelContext = ContextUtil.getContext();
        // These checks cover calls that had no matching tryPass, where no entry is active on this
        // thread.
        if (Objects.nonNull(sentinelContext) && Objects.nonNull(sentinelContext.getCurEntry())) {
            if (log.isDebugEnabled()) {
                log.debug("[CircuitBreaker]Sentinel entry exit with exception! resourceName={}", sentinelContext.getCurEntry().getResourceWrapper().getName());
            }
            sentinelContext.getCurEntry().exit();
        }
    }

    /**
     * 处理成功
     *
     * @param context 上下文
     */
    @Override
    public void onSuccess(JmsfContext context) {
        Context sentinelContext = ContextUtil.getContext();
        if (Objects.nonNull(sentinelContext) && Objects.nonNull(sentinelContext.getCurEntry())) {
            if (log.isDebugEnabled()) {
                log.debug("[CircuitBreaker]Sentinel entry exit with success!");
            }
            sentinelContext.getCurEntry().exit();
        }
    }

    /**
     * Nothing to do, because onSuccess or onFail already exits the entry.
     */
    @Override
    public void onRequestComplete(JmsfContext context) {

    }

    @Override
    public void registerListener(CircuitBreakerStateListener listener) {
        // Listeners that do not also implement Sentinel's observer interface are ignored without
        // any error.
        if (listener instanceof CircuitBreakerStateChangeObserver) {
            EventObserverRegistry.getInstance().addStateChangeObserver(listener.getName(), (CircuitBreakerStateChangeObserver) listener);
        }
    }


    /**
     * 清理规则
     */
    @Override
    public void cleanRules() {
        if (log.isDebugEnabled()) {
            log.debug("[CircuitBreaker]Rule will be clean before update! serviceName={}, resources={}",
                    circuitBreakerRule.getProviderService(), resourceNames);
        }
        // 清理DegradeRule的缓存
        resourceNames.forEach(resourceName -> {
            // Dropping the shared entry lets the next tryPass build a fresh rule from the current
            // rule values.
            ALL_DEGRADE_RULES.remove(resourceName);
            // Clears Sentinel's rules for just this resource, without reloading the whole rule
            // set.
            DegradeRuleManager.setRulesForResource(resourceName, null);
        });
        resourceNames.clear();
    }
}
