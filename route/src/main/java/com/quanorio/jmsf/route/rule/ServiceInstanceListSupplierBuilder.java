package com.quanorio.jmsf.route.rule;

import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Spring's builder of this name can only be had from ServiceInstanceListSupplier.builder(); this
 * one hands each step on to it.
 */
public class ServiceInstanceListSupplierBuilder {

    private final org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplierBuilder delegate =
            ServiceInstanceListSupplier.builder();

    public ServiceInstanceListSupplierBuilder withDiscoveryClient() {
        delegate.withDiscoveryClient();
        return this;
    }

    public ServiceInstanceListSupplierBuilder withZonePreference() {
        delegate.withZonePreference();
        return this;
    }

    public ServiceInstanceListSupplierBuilder withHints() {
        delegate.withHints();
        return this;
    }

    public ServiceInstanceListSupplierBuilder withRetryAwareness() {
        delegate.withRetryAwareness();
        return this;
    }

    public ServiceInstanceListSupplierBuilder with(
            org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplierBuilder.DelegateCreator delegateCreator) {
        delegate.with(delegateCreator);
        return this;
    }

    public ServiceInstanceListSupplier build(ConfigurableApplicationContext context) {
        return delegate.build(context);
    }
}
