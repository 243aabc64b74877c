/*
 * Derives Nacos config-client settings from JMESH_* environment values and writes them into the
 * system-properties property source, but only when the JMESH config type resolves to Nacos and a
 * config or registry host is known. Host and port fall back from config values to registry values,
 * and the port defaults to 8848. Server address and file extension are written only when not
 * already set in either naming style, while the extension and shared config entries are always
 * written. The early order from getOrder places this ahead of most other environment
 * post-processors.
 */
package com.quanorio.jmsf.config.nacos;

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

/**
 * 配置中心环境变量处理器.
 */
public class NacosConfigEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

    /**
     * Deferred: logging is not initialized yet when post-processors run, so a plain logger's
     * output would be dropped.
     */
    private final Log log;

    /**
     * Spring Boot supplies the DeferredLogFactory when it instantiates environment
     * post-processors, so this constructor signature is what lets the logger be deferred.
     */
    public NacosConfigEnvironmentPostProcessor(DeferredLogFactory logFactory) {
        this.log = logFactory.getLog(NacosConfigEnvironmentPostProcessor.class);
    }

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        // A blank type or any type other than Nacos leaves the environment untouched.
        String configType = environment.getProperty("JMESH_CONFIG_TYPE");
        if (!StringUtils.hasText(configType) || ConfigType.codeOf(configType) != ConfigType.NACOS) {
            return;
        }

        MutablePropertySources systemSources = environment.getPropertySources();
        // The cast requires the system-properties source to be a MapPropertySource; every setting
        // below goes into its backing map, so it becomes visible through the environment wherever
        // that source ranks.
        MapPropertySource propertySource = (MapPropertySource) systemSources.get(StandardEnvironment.SYSTEM_PROPERTIES_PROPERTY_SOURCE_NAME);

        String configHost = environment.getProperty("JMESH_CONFIG_HOST");
        String registryHost = environment.getProperty("JMESH_REGISTRY_HOST");
        String configPort = environment.getProperty("JMESH_CONFIG_PORT");
        String registryPort = environment.getProperty("JMESH_REGISTRY_PORT");
        String applicationName = environment.getProperty(Constants.META_APP.getEnv());
        String group = environment.getProperty(Constants.META_SERVICE_GROUP.getEnv());
        // Without any host there is nothing to connect to, so nothing is written and only a
        // warning is logged.
        if (!StringUtils.hasText(configHost) && !StringUtils.hasText(registryHost)) {
            log.warn("[JMSF Config Center]The IP address of the configuration center is not discovered, and the configuration center is not enabled.");
            return;
        }

        configHost = StringUtils.hasText(configHost) ? configHost : registryHost;
        configPort = StringUtils.hasText(configPort) ? configPort : StringUtils.hasText(registryPort) ? registryPort : "8848";

        // Both the camelCase and kebab-case keys are checked so a value the user already set in
        // either style is kept.
        if (!StringUtils.hasText(environment.getProperty("spring.cloud.nacos.config.serverAddr")) &&
                !StringUtils.hasText(environment.getProperty("spring.cloud.nacos.config.server-addr"))) {
            propertySource.getSource().put("spring.cloud.nacos.config.server-addr", configHost + ":" + configPort);
        }
        // Unset values are left out: the system-properties map takes no null.
        putIfPresent(propertySource, "spring.cloud.nacos.config.username", environment.getProperty("JMESH_CONFIG_USERNAME"));
        putIfPresent(propertySource, "spring.cloud.nacos.config.password", environment.getProperty("JMESH_CONFIG_PASSWORD"));
        putIfPresent(propertySource, "spring.cloud.nacos.config.name", environment.getProperty(Constants.META_APP.getEnv()));
        putIfPresent(propertySource, "spring.cloud.nacos.config.namespace", environment.getProperty(Constants.META_NAMESPACE.getEnv()));

        if (!StringUtils.hasText(environment.getProperty("spring.cloud.nacos.config.fileExtension")) &&
                !StringUtils.hasText(environment.getProperty("spring.cloud.nacos.config.file-extension"))
        ) {
            propertySource.getSource().put("spring.cloud.nacos.config.file-extension", "yaml");
        }

        // These entries are written even when already present. Both load data id "data", one from
        // the per-app group and one from the "application" group, with refresh enabled.
        propertySource.getSource().put("spring.cloud.nacos.config.extension-configs[0].data-id", "data");
        // Example: group g1 and application orders give group g1.orders.
        propertySource.getSource().put("spring.cloud.nacos.config.extension-configs[0].group", group + "." + applicationName);
        propertySource.getSource().put("spring.cloud.nacos.config.extension-configs[0].refresh", true);

        propertySource.getSource().put("spring.cloud.nacos.config.shared-configs[0].data-id", "data");
        propertySource.getSource().put("spring.cloud.nacos.config.shared-configs[0].group", "application");
        propertySource.getSource().put("spring.cloud.nacos.config.shared-configs[0].refresh", true);
        propertySource.getSource().put("spring.cloud.nacos.config.enableRemoteSyncConfig", true);
    }

    /**
     * Only null is skipped; an empty string is still written.
     */
    private static void putIfPresent(MapPropertySource propertySource, String key, String value) {
        if (value != null) {
            propertySource.getSource().put(key, value);
        }
    }

    @Override
    public int getOrder() {
        // Lower values run earlier, so this runs after any post-processor ordered at
        // HIGHEST_PRECEDENCE through HIGHEST_PRECEDENCE + 8.
        return Ordered.HIGHEST_PRECEDENCE + 9;
    }

}
