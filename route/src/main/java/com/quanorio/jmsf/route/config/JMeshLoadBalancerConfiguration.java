/*
 * Builds, for each load-balanced client, a load balancer and the supplier of service instances it
 * draws from. The balancer bean reads the client name from the environment and an optional routing
 * config from GlobalContext, then picks a strategy from that config. Every strategy gets a lazy
 * provider for the ServiceInstanceListSupplier, which the second bean builds as a chain of
 * filters. The chain ends with a circuit-breaker wrapper and a composite route-rule wrapper.
 */
package com.quanorio.jmsf.route.config;

import com.quanorio.jmsf.circuitbreaker.CircuitBreakerRouteRule;
import com.quanorio.jmsf.core.enums.LBType;
import com.quanorio.jmsf.core.metrics.MetricsMonitor;
import com.quanorio.jmsf.core.route.RouteConfigProperties;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.route.loadbalancer.ConsistentHashLoadbalancer;
import com.quanorio.jmsf.route.loadbalancer.LeastConnLoadbalancer;
import com.quanorio.jmsf.route.loadbalancer.PassThroughLoadbalancer;
import com.quanorio.jmsf.route.rule.JmsfCompositeRouteRule;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.loadbalancer.core.RandomLoadBalancer;
import org.springframework.cloud.loadbalancer.core.ReactorLoadBalancer;
import org.springframework.cloud.loadbalancer.core.RoundRobinLoadBalancer;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

/**
 * jmsf LoadBalancerConfiguration
 *
 */
public class JMeshLoadBalancerConfiguration {

    private static final Logger log = LoggerFactory.getLogger(JMeshLoadBalancerConfiguration.class);


    @Bean
    public ReactorLoadBalancer<ServiceInstance> randomLoadBalancer(Environment environment,
                                                                   LoadBalancerClientFactory loadBalancerClientFactory,
                                                                   MetricsMonitor metricsMonitor) {
        // Spring Cloud LoadBalancer sets this property to the client's service name in each
        // per-client child context, so a null value means the bean was created outside such a
        // context.
        String name = environment.getProperty("loadbalancer.client.name");
        if(Objects.isNull(name)){
            throw new IllegalArgumentException("Get serviceName for load balancer error!");
        }
        // With no config stored, the strategy is RANDOM. Otherwise the stored object must be a
        // RouteConfigProperties, or the cast throws ClassCastException, and its loadBalance value
        // is passed to LBType.detect.
        Object loadBalanceConfig = GlobalContext.get("loadBalanceConfig");
        LBType lbType = loadBalanceConfig == null ? LBType.RANDOM : LBType.detect(((RouteConfigProperties) loadBalanceConfig).getLoadBalance());
        log.info("Load loadBalance strategy, loadBalanceConfig={}, detected type={}",loadBalanceConfig,lbType);
        ReactorLoadBalancer<ServiceInstance> lb;
        switch (lbType) {
            // LEAST_CONN and LEAST_REQUEST share one implementation, and only this one also
            // receives the MetricsMonitor.
            case LEAST_CONN:
            case LEAST_REQUEST:
                // getLazyProvider defers resolving the supplier bean until the balancer first asks
                // for instances.
                lb = new LeastConnLoadbalancer(loadBalancerClientFactory
                        .getLazyProvider(name, ServiceInstanceListSupplier.class), name, metricsMonitor);
                break;
            case PASS_THROUGH:
                lb = new PassThroughLoadbalancer(loadBalancerClientFactory
                        .getLazyProvider(name, ServiceInstanceListSupplier.class), name);
                break;
            case CONSISTENT_HASH:
                lb = new ConsistentHashLoadbalancer(loadBalancerClientFactory
                        .getLazyProvider(name, ServiceInstanceListSupplier.class), name);
                break;
            case RANDOM:
                lb = new RandomLoadBalancer(loadBalancerClientFactory
                        .getLazyProvider(name, ServiceInstanceListSupplier.class), name);
                break;
            case ROUND_ROBIN:
                lb = new RoundRobinLoadBalancer(loadBalancerClientFactory
                        .getLazyProvider(name, ServiceInstanceListSupplier.class), name);
                break;
            // Any other LBType value falls back to the same random balancer as RANDOM.
            default:
                lb = new RandomLoadBalancer(loadBalancerClientFactory
                        .getLazyProvider(name, ServiceInstanceListSupplier.class), name);
                break;
        }
        return lb;
    }

    @Bean
    public ServiceInstanceListSupplier discoveryClientServiceInstanceListSupplier(ConfigurableApplicationContext context) {
        // Each step wraps the one before it, so the order matters. Discovery results pass through
        // zone preference, hints and retry awareness before CircuitBreakerRouteRule sees them.
        // JmsfCompositeRouteRule is the outermost layer and filters what the circuit-breaker rule
        // returns.
        return ServiceInstanceListSupplier.builder()
                .withDiscoveryClient()
                .withZonePreference()
                .withHints()
                .withRetryAwareness()
                .with((applicationContext, delegate) -> new CircuitBreakerRouteRule(delegate, applicationContext))
                .with((applicationContext, delegate) -> new JmsfCompositeRouteRule(delegate, applicationContext))
                .build(context);
    }

}
