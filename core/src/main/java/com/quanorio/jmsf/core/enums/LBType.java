package com.quanorio.jmsf.core.enums;

/**
 * Load-balance strategies.
 */
public enum LBType {
    RANDOM,
    ROUND_ROBIN,
    LEAST_CONN,
    LEAST_REQUEST,
    PASS_THROUGH,
    CONSISTENT_HASH;

    /**
     * @param name strategy name, case ignored
     * @return the strategy, RANDOM for a blank or unknown name
     */
    public static LBType detect(String name) {
        for (LBType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return RANDOM;
    }
}
