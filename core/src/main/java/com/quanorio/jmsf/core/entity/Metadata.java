/*
 * Mutable bean of identity fields with Lombok getters, setters, equals and hashCode. The core
 * metadata bean leaves instanceId, zone and deployment unset, and port is 0 until set.
 */
package com.quanorio.jmsf.core.entity;

import lombok.Data;

/**
 * This service's identity, built once by the core auto-configuration.
 */
@Data
public class Metadata {

    private String serviceName;

    private String namespace;

    private String app;

    private String group;

    private String meshGroup;

    private String cluster;

    private int port;

    private String localIp;

    private String instanceId;

    private String zone;

    private String deployment;

    private String sdkVersion;

    private String serviceVersion;
}
