/*
 * Config-center settings: type, host, port and token, with Lombok accessors; port defaults to 0.
 */
package com.quanorio.jmsf.meshware.option;

import lombok.Data;

/**
 * Config-center options.
 */
@Data
public class ConfigOptions {

    private String type;

    private String host;

    private int port;

    private String token;
}
