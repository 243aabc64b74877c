/*
 * Sets feign.client.refresh-enabled to true by writing it into the system properties source while
 * the environment is prepared.
 */
package com.quanorio.jmsf.route;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.StandardEnvironment;

/**
 * Sets some default configurations.
 *
 */
public class JmsfRouteEnvironmentPostProcessor implements EnvironmentPostProcessor, Ordered {

    private static final Logger log = LoggerFactory.getLogger(JmsfRouteEnvironmentPostProcessor.class);

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment, SpringApplication application) {
        //Feign enable refresh default.
        MutablePropertySources systemSources = environment.getPropertySources();
        // The cast requires the system properties source to be a MapPropertySource; the value is
        // then put straight into its backing map.
        MapPropertySource propertySource = (MapPropertySource) systemSources.get(StandardEnvironment.SYSTEM_PROPERTIES_PROPERTY_SOURCE_NAME);
        propertySource.getSource().put("feign.client.refresh-enabled", true);
    }

    @Override
    public int getOrder() {
        // HIGHEST_PRECEDENCE + 9 sorts this processor after those ordered up to HIGHEST_PRECEDENCE
        // + 8 and before all later ones.
        return Ordered.HIGHEST_PRECEDENCE + 9;
    }
}
