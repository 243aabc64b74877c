/*
 * Adjusts Spring Cloud LoadBalancer settings beans in place after they are initialized, only when
 * jmsfProperties is present and enabled. Retry, sticky-session cookie, hint header and hint map
 * values come from the route configuration, and the zone comes from instance metadata. Each value
 * is copied only when its source has text or is non-empty, so unset route values leave the bean's
 * own settings. The same bean object is always returned.
 */
package com.quanorio.jmsf.route;

import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.core.route.RouteConfigProperties;
import com.quanorio.jmsf.meshware.spring.config.JmsfProperties;

import java.util.Objects;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.cloud.client.loadbalancer.LoadBalancerProperties;
import org.springframework.cloud.loadbalancer.config.LoadBalancerZoneConfig;
import org.springframework.core.Ordered;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 对spring-cloud-load-balancer中的负载均衡配置做些处理。
 *
 */
public class LoadBalancePropertiesBeanPostProcessor implements BeanPostProcessor, Ordered {

    /**
     * jmsfProperties may be null, which turns off every change below. routeConfigProperties and
     * metadata must be non-null whenever it is enabled, because they are read directly.
     */
    private JmsfProperties jmsfProperties;

    private RouteConfigProperties routeConfigProperties;

    private Metadata metadata;

    public LoadBalancePropertiesBeanPostProcessor(JmsfProperties jmsfProperties,
                                                  RouteConfigProperties routeConfigProperties, Metadata metadata) {
        this.jmsfProperties = jmsfProperties;
        this.routeConfigProperties = routeConfigProperties;
        this.metadata = metadata;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName)
            throws BeansException {
        if (bean instanceof LoadBalancerProperties && Objects.nonNull(jmsfProperties) && jmsfProperties.isEnabled()) {
            LoadBalancerProperties properties = (LoadBalancerProperties) bean;

            // Retry is switched on only by a non-empty list of retryable status codes, and the
            // other retry settings are applied only in that case.
            if (!CollectionUtils.isEmpty(routeConfigProperties.getRetryableStatusCodes())) {
                //Enable retry when retryable status codes are configured
                properties.getRetry().setEnabled(true);

                properties.getRetry().setRetryOnAllOperations(routeConfigProperties.isRetryOnAllOperations());
                // Codes already on the bean are kept, and the configured codes are added to them.
                properties.getRetry().getRetryableStatusCodes().addAll(routeConfigProperties.getRetryableStatusCodes());
                //Same retry count for next and same service instance.
                properties.getRetry().setMaxRetriesOnNextServiceInstance(routeConfigProperties.getRetry());
                // A configured retry of 2 sets both the same-instance and next-instance limits to
                // 2.
                properties.getRetry().setMaxRetriesOnSameServiceInstance(routeConfigProperties.getRetry());
            }
            if (StringUtils.hasText(routeConfigProperties.getInstanceIdCookieName())) {
                properties.getStickySession().setInstanceIdCookieName(routeConfigProperties.getInstanceIdCookieName());
            }
            if (StringUtils.hasText(routeConfigProperties.getHintHeaderName())) {
                properties.setHintHeaderName(routeConfigProperties.getHintHeaderName());
            }
            if (!CollectionUtils.isEmpty(routeConfigProperties.getHint())) {
                // Configured hints are merged in, replacing any existing value under the same key.
                properties.getHint().putAll(routeConfigProperties.getHint());
            }
        }

        if (bean instanceof LoadBalancerZoneConfig && Objects.nonNull(jmsfProperties) && jmsfProperties.isEnabled()) {
            LoadBalancerZoneConfig config = (LoadBalancerZoneConfig) bean;
            // A blank metadata zone leaves the zone already set on the config bean.
            if (StringUtils.hasText(metadata.getZone())) {
                config.setZone(metadata.getZone());
            }
        }
        return bean;
    }

    @Override
    public int getOrder() {
        // Highest precedence places this processor first among ordered post-processors, so later
        // ones see the adjusted settings.
        return Ordered.HIGHEST_PRECEDENCE;
    }

}
