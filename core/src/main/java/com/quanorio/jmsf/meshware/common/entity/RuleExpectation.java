package com.quanorio.jmsf.meshware.common.entity;

import lombok.Data;

/**
 * Instance metadata a route rule expects, with the weight of this choice.
 */
@Data
public class RuleExpectation {

    private String key;

    private String value;

    private int weight;
}
