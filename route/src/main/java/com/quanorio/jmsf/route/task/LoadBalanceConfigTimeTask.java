/*
 * Polls a Consul key holding this service's load-balance settings and pushes changes into the
 * shared RouteConfigProperties bean. Each run issues a blocking KV query carrying the last seen
 * Consul index; only when the index changes is the stored JSON parsed and its load-balance, retry
 * and timeout values copied into the bean, followed by an EnvironmentChangeEvent naming the
 * watched key. Whatever happens, run reschedules itself on the Timer one interval later, so the
 * task keeps polling after errors.
 */
package com.quanorio.jmsf.route.task;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quanorio.jmsf.core.entity.Metadata;
import com.quanorio.jmsf.core.route.RouteConfigProperties;
import com.quanorio.jmsf.core.util.TimeUtil;
import com.quanorio.jmsf.meshware.common.timer.TimeTask;
import com.quanorio.jmsf.meshware.common.timer.Timer;
import com.quanorio.jmsf.meshware.context.GlobalContext;
import com.quanorio.jmsf.meshware.option.ConfigOptions;
import com.quanorio.jmsf.meshware.spring.context.ApplicationContextUtil;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.context.environment.EnvironmentChangeEvent;
import org.springframework.util.StringUtils;

public class LoadBalanceConfigTimeTask implements TimeTask {

    private static final Logger log = LoggerFactory.getLogger(LoadBalanceConfigTimeTask.class);
    /**
     * Wait time of the blocking KV query.
     */
    private Long waitTime = 50L;

    /**
     * Last Consul index seen; it starts at -1 so the first response always counts as a change.
     */
    private volatile Long queryIndex = -1L;

    /**
     * Name of the task.
     */
    private final String name;

    /**
     * Interval between run() executions.
     */
    protected final int interval;

    /**
     * Next execution time.
     */
    protected long time;

    private Metadata metadata;

    private ConfigOptions configOptions;

    private ConsulClient consulClient;

    private final String loadBalanceKey;

    /**
     * Key set sent with each EnvironmentChangeEvent; it holds only loadBalanceKey.
     */
    private final Set<String> watchKeys;

    public LoadBalanceConfigTimeTask(String name, int interval, Metadata metadata, ConfigOptions configOptions) {
        this.name = name;
        this.interval = interval;
        this.metadata = metadata;
        this.configOptions = configOptions;
        this.consulClient = new ConsulClient(configOptions.getHost(), configOptions.getPort());
        this.loadBalanceKey = getLoadBalanceKey(metadata);
        this.watchKeys = new HashSet<String>() {{
            this.add(loadBalanceKey);
        }};
    }

    public String getName() {
        return this.name;
    }

    public long getTime() {
        return this.time;
    }

    public void run() {
        try {
            // A blank token is sent as null so the query goes out without one; waitTime and
            // queryIndex make this a blocking query on the key.
            Response<GetValue> valueResponse = consulClient.getKVValue(loadBalanceKey, StringUtils.hasText(configOptions.getToken()) ? configOptions.getToken() : null, new QueryParams(waitTime, queryIndex));
            // An unchanged index means the key was not modified, so nothing is parsed or
            // published.
            if (valueResponse != null && !queryIndex.equals(valueResponse.getConsulIndex())) {
                queryIndex = valueResponse.getConsulIndex();
                // A missing key still advances queryIndex but applies nothing.
                if (valueResponse.getValue() != null) {
                    String value = valueResponse.getValue().getDecodedValue(Charset.defaultCharset());
                    Gson gson = new Gson();
                    RouteConfigProperties data = gson.fromJson(value, new TypeToken<RouteConfigProperties>() {
                    }.getType());
                    RouteConfigProperties routeConfigProperties = ApplicationContextUtil.getBean(RouteConfigProperties.class);
                    // The shared bean is stored even when no new data was applied, and before the
                    // event below, so load balancers rebuilt by its listener read it.
                    GlobalContext.put("loadBalanceConfig", routeConfigProperties);

                    // JSON that parses to null leaves the bean's values unchanged and publishes no
                    // event.
                    if (Objects.nonNull(data)) {
                        routeConfigProperties.setLoadBalance(data.getLoadBalance());
                        routeConfigProperties.setRetry(data.getRetry());
                        routeConfigProperties.setTimeoutInMilliseconds(data.getTimeoutInMilliseconds());
                        ApplicationContextUtil.getApplicationContext().publishEvent(new EnvironmentChangeEvent(data, watchKeys));
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Load loadBalance config time task running...watchKey={}", loadBalanceKey);
            }
        } catch (Exception e) {
            log.error("Load LoadBalance config data error!", e);
        }
        // Rescheduling sits outside the try block so a failed query or parse never stops future
        // polls.
        this.time = TimeUtil.now() + this.interval;
        Timer.timer().add(this);
    }

    /**
     * For mesh group g1, namespace ns and service order this gives
     * jmesh/meshgroup/g1/namespace/ns/service/order/loadbalance.
     */
    public static String getLoadBalanceKey(Metadata metadata) {
        return "jmesh/meshgroup/" + metadata.getMeshGroup() + "/namespace/" + metadata.getNamespace() + "/service/" + metadata.getServiceName() + "/loadbalance";
    }
}
