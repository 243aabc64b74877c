/*
 * A single constant pairing SPRING with the lower-case type value "spring".
 */
package com.quanorio.jmsf.core.enums;

public enum ServiceType {

    SPRING("spring");

    private final String typeValue;

    ServiceType(String typeValue) {
        this.typeValue = typeValue;
    }

    public String getTypeValue() {
        return typeValue;
    }
}
