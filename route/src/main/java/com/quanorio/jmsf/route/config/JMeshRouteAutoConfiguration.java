/*
 * Registers the route beans only when jmsf is enabled, and names JMeshLoadBalancerConfiguration as
 * the default configuration for every load-balancer client context, so each client gets its
 * balancer and instance-supplier chain from there. RouteConfigProperties is bound through
 * @EnableConfigurationProperties and is also declared as a refresh-scoped primary bean. Once the
 * application has started, onStarted schedules a periodic load-balance config task and subscribes
 * a route-rule change handler, both keyed off the injected Metadata.
 */
package com.quanorio.jmsf.route.config;

import com.quanorio.jmsf.circuitbreaker.JmsfCircuitBreakerAdaptor;
import com.quanorio.jmsf.core.annotation.ConditionalOnJmsfEnabled;
import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.core.route.RouteConfigProperties;
import com.quanorio.jmsf.meshware.common.timer.Timer;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.option.ConfigOptions;
import com.quanorio.jmsf.meshware.spring.config.JmsfProperties;
import com.quanorio.jmsf.route.JmsfLoadBalancerLifecycle;
import com.quanorio.jmsf.route.LoadBalancePropertiesBeanPostProcessor;
import com.quanorio.jmsf.route.event.RouteRuleChangeEventHandler;
import com.quanorio.jmsf.route.listener.ResetLoadBalancerListener;
import com.quanorio.jmsf.route.rule.JmsfLoadBalancerRequestTransformer;
import com.quanorio.jmsf.route.task.LoadBalanceConfigTimeTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerLifecycle;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.cloud.context.config.annotation.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.context.event.EventListener;

/**
 * jmsf route AutoConfiguration
 */
@Configuration
@ConditionalOnJmsfEnabled
@EnableConfigurationProperties(RouteConfigProperties.class)
@LoadBalancerClients(defaultConfiguration = JMeshLoadBalancerConfiguration.class)
public class JMeshRouteAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(JMeshRouteAutoConfiguration.class);

    /**
     * Field-injected for onStarted, which takes no parameters; the bean methods below get Metadata
     * as a parameter instead.
     */
    @Autowired
    Metadata metadata;

    /**
     * Read only in onStarted, to decide whether the timer task and the subscription are set up.
     */
    @Autowired
    JmsfProperties jmsfProperties;

    @Bean
    LoadBalancePropertiesBeanPostProcessor loadBalancePropertiesBeanPostProcessor(
            JmsfProperties jmsfProperties, RouteConfigProperties routeConfigProperties, Metadata metadata){
        return new LoadBalancePropertiesBeanPostProcessor(jmsfProperties, routeConfigProperties, metadata);
    }

    @Bean
    JmsfLoadBalancerRequestTransformer jmsfLoadBalancerRequestTransformer(Metadata metadata) {
        return new JmsfLoadBalancerRequestTransformer(metadata);
    }

    @Bean
    LoadBalancerLifecycle<Object,Object,ServiceInstance> jmsfLoadBalancerLifecycle() {
        return new JmsfLoadBalancerLifecycle();
    }

    @Bean
    @Primary
    @RefreshScope
    RouteConfigProperties routeConfigProperties(){
        return new RouteConfigProperties();
    }

    /**
     * Built from the same Metadata the timer task uses, so both derive the same load-balance key.
     */
    @Bean
    ResetLoadBalancerListener resetLoadBalancerListener(org.springframework.cloud.context.scope.refresh.RefreshScope refresh,
                                                        Metadata metadata) {
        return new ResetLoadBalancerListener(refresh, metadata);
    }
    /**
     * Runs once, after the context has started, so the injected fields are set. Exceptions are
     * logged and swallowed to keep startup alive, but the task is then never added.
     */
    @EventListener(ApplicationStartedEvent.class)
    public void onStarted() {
        try {
            // The task is added only when jmsfProperties reports enabled.
            if(jmsfProperties.isEnabled()) {
                // The options are read from GlobalContext once, at startup, and handed to the
                // task.
                ConfigOptions configOptions = GlobalContext.getSGConfigOptions();
                // 5*1000 = 5000 is passed to the task, together with the name that identifies it.
                Timer.timer().add(new LoadBalanceConfigTimeTask("loadBalancerConfigLoader",5*1000, metadata, configOptions));
                if(log.isInfoEnabled()){
                    log.info("Load balancer config time task started.");
                }
                // The watch key comes from the same Metadata as the task. Because it shares the
                // try block with the timer, this subscription is skipped when adding the task
                // throws.
                JmsfCircuitBreakerAdaptor.subscribeConfig(RouteRuleChangeEventHandler.getWatchKey(metadata), new RouteRuleChangeEventHandler());
            }
        } catch (Exception e) {
            // Passing e as the last argument makes SLF4J log the stack trace as well as the
            // message.
            log.error("Error! message={}", e.getMessage(),e);
        }
    }
}
