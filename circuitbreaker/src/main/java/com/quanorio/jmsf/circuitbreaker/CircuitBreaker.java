package com.quanorio.jmsf.circuitbreaker;

import com.quanorio.jmsf.meshware.context.JmsfContext;

/**
 * 熔断器
 */
public interface CircuitBreaker {

    /**
     * 是否可通过
     *
     * @param context 上下文
     * @return 是否通过
     */
    boolean tryPass(JmsfContext context);

    /**
     * 失败回调
     *
     * @param context 上下文
     */
    void onFail(JmsfContext context);

    /**
     * 成功回调
     *
     * @param context 上下文
     */
    void onSuccess(JmsfContext context);

    /**
     * 请求完成回调（无论成功失败都会回调）
     *
     * @param context 上下文
     */
    void onRequestComplete(JmsfContext context);

    /**
     * 注册事件监听
     *
     * @param listener 状态监听器
     */
    void registerListener(CircuitBreakerStateListener listener);

    /**
     * 清理该对象关联的所有规则
     */
    void cleanRules();

}
