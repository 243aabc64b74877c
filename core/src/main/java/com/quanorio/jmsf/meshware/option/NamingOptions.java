/*
 * Registry settings: host, port and token; an unset port stays 0.
 */
package com.quanorio.jmsf.meshware.option;

import lombok.Data;

/**
 * Registry options.
 */
@Data
public class NamingOptions {

    private String host;

    private int port;

    private String token;
}
