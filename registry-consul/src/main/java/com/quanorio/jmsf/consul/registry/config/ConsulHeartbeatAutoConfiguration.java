/*
 * Supplies the beans that Consul TTL heartbeats use. These are the heartbeat settings, a
 * re-registration predicate and a JmsfTtlScheduler. The scheduler is built from those two beans
 * plus the Consul discovery properties and the Consul client. Spring creates the settings and
 * predicate beans first, or uses the application's own, because the scheduler method takes them as
 * parameters.
 */
package com.quanorio.jmsf.consul.registry.config;

import com.ecwid.consul.v1.ConsulClient;
import com.quanorio.jmsf.consul.registry.JmsfTtlScheduler;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.ConditionalOnDiscoveryEnabled;
import org.springframework.cloud.consul.ConditionalOnConsulEnabled;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryClientConfiguration;
import org.springframework.cloud.consul.discovery.ConsulDiscoveryProperties;
import org.springframework.cloud.consul.discovery.HeartbeatProperties;
import org.springframework.cloud.consul.discovery.ReregistrationPredicate;
import org.springframework.cloud.consul.serviceregistry.ConsulServiceRegistryAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Ordered before ConsulServiceRegistryAutoConfiguration and Spring Cloud's own heartbeat
 * configuration so these beans are defined first. Each
 * bean is ConditionalOnMissingBean, so one defined by the application still wins. The whole class
 * is off only when jmsf.health-check.active-detection is set to false.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnConsulEnabled
@ConditionalOnProperty(value = "jmsf.health-check.active-detection", matchIfMissing = true)
@ConditionalOnDiscoveryEnabled
@ConditionalOnClass(ConsulServiceRegistryAutoConfiguration.class)
@AutoConfigureBefore(value = ConsulServiceRegistryAutoConfiguration.class,
		name = "org.springframework.cloud.consul.support.ConsulHeartbeatAutoConfiguration")
@AutoConfigureAfter(ConsulDiscoveryClientConfiguration.class)
public class ConsulHeartbeatAutoConfiguration {


	/**
	 * Default heartbeat settings, created only when no HeartbeatProperties bean exists; whichever
	 * instance wins is what the scheduler below is given.
	 */
	@Bean
	@ConditionalOnMissingBean
	public HeartbeatProperties heartbeatProperties() {
		return new HeartbeatProperties();
	}

	/**
	 * The discovery properties and Consul client are resolved from the container, which is why
	 * this class is ordered after ConsulDiscoveryClientConfiguration.
	 */
	@Bean
	@ConditionalOnMissingBean
	public JmsfTtlScheduler ttlScheduler(HeartbeatProperties heartbeatProperties,
                                         ConsulDiscoveryProperties discoveryProperties,
                                         ConsulClient consulClient,
                                         ReregistrationPredicate reRegistrationPredicate) {
		// The predicate decides which heartbeat failures lead to a new registration.
		return new JmsfTtlScheduler(heartbeatProperties, discoveryProperties, consulClient, reRegistrationPredicate);
	}

	/**
	 * Falls back to the library's DEFAULT predicate; a ReregistrationPredicate bean from the
	 * application replaces it.
	 */
	@Bean
	@ConditionalOnMissingBean
	public ReregistrationPredicate reRegistrationPredicate() {
		return ReregistrationPredicate.DEFAULT;
	}

}
