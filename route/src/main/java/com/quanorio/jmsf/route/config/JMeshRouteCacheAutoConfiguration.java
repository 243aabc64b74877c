/*
 * Registers one ServiceInstanceRequestLocalCache bean when the jmsf-enabled condition holds.
 */
package com.quanorio.jmsf.route.config;

import com.quanorio.jmsf.core.annotation.ConditionalOnJmsfEnabled;
import com.quanorio.jmsf.route.cache.ServiceInstanceRequestLocalCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * jmsf route cache AutoConfiguration
 *
 */
@Configuration
@ConditionalOnJmsfEnabled
public class JMeshRouteCacheAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(JMeshRouteCacheAutoConfiguration.class);

    /**
     * If the application defines its own ServiceInstanceRequestLocalCache, that bean is used
     * instead and this method is skipped.
     */
    @Bean
    @ConditionalOnMissingBean(ServiceInstanceRequestLocalCache.class)
    ServiceInstanceRequestLocalCache serviceInstanceRequestLocalCache() {
        return new ServiceInstanceRequestLocalCache();
    }



}
