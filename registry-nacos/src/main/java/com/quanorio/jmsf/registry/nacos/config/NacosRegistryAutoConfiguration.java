/*
 * Declares a Spring configuration class that defines no beans and is applied only when the
 * ConditionalOnJmsfEnabled condition matches.
 */
package com.quanorio.jmsf.registry.nacos.config;

import com.quanorio.jmsf.core.annotation.ConditionalOnJmsfEnabled;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.context.annotation.Configuration;

/**
 * The ordering targets are given as class-name strings, so this class still loads when the Spring
 * Cloud or Consul registration classes are absent from the classpath.
 */
@Configuration
@ConditionalOnJmsfEnabled
@AutoConfigureAfter(name = {
        "org.springframework.cloud.client.serviceregistry.AutoServiceRegistrationAutoConfiguration",
        "org.springframework.cloud.consul.serviceregistry.ConsulAutoServiceRegistrationAutoConfiguration" })
public class NacosRegistryAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(NacosRegistryAutoConfiguration.class);


}
