package com.quanorio.jmsf.meshware.tag;

import java.util.List;

import lombok.Data;

/**
 * A rule that holds when all its conditions hold.
 */
@Data
public class TagRule {

    private boolean enabled;

    private int order;

    private List<Condition> conditions;

    @Data
    public static class Condition {

        /**
         * system: a tag of the system tag map; custom: a tag of the custom tag map.
         */
        private String tagType;

        private String key;

        /**
         * = or !=
         */
        private String operator;

        private String value;
    }
}
