/*
 * Keeps the application's rate limit rules in step with a Consul key-value prefix built from the
 * service metadata. Each run makes one Consul blocking query on that prefix. If the index moved,
 * or the data switched between empty and non-empty, the run parses the enabled rules, publishes
 * them to GlobalContext under flowRuleConfig, and clears the filter and interceptor caches.
 * queryIndex and emptySwitch carry state from one run to the next. The task then reschedules
 * itself on the shared Timer, interval later, whether or not the run failed.
 */
package com.quanorio.jmsf.circuitbreaker.task;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.quanorio.jmsf.circuitbreaker.entity.FlowLimitRule;
import com.quanorio.jmsf.circuitbreaker.filter.JmsfFlowLimitFilter;
import com.quanorio.jmsf.circuitbreaker.interceptor.JmsfFlowLimitInterceptor;
import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.core.util.TimeUtil;
import com.quanorio.jmsf.meshware.common.timer.TimeTask;
import com.quanorio.jmsf.meshware.common.timer.Timer;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.option.ConfigOptions;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 限流规则配置任务
 * 接受限流规则配置变更通知，更新应用内限流规则配置
 *
 */
public class FlowRuleConfigTimeTask implements TimeTask {

    private static final Logger log = LoggerFactory.getLogger(FlowRuleConfigTimeTask.class);
    /**
     * 等待时间
     */
    private Long waitTime = 50L;
    /**
     * 索引id
     */
    private volatile Long queryIndex = -1L;
    /**
     * 构造函数参数
     */
    private final String name;
    protected final int interval;

    protected long time;

    private Metadata metadata;

    private ConfigOptions configOptions;
    /**
     * consul 客户端
     */
    private ConsulClient consulClient;
    /**
     * 流控配置key
     */
    private final String flowRuleKey;
    /**
     * key集合
     */
    private final Set<String> watchKeys;
    /**
     * 数据是否为空的开关
     */
    private final AtomicBoolean emptySwitch = new AtomicBoolean(true);

    /**
     * The Consul client and the watched key are built once here from configOptions and metadata.
     * Later runs reuse them and do not read host, port or metadata again.
     */
    public FlowRuleConfigTimeTask(String name, int interval, Metadata metadata, ConfigOptions configOptions) {
        this.name = name;
        this.interval = interval;
        this.metadata = metadata;
        this.configOptions = configOptions;

        consulClient = new ConsulClient(configOptions.getHost(), configOptions.getPort());
        flowRuleKey = getFlowRuleKey(metadata);
        watchKeys = new HashSet<String>() {{
            add(flowRuleKey);
        }};
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public long getTime() {
        // This is the due time set at the end of the previous run, and it stays 0 until the first
        // run finishes.
        return time;
    }

    @Override
    public void run() {
        // Everything inside is caught, so the rescheduling at the end still happens after a Consul
        // or parsing failure.
        try {
            // 阻塞等待处理监听，有数据变更或超时返回
            Response<List<GetValue>> valueResponses = consulClient.getKVValues(flowRuleKey,
                    (StringUtils.hasText(configOptions.getToken())) ? configOptions.getToken() : null,
                    new QueryParams(waitTime, queryIndex));

            // 如果接口返回的数据不为空，且与之前的查询索引值不相等；或者开关状态与值为空不相同，如果相同表示等待就超时了
            if (valueResponses != null && (!queryIndex.equals(valueResponses.getConsulIndex()) || emptySwitch.get() != Objects.isNull(valueResponses.getValue()))) {
                // 设置最新的查询索引值
                queryIndex = valueResponses.getConsulIndex();
                // queryIndex starts at -1, so the first answer with a real index is processed.
                // After that, a wait that times out returns the same index and, if the emptiness
                // has not changed, is skipped. Here a null or empty list means there are no rules.
                if (!CollectionUtils.isEmpty(valueResponses.getValue())) {
                    emptySwitch.set(false);
                    // 处理数据变更
                    Gson gson = new Gson();
                    List<FlowLimitRule> flowLimitRules = new ArrayList<>(valueResponses.getValue().size());
                    for (GetValue getValue : valueResponses.getValue()) {
                        // Values are decoded with the JVM's default charset, so non-ASCII rule
                        // text depends on that setting.
                        String value = getValue.getDecodedValue(Charset.defaultCharset());
                        FlowLimitRule flowLimitRule;
                        try {
                            flowLimitRule = gson.fromJson(value, new TypeToken<FlowLimitRule>() {
                            }.getType());
                        } catch (JsonParseException e) {
                            // A malformed entry is logged and skipped, and the remaining keys
                            // still load.
                            log.error("Parse rate limit rule error! key={}", getValue.getKey(), e);
                            continue;
                        }
                        // Entries that fail to parse or are empty (a folder key) and disabled rules
                        // are dropped, so an all-disabled set publishes an empty list.
                        if (flowLimitRule != null && flowLimitRule.isEnabled()) {
                            flowLimitRules.add(flowLimitRule);
                        }
                    }
                    if (log.isInfoEnabled() && !CollectionUtils.isEmpty(flowLimitRules)) {
                        log.info("Load rate limit rule success! rules={}", flowLimitRules);
                    }
                    // The list is published before the caches are cleared below, so a rebuild
                    // reads the new rules.
                    GlobalContext.put("flowRuleConfig", flowLimitRules);
                }
                else{
                    if (log.isInfoEnabled()) {
                        log.info("No data or all of the rate limit rules will be cleared!");
                    }
                    emptySwitch.set(true);
                    // A fresh empty list replaces the old rules, so readers of flowRuleConfig find
                    // none instead of stale ones.
                    GlobalContext.put("flowRuleConfig", new ArrayList<>());
                }

                // 释放过滤器缓存
                JmsfFlowLimitFilter.clearFlowLimitRule();
                // 释放拦截器缓存
                JmsfFlowLimitInterceptor.clearFlowLimitRule();
            }
            if (log.isDebugEnabled()) {
                log.debug("Load rate limit config time task running...watchKey={}", flowRuleKey);
            }
        } catch (Exception e) {
            log.error("Load rate limit rule config data error!", e);
        }
        // The next run is due interval after this one ends, and the blocking wait is not counted
        // in that interval.
        this.time = TimeUtil.now()+interval;
        Timer.timer().add(this);
    }

    /**
     * 获取流量策略配置key
     * 前缀包含网格组、命名空间、服务名称
     * 后缀为rateLimit
     *
     * @return 返回流量策略配置key
     */
    public static String getFlowRuleKey(Metadata metadata) {
        // For mesh group g, namespace ns and service svc, this gives
        // jmesh/meshgroup/g/namespace/ns/service/svc/rateLimit. getKVValues reads every key under
        // that prefix.
        return "jmesh/meshgroup/" + metadata.getMeshGroup() + "/namespace/"
                + metadata.getNamespace() + "/service/" + metadata.getServiceName() + "/rateLimit";
    }
}
