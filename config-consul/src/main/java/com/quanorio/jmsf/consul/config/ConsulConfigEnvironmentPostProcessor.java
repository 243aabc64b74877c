/*
 * Before the context starts, turns JMESH_* environment settings into Spring Cloud Consul config
 * properties by writing them into the system-properties source. It does nothing when another
 * config type is selected, and only warns when neither a config host nor a registry host is set.
 * Host, port and ACL token each prefer the config-side value and fall back to the registry-side
 * one.
 */
package com.quanorio.jmsf.consul.config;

import com.quanorio.jmsf.meshware.common.constants.Constants;
import com.quanorio.jmsf.meshware.common.entity.ConfigType;

import org.apache.commons.logging.Log;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.boot.logging.DeferredLogFactory;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.StandardEnvironment;
import org.springframework.util.StringUtils;

public class ConsulConfigEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

    /**
     * Deferred: logging is not initialized yet when post-processors run, so a plain logger's
     * output would be dropped.
     */
    private final Log log;

    public ConsulConfigEnvironmentPostProcessor(DeferredLogFactory logFactory) {
        this.log = logFactory.getLog(ConsulConfigEnvironmentPostProcessor.class);
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        String configType = environment.getProperty("JMESH_CONFIG_TYPE");
        // An unset type counts as Consul, so only an explicit, different type skips all
        // processing.
        if (StringUtils.hasText(configType) && ConfigType.codeOf(configType) != ConfigType.CONSUL) {
            return;
        }

        MutablePropertySources systemSources = environment.getPropertySources();
        // Values go into the system-properties source, which outranks application files; the cast
        // expects that source to be a MapPropertySource.
        MapPropertySource propertySource = (MapPropertySource) systemSources.get(StandardEnvironment.SYSTEM_PROPERTIES_PROPERTY_SOURCE_NAME);

        String configHost = environment.getProperty("JMESH_CONFIG_HOST");
        String registryHost = environment.getProperty("JMESH_REGISTRY_HOST");
        String configPort = environment.getProperty("JMESH_CONFIG_PORT");
        String registryPort = environment.getProperty("JMESH_REGISTRY_PORT");
        String registryToken = environment.getProperty("JMESH_REGISTRY_TOKEN");
        String configToken = environment.getProperty("JMESH_CONFIG_TOKEN");

        String namespace = environment.getProperty(Constants.META_NAMESPACE.getEnv());

        String applicationName = environment.getProperty(Constants.META_APP.getEnv());

        String group = environment.getProperty(Constants.META_SERVICE_GROUP.getEnv());

        if (!StringUtils.hasText(configHost) && !StringUtils.hasText(registryHost)) {
            log.warn("[JMSF Config Center]The IP address of the configuration center is not discovered, and the configuration center is not enabled.");
        } else {
            // the token follows the host that is actually used
            boolean hasConfigHost = StringUtils.hasText(configHost);
            configHost = hasConfigHost ? configHost : registryHost;
            // The port comes from the config port, then the registry port, then 8500. With only a
            // registry host h set and no ports, the import becomes optional:consul:h:8500/.
            configPort = StringUtils.hasText(configPort) ? configPort :
                    (StringUtils.hasText(registryPort) ? registryPort : "8500");

            // The optional: prefix lets startup continue if Consul cannot be reached.
            propertySource.getSource().put("spring.config.import", "optional:consul:" + configHost + ":" + configPort + "/");

            String aclToken = hasConfigHost ? configToken : registryToken;
            if (StringUtils.hasText(aclToken)) {
                propertySource.getSource().put("consul.token", aclToken);
                propertySource.getSource().put("spring.cloud.consul.config.aclToken", aclToken);
            }
            if (StringUtils.hasText(group)) {
                // With app orders and group blue, the config name becomes orders-blue; without a
                // group the name is left to ConsulConfigProperties.
                propertySource.getSource().put("spring.cloud.consul.config.name", applicationName + "-" + group);
            }

            propertySource.getSource().put("spring.cloud.consul.config.prefixes", "jmesh/config/namespace/" + namespace);
        }
    }

    @Override
    public int getOrder() {
        // Runs ahead of post-processors with larger order values, such as Spring Boot's
        // config-data processor, which must see spring.config.import.
        return Ordered.HIGHEST_PRECEDENCE + 9;
    }

}
