package com.quanorio.jmsf.registry.nacos;

import org.apache.commons.logging.Log;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.config.ConfigDataEnvironmentPostProcessor;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.logging.DeferredLogFactory;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.util.StringUtils;

/**
 * Maps the JMESH_REGISTRY_* settings onto Spring Cloud Nacos discovery properties, so a Nacos
 * registry can be set from those variables alone.
 */
public class NacosRegistryEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

    /**
     * Deferred: logging is not initialized yet when post-processors run, so a plain logger's
     * output would be dropped.
     */
    private final Log log;

    public NacosRegistryEnvironmentPostProcessor(DeferredLogFactory logFactory) {
        this.log = logFactory.getLog(NacosRegistryEnvironmentPostProcessor.class);
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment,
            SpringApplication application) {
        MutablePropertySources propertySources = environment.getPropertySources();
        // Values put into this map take system-property precedence over application config files.
        MapPropertySource propertySource = (MapPropertySource) propertySources.get(StandardEnvironment.SYSTEM_PROPERTIES_PROPERTY_SOURCE_NAME);
        String registryType = environment.getProperty("JMESH_REGISTRY_TYPE");
        String registryHost = environment.getProperty("JMESH_REGISTRY_HOST");
        // Port defaults to 8848 and the credentials to "nacos", so a host of "reg" alone gives
        // server-addr "reg:8848".
        String registryPort = environment.getProperty("JMESH_REGISTRY_PORT", "8848");
        String registryUserName = environment.getProperty("JMESH_REGISTRY_USERNAME", "nacos");
        String registryPassword = environment.getProperty("JMESH_REGISTRY_PASSWORD", "nacos");

        // An explicit server-addr in either spelling wins; nothing is overwritten then.
        if ("nacos".equalsIgnoreCase(registryType) && StringUtils.hasText(registryHost) && !StringUtils.hasText(environment.getProperty("spring.cloud.nacos.discovery.server-addr"))
                && !StringUtils.hasText(environment.getProperty("spring.cloud.nacos.discovery.serverAddr"))) {
            propertySource.getSource().put("spring.cloud.nacos.discovery.server-addr", registryHost + ":" + registryPort);
            propertySource.getSource().put("spring.cloud.nacos.username", registryUserName);
            propertySource.getSource().put("spring.cloud.nacos.password", registryPassword);
        } else if ("nacos".equalsIgnoreCase(registryType) && !StringUtils.hasText(registryHost)) {
            // Only a Nacos registry without a host is a mistake: with logging deferred, an error
            // for every other registry type would show in each Consul service's log.
            log.warn("[JMSF Registry Center for Nacos]The IP address of the registry center is not discovered, and the registry center is not enabled.");
        }
    }

    @Override
    public int getOrder() {
        // Runs after the config files are loaded, so a server-addr set in them is seen and kept;
        // binding later sees the injected properties.
        return ConfigDataEnvironmentPostProcessor.ORDER + 1;
    }
}
