/*
 * Registers Consul config beans when the framework is enabled and Spring Cloud Consul config is on
 * the classpath. It supplies a primary ConsulConfigProperties whose name falls back to the
 * application name. It also supplies a change listener that refreshes scoped beans when
 * configuration changes.
 */
package com.quanorio.jmsf.consul.config;

import com.quanorio.jmsf.consul.config.listener.JmsfConfigChangeListener;
import com.quanorio.jmsf.core.annotation.ConditionalOnJmsfEnabled;
import com.quanorio.jmsf.core.entity.Metadata;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.consul.config.ConsulConfigProperties;
import org.springframework.cloud.context.scope.refresh.RefreshScope;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.util.StringUtils;

/***
 * 配置中心配置相关类
 */
@Configuration
@ConditionalOnJmsfEnabled
@ConditionalOnClass(ConsulConfigProperties.class)
public class ConsulConfigAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(ConsulConfigAutoConfiguration.class);

    /**
     * Primary, so this instance wins over any other ConsulConfigProperties bean when one is
     * injected by type.
     */
    @Bean
    @Primary
    public ConsulConfigProperties consulConfigProperties(Environment env) {
        ConsulConfigProperties properties = new ConsulConfigProperties();
        // Only a blank name is filled in: spring.application.name is used, or "application" when
        // that property is absent.
        if (!StringUtils.hasText(properties.getName())) {
            properties.setName(env.getProperty("spring.application.name", "application"));
        }
        return properties;
    }

    @Bean
    JmsfConfigChangeListener jMeshConfigChangeListener(RefreshScope refresh, Metadata metadata) {
        return new JmsfConfigChangeListener(refresh, metadata);
    }
}
