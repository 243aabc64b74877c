/*
 * Turns a Sentinel BlockException into a JSON failure response. The exception's subclass decides
 * the HTTP status, the CommonResponse code and a Chinese message. CommonResponse.failResponse is
 * then serialized to the output stream as UTF-8 JSON.
 */
package com.quanorio.jmsf.circuitbreaker.handler;

import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.csp.sentinel.slots.block.authority.AuthorityException;
import com.alibaba.csp.sentinel.slots.block.degrade.DegradeException;
import com.alibaba.csp.sentinel.slots.block.flow.FlowException;
import com.alibaba.csp.sentinel.slots.system.SystemBlockException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quanorio.jmsf.core.entity.CommonResponse;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;

/**
 * url限流，熔断等异常拦截处理类
 */
public class CustomUrlBlockHandler {

    public void handle(HttpServletRequest request, HttpServletResponse response, BlockException e) throws Exception {
        // Defaults for any other BlockException subtype: the ERROR code, the exception's own
        // message, and whatever status the response already had, since no setStatus call is made
        // on that path.
        CommonResponse.Code responseCode = CommonResponse.Code.ERROR;
        String message = e.getMessage();
        if (e instanceof FlowException) {
            message = "接口已被限流，请稍后再试";
            responseCode = CommonResponse.Code.FLOW_LIMIT;
            // Only a flow block maps to 429. Degrade, system and authority blocks all report 500
            // and differ only in code and message.
            response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
        } else if (e instanceof DegradeException) {
            message = "接口已被熔断，请稍后再试";
            responseCode = CommonResponse.Code.DEGRADE;
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        } else if (e instanceof SystemBlockException) {
            message = "系统规则(负载/....不满足要求)，请稍后再试";
            responseCode = CommonResponse.Code.SYSTEM_BLOCK;
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        } else if (e instanceof AuthorityException) {
            message = "授权规则不通过，请确认访问权限";
            responseCode = CommonResponse.Code.AUTHORITY_BLOCK;
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
        // Encoding and content type are set before the body is written through getOutputStream.
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        response.setContentType("application/json;charset=utf-8");
        ObjectMapper mapper = new ObjectMapper();
        // Null-valued fields are left out of the JSON, so a null message from getMessage on the
        // default path is omitted rather than written as null.
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.writeValue(response.getOutputStream(), CommonResponse.failResponse(responseCode.getValue(), message));
        response.getOutputStream().flush();
    }
}
