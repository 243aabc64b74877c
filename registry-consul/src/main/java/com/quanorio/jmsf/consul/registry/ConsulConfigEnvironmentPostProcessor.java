package com.quanorio.jmsf.consul.registry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.config.ConfigDataEnvironmentPostProcessor;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.util.StringUtils;

/**
 * 自动注入配置信息
 */
public class ConsulConfigEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

    private static final Logger log = LoggerFactory.getLogger(ConsulConfigEnvironmentPostProcessor.class);

    private final static String CONSUL_TYPE = "jmsfconsul";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        MutablePropertySources systemSources = environment.getPropertySources();
        // Assumes the system-properties source exists as a MapPropertySource. Entries put there
        // outrank values from application config files.
        MapPropertySource propertySource = (MapPropertySource) systemSources.get(StandardEnvironment.SYSTEM_PROPERTIES_PROPERTY_SOURCE_NAME);
        String registryType = environment.getProperty("JMESH_REGISTRY_TYPE", CONSUL_TYPE);
        String registryHost = environment.getProperty("JMESH_REGISTRY_HOST");
        String registryPort = environment.getProperty("JMESH_REGISTRY_PORT");
        // 配置文件中不存在consul配置
        if (CONSUL_TYPE.equalsIgnoreCase(registryType) && StringUtils.hasText(registryHost) && !StringUtils.hasText(environment.getProperty("spring.cloud.consul.host"))) {
            propertySource.getSource().put("spring.cloud.consul.host", registryHost);
            // Without a port Spring Cloud Consul's default applies; the properties map takes no null.
            if (StringUtils.hasText(registryPort)) {
                propertySource.getSource().put("spring.cloud.consul.port", registryPort);
            }
        } else if (!StringUtils.hasText(environment.getProperty("spring.cloud.consul.host"))) {
            // A host already in place (configured, or set by an earlier run on refresh) is no error.
            log.error("[JMSF Registry Center for Consul]The IP address of the registry center is not discovered, and the registry center is not enabled.");
        }
    }

    @Override
    public int getOrder() {
        // Runs after the config files are loaded, so a consul host set in them is seen and kept.
        return ConfigDataEnvironmentPostProcessor.ORDER + 1;
    }

}
