/*
 * Post-processor that the Consul context initializer adds to the context it sets up; in the
 * bean-definition-registry phase it only remembers the registry it is given, and its bean-factory
 * phase does nothing.
 */
package com.quanorio.jmsf.consul.registry;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;

public class JmsfBeanDefinitionRegistryPostProcessor implements BeanDefinitionRegistryPostProcessor, PriorityOrdered {

    private static final Logger log = LoggerFactory.getLogger(JmsfBeanDefinitionRegistryPostProcessor.class);

    public static final String JMESH_PROPERTIES_BEAN_NAME = "jMeshProperties";

    private final AtomicBoolean registered = new AtomicBoolean(false);

    private BeanDefinitionRegistry beanDefinitionRegistry;

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry beanDefinitionRegistry) throws BeansException {
        // Only the first registry is kept; a later call with another registry leaves the field
        // unchanged.
        if (this.beanDefinitionRegistry == null) {
            this.beanDefinitionRegistry = beanDefinitionRegistry;
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory configurableListableBeanFactory) throws BeansException {
    }

    @Override
    public int getOrder() {
        // PriorityOrdered post-processors run by ascending value, so this comes just behind any at
        // HIGHEST_PRECEDENCE.
        return Ordered.HIGHEST_PRECEDENCE + 10;
    }

}
