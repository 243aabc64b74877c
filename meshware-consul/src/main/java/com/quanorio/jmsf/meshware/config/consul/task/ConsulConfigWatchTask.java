/*
 * Polls a single Consul key with blocking queries and turns changes into ConfigChangeEvents. Each
 * doExecute asks Consul for the key, waiting up to 55 seconds for an index newer than the last one
 * seen. The returned Consul index alone decides whether anything changed. The last index and last
 * value persist on the instance between runs, so one instance tracks one key's history.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsulConfigWatchTask extends AbstractConfigWatchTask<String> {
    private static final Logger log = LoggerFactory.getLogger(ConsulConfigWatchTask.class);
    private ConsulClient consulClient;
    /**
     * Starting at -1 means the first response carrying an index counts as a change, so the first
     * poll reports the key's current state.
     */
    private long consulIndex = -1;
    private String token;
    /**
     * Holds the last decoded value, which becomes the payload of the CLEAR event when the key
     * disappears.
     */
    private String currentValue;
    private ConfigChangeEventHandler target;

    /**
     * Without a target the handler stays null, and every event this task creates carries a null
     * handler.
     */
    public ConsulConfigWatchTask(Timer currentTimer, String key, Publisher publisher, ConsulClient consulClient, String token) {
        super(currentTimer, key, publisher);
        this.consulClient = consulClient;
        this.token = token;
    }

    public ConsulConfigWatchTask(Timer currentTimer, String key, Publisher publisher, ConsulClient consulClient, String token, ConfigChangeEventHandler target) {
        super(currentTimer, key, publisher);
        this.consulClient = consulClient;
        this.token = token;
        this.target = target;
    }

    @Override
    public int getIntervalInMs() {
        // There is a 500 ms gap between runs; the blocking query inside a run can itself hold for
        // up to 55 seconds.
        return 500;
    }

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public String getName() {
        return "consul-config-watch-task";
    }

    @Override
    public ConfigChangeEvent<String> doExecute() {
        // QueryParams(55, index) sets a 55-second wait and the last index, so Consul answers when
        // the index moves past it or when the wait ends.
        Response<GetValue> response = this.consulClient.getKVValue(this.getKey(), this.token, new QueryParams(55, this.consulIndex));
        Long currentIndex = response.getConsulIndex();
        // An equal index means the wait ran out with no change, and a null index gives no basis
        // for comparison; both return null, meaning no event.
        if (currentIndex != null && currentIndex.longValue() != this.consulIndex) {
            log.info("[ConsulConfigWatchTask]Key : " + this.getKey() + ", current index = " + currentIndex + ", last index = " + this.consulIndex);
            this.consulIndex = currentIndex.longValue();
            GetValue value = response.getValue();
            // A null value means the key is absent. The CLEAR event carries the previous value so
            // handlers can see what was removed, and the value is reset only after the event is
            // built.
            if (value == null) {
                ConfigChangeEvent<String> event = new ConfigChangeEvent(
                        null, this.target, UpdateEvent.UpdateType.CLEAR, this.consulIndex, this.currentValue);
                this.currentValue = null;
                return event;
            } else {
                // getDecodedValue turns the base64 payload Consul returns into a string.
                String newValue = value.getDecodedValue();
                ConfigChangeEvent<String> event = new ConfigChangeEvent(
                        null, this.target, UpdateEvent.UpdateType.UPDATE, this.consulIndex, newValue);
                this.currentValue = newValue;
                log.info("[ConsulConfigWatchTask]Create Change event with key : " + this.getKey() + ", Changed event : " + event);
                return event;
            }
        }
        return null;
    }


}
