/*
 * Registers the core beans unless jmsf.enabled is false: a Metadata identity read from the
 * environment, the context holder, the in-flight request counter, and a registration of the
 * context filter. The filter is given the Metadata bean, so headers and identity meet in each
 * request's context. Metadata and MetricsMonitor give way to beans of those types defined
 * elsewhere.
 */
package com.quanorio.jmsf.core.config;

import com.quanorio.jmsf.core.annotation.ConditionalOnJmsfEnabled;
import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.core.filter.JmsfContextFilter;
import com.quanorio.jmsf.core.metrics.MetricsMonitor;
import com.quanorio.jmsf.meshware.common.constants.Constants;
import com.quanorio.jmsf.meshware.spring.config.JmsfProperties;
import com.quanorio.jmsf.meshware.spring.context.ApplicationContextUtil;

import javax.servlet.DispatcherType;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.commons.util.InetUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;

/**
 * Foundation shared by every part: this service's identity, jmsf.* settings, the application
 * context holder, the in-flight metrics and the per-request context filter.
 */
@Configuration
@ConditionalOnJmsfEnabled
@EnableConfigurationProperties(JmsfProperties.class)
public class JmsfCoreAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public Metadata metadata(Environment environment, InetUtils inetUtils) {
        Metadata metadata = new Metadata();
        metadata.setServiceName(environment.getProperty("spring.application.name"));
        metadata.setNamespace(environment.getProperty(Constants.META_NAMESPACE.getEnv()));
        // The app defaults to the service name, and the group defaults to "default" when
        // JMESH_SERVICE_GROUP is unset.
        metadata.setApp(environment.getProperty(Constants.META_APP.getEnv(), metadata.getServiceName()));
        metadata.setGroup(environment.getProperty(Constants.META_SERVICE_GROUP.getEnv(), "default"));
        metadata.setMeshGroup(environment.getProperty(Constants.META_MESH_GROUP.getEnv()));
        metadata.setCluster(environment.getProperty(Constants.META_CLUSTER.getEnv()));
        metadata.setServiceVersion(environment.getProperty("jmsf.metadata.version"));
        // Falls back to 8080 when server.port is absent.
        metadata.setPort(environment.getProperty("server.port", Integer.class, 8080));
        // Takes the address of the first non-loopback interface InetUtils finds.
        metadata.setLocalIp(inetUtils.findFirstNonLoopbackHostInfo().getIpAddress());
        // Read from the jar manifest's Implementation-Version, so it is null when classes are run
        // without such a manifest.
        metadata.setSdkVersion(Metadata.class.getPackage().getImplementationVersion());
        return metadata;
    }

    @Bean
    public static ApplicationContextUtil applicationContextUtil() {
        return new ApplicationContextUtil();
    }

    @Bean
    @ConditionalOnMissingBean
    public MetricsMonitor metricsMonitor() {
        return new MetricsMonitor();
    }

    /**
     * Runs ahead of the authorization and flow-limit filters.
     */
    @Bean
    FilterRegistrationBean<JmsfContextFilter> jmsfContextFilterRegistrationBean(Metadata metadata) {
        FilterRegistrationBean<JmsfContextFilter> registration = new FilterRegistrationBean<>(new JmsfContextFilter(metadata));
        registration.addUrlPatterns("/*");
        // Mapped on every dispatcher type so forwarded, included, async and error dispatches are
        // covered too.
        registration.setDispatcherTypes(DispatcherType.REQUEST, DispatcherType.ASYNC, DispatcherType.ERROR,
                DispatcherType.FORWARD, DispatcherType.INCLUDE);
        registration.setName("jmsfContextFilter");
        // HIGHEST_PRECEDENCE + 50 is a very low order value, so the filter sorts near the front of
        // the chain.
        registration.setOrder(Ordered.HIGHEST_PRECEDENCE + 50);
        return registration;
    }
}
