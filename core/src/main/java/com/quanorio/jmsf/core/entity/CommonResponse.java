/*
 * JSON body with an integer code, a message and optional data; Lombok @Data supplies the
 * accessors. Code pairs each kind of refusal with its number, 500 for a general error and 1001 to
 * 1004 for the others.
 */
package com.quanorio.jmsf.core.entity;

import lombok.Data;

/**
 * Body of the JSON answers the SDK writes itself.
 */
@Data
public class CommonResponse {

    private int code;

    private String message;

    private Object data;

    /**
     * Leaves data null; callers pass a number such as Code.FLOW_LIMIT.getValue().
     */
    public static CommonResponse failResponse(int code, String message) {
        CommonResponse response = new CommonResponse();
        response.setCode(code);
        response.setMessage(message);
        return response;
    }

    public enum Code {
        ERROR(500),
        FLOW_LIMIT(1001),
        DEGRADE(1002),
        SYSTEM_BLOCK(1003),
        AUTHORITY_BLOCK(1004);

        private final int value;

        Code(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
