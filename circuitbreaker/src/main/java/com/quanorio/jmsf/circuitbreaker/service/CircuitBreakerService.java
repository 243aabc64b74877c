package com.quanorio.jmsf.circuitbreaker.service;

import com.quanorio.jmsf.meshware.context.JmsfContext;

/**
 * 断路器service接口
 * 定义断路器service接口方法
 *
 */
public interface CircuitBreakerService {

    /**
     * 资源请求可用检查
     *
     * @param context 上下文
     * @return 返回检查结果
     */
    boolean tryPass(JmsfContext context);

    /**
     * 处理请求失败
     *
     * @param context 上下文
     */
    void handleFailedRequest(JmsfContext context);

    /**
     * 处理请求成功
     *
     * @param context 上下文
     */
    void handleSuccessRequest(JmsfContext context);

    /**
     * 清除断路器规则，释放不必要的内存
     */
    void cleanRules();
}
