package com.quanorio.jmsf.core.util;

public class TimeUtil {

    /**
     * @return the current time in milliseconds
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
