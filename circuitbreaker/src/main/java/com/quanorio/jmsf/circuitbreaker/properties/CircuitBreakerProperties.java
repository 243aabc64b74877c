package com.quanorio.jmsf.circuitbreaker.properties;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

/**
 * <p>Description: 断路器配置 </p>
 *
 */
@Data
@Validated
@ConfigurationProperties(CircuitBreakerProperties.PREFIX)
public class CircuitBreakerProperties {

    /**
     * 配置前缀
     */
    public static final String PREFIX = "jmsf.circuit-breaker";

    /**
     * 是否开启断路器，默认开启
     */
    private boolean enabled = true;

    /**
     * 切面获取数据的最大等待时间
     */
    private int waitTimeoutInSecond = 5;
}
