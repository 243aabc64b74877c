package com.quanorio.jmsf.circuitbreaker.entity;

import com.quanorio.jmsf.meshware.tag.TagRule;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Allows count requests per timeWindow seconds. Limit type 1 counts every request, other types
 * only requests whose tags hit the rule.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class FlowLimitRule extends TagRule {

    private String ruleName;

    private int limitType;

    private int count;

    private int timeWindow;
}
