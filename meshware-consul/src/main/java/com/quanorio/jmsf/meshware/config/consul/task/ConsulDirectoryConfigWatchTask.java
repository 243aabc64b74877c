/*
 * Watches every key under a Consul prefix with blocking queries and reports the whole set as a
 * key-to-value map. Each doExecute fetches all entries beneath the path, waiting up to 55 seconds
 * for a newer index. A changed index produces an UPDATE with the complete current map, or a CLEAR
 * when the prefix has no entries. The index and the last map persist on the instance between runs.
 */
package com.quanorio.jmsf.meshware.config.consul.task;

import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;
import com.ecwid.consul.v1.Response;
import com.ecwid.consul.v1.kv.model.GetValue;
import com.quanorio.jmsf.meshware.common.event.Publisher;
import com.quanorio.jmsf.meshware.common.event.UpdateEvent;
import com.quanorio.jmsf.meshware.common.timer.Timer;
import com.quanorio.jmsf.meshware.config.event.ConfigChangeEvent;
import com.quanorio.jmsf.meshware.config.event.ConfigChangeEventHandler;
import com.quanorio.jmsf.meshware.config.task.AbstractConfigWatchTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsulDirectoryConfigWatchTask extends AbstractConfigWatchTask<Map<String, String>> {
    private static final Logger log = LoggerFactory.getLogger(ConsulDirectoryConfigWatchTask.class);
    private ConsulClient consulClient;
    /**
     * As in the single-key task, -1 makes the first indexed response count as a change.
     */
    private long consulIndex = -1;
    private String token;
    /**
     * This is set only on UPDATE, so it holds the most recent non-empty map, or null if the prefix
     * never had data.
     */
    private Map<String, String> oldValue;
    private ConfigChangeEventHandler target;

    public ConsulDirectoryConfigWatchTask(Timer currentTimer, String key, Publisher publisher, ConsulClient consulClient, String token) {
        super(currentTimer, key, publisher);
        this.consulClient = consulClient;
        this.token = token;
    }

    public ConsulDirectoryConfigWatchTask(Timer currentTimer, String key, Publisher publisher, ConsulClient consulClient, String token, ConfigChangeEventHandler target) {
        super(currentTimer, key, publisher);
        this.consulClient = consulClient;
        this.token = token;
        this.target = target;
    }

    @Override
    public int getIntervalInMs() {
        return 500;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public String getName() {
        return "consul-directory-config-watch-task";
    }

    @Override
    public ConfigChangeEvent<Map<String, String>> doExecute() {
        // getKVValues returns every entry whose key starts with the path, using the same 55-second
        // wait and last-seen index as the single-key watch.
        Response<List<GetValue>> response = this.consulClient.getKVValues(this.getKey(), this.token, new QueryParams(55, this.consulIndex));
        Long currentIndex = response.getConsulIndex();
        // An unchanged or missing index yields null, meaning no event for this run.
        if (currentIndex != null && currentIndex != this.consulIndex) {
            log.info("[ConsulDirectoryConfigWatchTask] Path : " + this.getKey() + ", current index = " + currentIndex + ", last index = " + this.consulIndex);
            this.consulIndex = currentIndex;
            List<GetValue> curValues = response.getValue();
            // The map is rebuilt from scratch on each change, so keys deleted since the previous
            // poll simply vanish and each event is a full snapshot, not a diff.
            Map<String, String> curValueMap = new HashMap<>();
            if (CollectionUtils.isNotEmpty(curValues)) {
                for (GetValue curValue : curValues) {
                    // Keys are stored as the full Consul keys. For example, path "app/" with an
                    // entry "app/db" maps "app/db" to its decoded value.
                    curValueMap.put(curValue.getKey(), curValue.getDecodedValue());
                }
                if (log.isDebugEnabled()) {
                    log.debug("[ConsulDirectoryConfigWatchTask] Fire Change events with path: " + this.getKey() + ", data: " + curValueMap);
                }
                this.oldValue = curValueMap;
                // currentIndex equals consulIndex here because it was just assigned.
                return new ConfigChangeEvent(null, this.target,
                        UpdateEvent.UpdateType.UPDATE, currentIndex, curValueMap);
            } else if (log.isDebugEnabled()) {
                log.debug("[ConsulDirectoryConfigWatchTask] Fire Change events with path: " + this.getKey() + ", no data, will be clean! ");
            }
            // A null or empty list leads to CLEAR. Its payload is the last map reported by UPDATE,
            // which is not reset on this path.
            return new ConfigChangeEvent(null, this.target,
                    UpdateEvent.UpdateType.CLEAR, this.consulIndex, this.oldValue);
        }
        return null;
    }
}
