package com.quanorio.jmsf.meshware.entity;

/**
 * Identity tags a caller sends; the code is the HTTP header name.
 */
public enum SystemTag {
    SERVICE_NAME("jmsf-service-name"),
    NAMESPACE("jmsf-namespace"),
    APP("jmsf-app"),
    SERVICE_GROUP("jmsf-service-group"),
    SERVICE_VERSION("jmsf-service-version");

    private final String code;

    SystemTag(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
