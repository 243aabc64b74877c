/*
 * Rebuilds the circuit breaker rules held by CircuitBreakerServiceManager from configuration
 * change events whose datum maps keys to JSON rule text. A CLEAR event calls cleanAll. An UPDATE
 * event calls cleanRule, parses each value with Gson, passes on only enabled rules that name a
 * provider service, and then calls cleanService. Any exception is logged and swallowed, so a bad
 * event never reaches the caller.
 */
package com.quanorio.jmsf.circuitbreaker.event;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.quanorio.jmsf.circuitbreaker.CircuitBreakerServiceManager;
import com.quanorio.jmsf.circuitbreaker.entity.CircuitBreakerRule;
import com.quanorio.jmsf.meshware.common.event.UpdateEvent;
import com.quanorio.jmsf.meshware.common.util.StringUtils;
import com.quanorio.jmsf.meshware.config.event.ConfigChangeEvent;
import com.quanorio.jmsf.meshware.config.event.ConfigChangeEventHandler;
import com.quanorio.jmsf.meshware.entity.Service;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CircuitBreakerRuleChangeEventHandler implements ConfigChangeEventHandler<Map<String, String>> {

    private static final Logger log = LoggerFactory.getLogger(CircuitBreakerRuleChangeEventHandler.class);

    /**
     * Read only by the log message written on CLEAR.
     */
    protected final Service service;

    public CircuitBreakerRuleChangeEventHandler(Service service) {
        this.service = service;
    }

    @Override
    public void handle(ConfigChangeEvent<Map<String, String>> event) {
        try {
            Map<String, String> changeData = event.getDatum();
            // The two type checks are independent, so an event of any other type does nothing.
            if (event.getType() == UpdateEvent.UpdateType.CLEAR) {
                if (log.isInfoEnabled()) {
                    log.info("All circuit breaker rules are emptied! consumerService={}", this.service);
                }
                CircuitBreakerServiceManager.cleanAll();
            }
            if (event.getType() == UpdateEvent.UpdateType.UPDATE) {
                Gson gson = new Gson();
                // cleanRule is called once before the entries are replayed and cleanService once
                // after them; keep that order around the loop.
                CircuitBreakerServiceManager.cleanRule();
                changeData.forEach((key, value) -> {
                    CircuitBreakerRule circuitBreakerRule;
                    try {
                        circuitBreakerRule = gson.fromJson(value, new TypeToken<CircuitBreakerRule>() {
                        }.getType());
                    } catch (JsonParseException e) {
                        // A parse failure skips only this key; the return leaves the lambda, not
                        // handle, so the remaining entries are still applied.
                        log.error("Parse circuit breaker rule error! key={}", key, e);
                        return;
                    }
                    // Gson can yield null, for example for a null value. Such entries, and rules
                    // without a provider service, are skipped without a log line.
                    if (null == circuitBreakerRule || StringUtils.isEmpty(circuitBreakerRule.getProviderService())) {
                        return;
                    }
                    // Disabled rules are dropped here rather than passed to update.
                    if (circuitBreakerRule.isEnabled()) {
                        CircuitBreakerServiceManager.update(circuitBreakerRule);
                    }
                });
                CircuitBreakerServiceManager.cleanService();
                if (log.isInfoEnabled()) {
                    // The first figure counts raw entries, skipped ones included. With three
                    // entries and one unparsable entry it still logs 3, while the second figure is
                    // whatever ruleSize reports.
                    log.info("All circuit breaker rules are updated! update service count={}, available count:{}", changeData.size(), CircuitBreakerServiceManager.ruleSize());
                }
            }
        } catch (Exception e) {
            log.error("Handle circuit breaker rule change event error! message={}", e.getMessage(), e);
        }
    }

    @Override
    public WatchType getWatchType() {
        return WatchType.DIR;
    }
}
