/*
 * Spring configuration, active only when the core feature flag is on, that wires the
 * circuit-breaker flow limiting into the servlet stack. It creates the block handler, builds the
 * flow limit filter around it and registers that filter for every URL. Once the application has
 * started, it subscribes to configuration for the current service and schedules a recurring task
 * that loads flow rules. The three beans are guarded by the circuit-breaker condition, but the
 * startup listener is not, so it runs whenever this class is active.
 */
package com.quanorio.jmsf.circuitbreaker.config;

import com.quanorio.jmsf.circuitbreaker.JmsfCircuitBreakerAdaptor;
import com.quanorio.jmsf.circuitbreaker.annotation.ConditionalOnCircuitBreakerEnabled;
import com.quanorio.jmsf.circuitbreaker.filter.JmsfFlowLimitFilter;
import com.quanorio.jmsf.circuitbreaker.handler.CustomUrlBlockHandler;
import com.quanorio.jmsf.circuitbreaker.properties.CircuitBreakerProperties;
import com.quanorio.jmsf.circuitbreaker.task.FlowRuleConfigTimeTask;
import com.quanorio.jmsf.core.annotation.ConditionalOnJmsfEnabled;
import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.meshware.common.timer.Timer;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.entity.Service;
import com.quanorio.jmsf.meshware.option.ConfigOptions;
import com.quanorio.jmsf.meshware.spring.config.JmsfProperties;

import javax.servlet.DispatcherType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;

@Configuration
@ConditionalOnJmsfEnabled
@EnableConfigurationProperties(CircuitBreakerProperties.class)
public class CircuitBreakerAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(CircuitBreakerAutoConfiguration.class);

    @Autowired
    Metadata metadata;

    @Autowired
    JmsfProperties jmsfProperties;

    @Bean
    @ConditionalOnCircuitBreakerEnabled
    CustomUrlBlockHandler customUrlBlockHandler() {
        return new CustomUrlBlockHandler();
    }


    /**
     * DependsOn makes the container create the block handler bean before this filter, which is
     * built around it.
     */
    @Bean
    @DependsOn({"customUrlBlockHandler"})
    @ConditionalOnCircuitBreakerEnabled
    JmsfFlowLimitFilter jmsfFlowLimitFilter(final Metadata metadata, final CustomUrlBlockHandler customUrlBlockHandler) {
        return new JmsfFlowLimitFilter(metadata, customUrlBlockHandler);
    }

    @Bean
    @DependsOn({"customUrlBlockHandler"})
    @ConditionalOnCircuitBreakerEnabled
    FilterRegistrationBean<JmsfFlowLimitFilter> flowLimitFilterRegistrationBean(final JmsfFlowLimitFilter jmsfFlowLimitFilter) {
        FilterRegistrationBean<JmsfFlowLimitFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(jmsfFlowLimitFilter);
        registration.addUrlPatterns("/*");
        // All five dispatcher types are listed, so forwarded, included, async and error dispatches
        // pass through flow limiting as well as plain requests.
        registration.setDispatcherTypes(
                DispatcherType.ASYNC,
                DispatcherType.ERROR,
                DispatcherType.FORWARD,
                DispatcherType.INCLUDE,
                DispatcherType.REQUEST);
        registration.setName("flowLimitFilter");
        // Lower order values run earlier, so this filter sits near the front of the chain, just
        // after any filter ordered within 120 of the highest precedence.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 120);
        return registration;
    }


    /**
     * ApplicationStartedEvent fires after the context is refreshed, so the injected metadata and
     * global config options are ready by then.
     */
    @EventListener(ApplicationStartedEvent.class)
    public void onStarted() {
        try {
            // The service is identified by name and namespace from the injected metadata.
            JmsfCircuitBreakerAdaptor.subscribeConfig(new Service(metadata.getServiceName(), metadata.getNamespace()));
            ConfigOptions configOptions = GlobalContext.getSGConfigOptions();
            // The task is registered on a shared timer under the name "flowRuleConfigLoader", with
            // the same metadata and config options.
            Timer.timer().add(new FlowRuleConfigTimeTask("flowRuleConfigLoader", 5000, metadata, configOptions));
            if (log.isInfoEnabled()) {
                log.info("Flow limit rule time task started.");
            }
        } catch (Exception e) {
            // Failures are only logged and never rethrown, so startup goes on. If the subscription
            // throws, the rule loading task is never scheduled.
            log.error("Error! message={}", e.getMessage(), e);
        }
    }


}
