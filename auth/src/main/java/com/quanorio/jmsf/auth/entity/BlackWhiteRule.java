/*
 * Auth rule: a TagRule with a ruleType, where the filter denies requests that match a rule of type
 * 0 and requests that miss a rule of type 1.
 */
package com.quanorio.jmsf.auth.entity;

import com.quanorio.jmsf.meshware.tag.TagRule;

import java.io.Serializable;

import lombok.Data;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * auth tag rule
 *
 */
@Data
public class BlackWhiteRule extends TagRule implements Serializable {

	private static final Logger log = LoggerFactory.getLogger(BlackWhiteRule.class);

	private int ruleType;
}
