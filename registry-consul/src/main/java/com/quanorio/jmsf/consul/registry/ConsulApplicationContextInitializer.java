/*
 * Hooks into context setup: registers JmsfBeanDefinitionRegistryPostProcessor with the context and
 * switches Spring Cloud Consul heartbeats on through the system-properties source.
 */
package com.quanorio.jmsf.consul.registry;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.MutablePropertySources;
import org.springframework.core.env.StandardEnvironment;

/**
 * 实现ApplicationContextInitializer接口，动态注入自定义bean
 */
public class ConsulApplicationContextInitializer implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    @Override
    public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
        // 注册JmsfBeanDefinitionRegistryPostProcessor
        configurableApplicationContext.addBeanFactoryPostProcessor(new JmsfBeanDefinitionRegistryPostProcessor());
        // 向系统属性添加相关配置参数
        MutablePropertySources systemSources = configurableApplicationContext.getEnvironment().getPropertySources();
        // The environment must hold the standard system-properties source; if it is absent, get
        // returns null and the put below fails.
        MapPropertySource propertySource = (MapPropertySource) systemSources.get(StandardEnvironment.SYSTEM_PROPERTIES_PROPERTY_SOURCE_NAME);
        // System properties rank above application config files, so this value wins over a
        // heartbeat setting made there.
        propertySource.getSource().put("spring.cloud.consul.discovery.heartbeat.enabled", true);
    }
}
