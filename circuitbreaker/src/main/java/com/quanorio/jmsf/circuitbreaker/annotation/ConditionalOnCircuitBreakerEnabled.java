/*
 * Spring condition that lets a configuration class or bean method apply only when both
 * circuit-breaker enabled properties, in kebab-case and camelCase spelling, allow it. Each
 * property counts as on when absent, so setting either one to false switches the feature off.
 */
package com.quanorio.jmsf.circuitbreaker.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.boot.autoconfigure.condition.AllNestedConditions;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.ConfigurationCondition;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Conditional(ConditionalOnCircuitBreakerEnabled.OnCircuitBreakerEnabledCondition.class)
public @interface ConditionalOnCircuitBreakerEnabled {


    class OnCircuitBreakerEnabledCondition extends AllNestedConditions {

        OnCircuitBreakerEnabledCondition() {
            // REGISTER_BEAN makes the nested property checks run when beans are registered, not
            // while configuration classes are parsed.
            super(ConfigurationCondition.ConfigurationPhase.REGISTER_BEAN);
        }

        @ConditionalOnProperty(value = "jmsf.circuit-breaker.enabled", matchIfMissing = true)
        static class FoundProperty1 {

        }

        @ConditionalOnProperty(value = "jmsf.circuitBreaker.enabled", matchIfMissing = true)
        static class FoundProperty2 {

        }
    }
}
