package com.quanorio.jmsf.meshware.common.entity;

public enum ConfigType {
    CONSUL,
    NACOS;

    /**
     * @param code type name, case ignored
     * @return the type, null when unknown
     */
    public static ConfigType codeOf(String code) {
        for (ConfigType type : values()) {
            if (type.name().equalsIgnoreCase(code)) {
                return type;
            }
        }
        return null;
    }
}
