/*
 * Evaluates a tag rule's conditions in list order against the system or custom tag map and stops
 * at the first one that fails; a rule with a null condition list always hits.
 */
package com.quanorio.jmsf.meshware.tag;

import java.util.Map;
import java.util.Objects;

/**
 * Checks tag rules against tags.
 */
public class TagEngine {

    /**
     * @return true when every condition of the rule holds; a missing tag fails = and passes !=
     */
    public static boolean checkRuleHit(TagRule rule, Map<String, String> systemTagMap, Map<String, String> tagMap) {
        if (rule.getConditions() == null) {
            return true;
        }
        for (TagRule.Condition condition : rule.getConditions()) {
            // Only the tagType "system", in any case, selects the system map; every other type,
            // null included, reads the custom map.
            Map<String, String> tags = "system".equalsIgnoreCase(condition.getTagType()) ? systemTagMap : tagMap;
            String tag = tags == null ? null : tags.get(condition.getKey());
            boolean equal = Objects.equals(tag, condition.getValue());
            boolean holds;
            // String.valueOf turns a null operator into "null", so it reaches default and fails
            // the rule instead of throwing in the switch.
            switch (String.valueOf(condition.getOperator())) {
                case "=":
                    holds = equal;
                    break;
                case "!=":
                    holds = !equal;
                    break;
                default:
                    holds = false;
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }
}
