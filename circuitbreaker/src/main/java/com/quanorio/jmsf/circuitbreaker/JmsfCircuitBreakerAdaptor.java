/*
 * Subscribes circuit-breaker rule handlers to a config center, with one watch key per service. The
 * config client is created on the first subscription from the global config options and is shared
 * by every later subscription. Both subscribe methods are synchronized, so concurrent first
 * callers create only one client. When no factory matches the configured type or no host is set,
 * init throws InitializationException before the client is assigned, so the next subscription
 * tries again.
 */
package com.quanorio.jmsf.circuitbreaker;

import com.quanorio.jmsf.circuitbreaker.event.CircuitBreakerRuleChangeEventHandler;
import com.quanorio.jmsf.meshware.MeshPlugin;
import com.quanorio.jmsf.meshware.common.constants.Constants;
import com.quanorio.jmsf.meshware.common.util.StringUtils;
import com.quanorio.jmsf.meshware.config.Config;
import com.quanorio.jmsf.meshware.config.ConfigFactory;
import com.quanorio.jmsf.meshware.config.event.ConfigChangeEventHandler;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.entity.Service;
import com.quanorio.jmsf.meshware.exception.InitializationException;
import com.quanorio.jmsf.meshware.option.ConfigOptions;

import io.joyrpc.extension.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JmsfCircuitBreakerAdaptor {

    private static final Logger log = LoggerFactory.getLogger(JmsfCircuitBreakerAdaptor.class);

    /**
     * 配置中心
     */
    private static Config config;

    /**
     * 获取watch key
     *
     * @param service 服务
     * @return watch key
     */
    public static String getWatchKey(Service service) {
        // Example: mesh group g, namespace ns and service svc give
        // jmesh/meshgroup/g/namespace/ns/service/svc/circuitBreaker.
        return "jmesh/meshgroup/" + GlobalContext.getString(Constants.META_MESH_GROUP.getEnv()) + "/namespace/" + service.getNamespace() + "/service/" + service.getServiceName() + "/circuitBreaker";
    }

    /**
     * 初始化
     */
    private static void init() {
        ConfigOptions configOptions = GlobalContext.getSGConfigOptions();
        final ConfigFactory configFactory = MeshPlugin.CONFIG_FACTORY.get(configOptions.getType());
        if (null == configFactory || StringUtils.isEmpty(configOptions.getHost())) {
            log.error("Create config factory error! configOptions={}", configOptions);
            throw new InitializationException("Init config center error!");
        }
        config = configFactory.getConfig(createURL(configOptions));
        config.start();
    }

    /**
     * 创建configUrl
     *
     * @param configOptions
     * @return configUrl
     */
    private static URL createURL(ConfigOptions configOptions) {
        return URL.valueOf(
                configOptions.getType()
                        + "://" + configOptions.getHost()
                        + ":" + configOptions.getPort()
                        + "?token=" + configOptions.getToken()
        );
    }

    /**
     * 订阅配置中心
     *
     * @param service
     */
    public synchronized static void subscribeConfig(final Service service) {
        // A new rule-change handler is built for every call, so each call registers its own
        // subscription on the key.
        subscribeConfig(getWatchKey(service), new CircuitBreakerRuleChangeEventHandler(service));
    }

    /**
     * 订阅配置中心
     *
     * @param key     watch key
     * @param handler 变更处理器
     */
    public synchronized static void subscribeConfig(final String key, final ConfigChangeEventHandler handler) {
        // This check runs under the class lock, so only the first subscriber creates and starts
        // the client.
        if (null == config) {
            init();
        }
        config.subscribe(key, handler);
    }
}
