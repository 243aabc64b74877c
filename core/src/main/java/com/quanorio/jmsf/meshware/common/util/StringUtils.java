/*
 * True for null or zero-length text; blank text counts as not empty.
 */
package com.quanorio.jmsf.meshware.common.util;

public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
