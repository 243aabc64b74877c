package com.quanorio.jmsf.meshware.config.consul;

import static com.quanorio.jmsf.meshware.common.event.UpdateEvent.UpdateType.CLEAR;
import static com.quanorio.jmsf.meshware.common.event.UpdateEvent.UpdateType.UPDATE;
import static org.assertj.core.api.Assertions.assertThat;

import com.ecwid.consul.v1.ConsulClient;
import com.quanorio.jmsf.meshware.common.event.UpdateEvent;
import com.quanorio.jmsf.meshware.common.timer.Timer;
import com.quanorio.jmsf.meshware.config.consul.task.ConsulConfigWatchTask;
import com.quanorio.jmsf.meshware.config.consul.task.ConsulDirectoryConfigWatchTask;
import com.quanorio.jmsf.meshware.config.event.ConfigChangeEvent;

import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.consul.ConsulStandIn;

class ConsulWatchTaskTest {

    @Test
    void keyAndDirectoryWatchesTurnIndexChangesIntoUpdateAndClear() {
        ConsulStandIn consul = ConsulStandIn.start(0);
        try {
            ConsulClient kv = new ConsulClient("127.0.0.1", consul.getPort());
            kv.setKVValue("w/k", "v1");
            kv.setKVValue("d/a", "1");
            // doExecute is called directly, with no scheduling, so each assertion sees exactly one
            // poll.
            ConsulConfigWatchTask key = new ConsulConfigWatchTask(Timer.timer(), "w/k", null, kv, null);
            ConsulDirectoryConfigWatchTask dir = new ConsulDirectoryConfigWatchTask(Timer.timer(), "d/", null, kv, null);

            assertEvent(key.doExecute(), UPDATE, "v1");
            kv.setKVValue("w/k", "v2");
            assertEvent(key.doExecute(), UPDATE, "v2");
            kv.deleteKVValue("w/k");
            // The key is gone, yet the CLEAR event still carries v2, the last value seen.
            assertEvent(key.doExecute(), CLEAR, "v2");

            // The directory datum keys entries by their full path, with the d/ prefix included.
            assertEvent(dir.doExecute(), UPDATE, Map.of("d/a", "1"));
            kv.setKVValue("d/b", "2");
            assertEvent(dir.doExecute(), UPDATE, Map.of("d/a", "1", "d/b", "2"));
            // deleteKVValues removes every key under the d/ prefix, so the whole directory
            // disappears in one step.
            kv.deleteKVValues("d/");
            assertEvent(dir.doExecute(), CLEAR, Map.of("d/a", "1", "d/b", "2"));
        } finally {
            consul.stop();
        }
    }

    static void assertEvent(ConfigChangeEvent<?> event, UpdateEvent.UpdateType type, Object datum) {
        assertThat(event.getType()).isEqualTo(type);
        assertThat(event.getDatum()).isEqualTo(datum);
    }
}
