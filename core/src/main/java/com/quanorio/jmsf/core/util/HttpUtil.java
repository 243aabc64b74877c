package com.quanorio.jmsf.core.util;

import com.quanorio.jmsf.meshware.context.GlobalContext;

public class HttpUtil {

    /**
     * The registry's health-check path is never denied or limited.
     *
     * @param servletPath path of the request
     * @return true when the request needs no check
     */
    public static boolean skipCheck(String servletPath) {
        return servletPath != null && servletPath.equals(GlobalContext.getString("healthCheckPath"));
    }
}
