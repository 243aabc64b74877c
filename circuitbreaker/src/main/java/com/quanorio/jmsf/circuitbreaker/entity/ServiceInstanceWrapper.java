/*
 * Lombok data holder pairing a discovered service instance with a half-open timestamp, both set by
 * the all-arguments constructor.
 */
package com.quanorio.jmsf.circuitbreaker.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import org.springframework.cloud.client.ServiceInstance;

@Data
@AllArgsConstructor
public class ServiceInstanceWrapper {

    private ServiceInstance serviceInstance;

    private long halfOpenTimestamp;

}
