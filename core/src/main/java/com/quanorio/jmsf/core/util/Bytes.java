/*
 * Encodes bytes as standard padded Base64 with the JDK encoder.
 */
package com.quanorio.jmsf.core.util;

import java.util.Base64;

public class Bytes {

    public static String bytes2base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
}
