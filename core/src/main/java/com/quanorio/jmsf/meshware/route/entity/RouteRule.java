package com.quanorio.jmsf.meshware.route.entity;

import com.quanorio.jmsf.meshware.common.entity.RuleExpectation;
import com.quanorio.jmsf.meshware.tag.TagRule;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * When the caller's tags meet the conditions, one expectation is chosen by weight.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class RouteRule extends TagRule {

    private List<RuleExpectation> expectations;
}
