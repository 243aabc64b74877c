/*
 * Service name and namespace pair, with Lombok accessors, equality and constructor.
 */
package com.quanorio.jmsf.meshware.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Service {

    private String serviceName;

    private String namespace;
}
