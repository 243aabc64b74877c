/*
 * Wires the Consul registration side of the framework. It defines a bean post-processor that gets
 * the framework properties, service metadata and server settings. It also adds a listener that,
 * once the application has started, schedules a repeating check that this instance is still in the
 * Consul catalog. Both parts are active only when the framework and Consul are enabled and
 * Consul's service-registry classes are on the classpath.
 */
package com.quanorio.jmsf.consul.registry.config;

import com.quanorio.jmsf.consul.registry.ConsulRegistryPropertiesBeanPostProcessor;
import com.quanorio.jmsf.consul.registry.task.ServiceHealthCheckTimeTask;
import com.quanorio.jmsf.core.annotation.ConditionalOnJmsfEnabled;
import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.meshware.common.timer.Timer;
import com.quanorio.jmsf.meshware.spring.config.JmsfProperties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.context.event.ApplicationStartedEvent;
import org.springframework.cloud.consul.ConditionalOnConsulEnabled;
import org.springframework.cloud.consul.serviceregistry.ConsulServiceRegistryAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.EventListener;

@Configuration
@ConditionalOnJmsfEnabled
@ConditionalOnConsulEnabled
@ConditionalOnClass(ConsulServiceRegistryAutoConfiguration.class)
@AutoConfigureBefore(name = "org.springframework.cloud.consul.ConsulAutoConfiguration")
public class ConsulRegistryAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ConsulRegistryAutoConfiguration.class);

    @Autowired
    Metadata metadata;

    @Autowired
    JmsfProperties jmsfProperties;

    /**
     * Its three inputs arrive as method parameters from the container, not through the autowired
     * fields above.
     */
    @Bean
    ConsulRegistryPropertiesBeanPostProcessor consulRegistryPropertiesBeanPostProcessor(
            JmsfProperties jmsfProperties, Metadata metadata, ServerProperties serverProperties){
        return new ConsulRegistryPropertiesBeanPostProcessor(jmsfProperties, metadata, serverProperties);
    }

    /**
     * Runs on ApplicationStartedEvent, after the context has been refreshed. This matters because
     * the task's constructor fetches the Consul registry and registration beans from the
     * application context.
     */
    @EventListener(ApplicationStartedEvent.class)
    public void onStarted() {
        // Failures are logged so startup goes on; the task then never runs.
        try {
            if (jmsfProperties.isEnabled()) {
                // The 5000 is the interval the task adds to TimeUtil.now() after each run before
                // re-adding itself to the timer, so this single add keeps the check repeating.
                Timer.timer().add(new ServiceHealthCheckTimeTask("serviceHealthCheckTask", 5000, metadata));
                if (log.isInfoEnabled()) {
                    log.info("Service health check time task started.");
                }
            }
        } catch (Exception e) {
            log.error("Error! message={}", e.getMessage(), e);
        }
    }

}
