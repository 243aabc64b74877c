/*
 * A self-rescheduling watch loop. Each run asks doExecute for a change and publishes any it finds,
 * either on the calling thread or through CompletableFuture.runAsync. It then sets its next time
 * one interval later and adds itself back to the timer. time starts at 0, so the first run happens
 * at once, and an Exception from the check is logged without stopping the loop.
 */
package com.quanorio.jmsf.meshware.config.task;

import com.quanorio.jmsf.meshware.common.event.Publisher;
import com.quanorio.jmsf.meshware.common.timer.TimeTask;
import com.quanorio.jmsf.meshware.common.timer.Timer;
import com.quanorio.jmsf.meshware.config.event.ConfigChangeEvent;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches a key: each run publishes the change found, if any, and runs again an interval later.
 */
public abstract class AbstractConfigWatchTask<T> implements TimeTask {

    private static final Logger log = LoggerFactory.getLogger(AbstractConfigWatchTask.class);

    private final Timer timer;

    private final String key;

    private final Publisher publisher;

    private long time;

    public AbstractConfigWatchTask(Timer timer, String key, Publisher publisher) {
        this.timer = timer;
        this.key = key;
        this.publisher = publisher;
    }

    public String getKey() {
        return key;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void run() {
        try {
            ConfigChangeEvent<T> event = doExecute();
            if (event != null) {
                if (isAsync()) {
                    // Runs on the common fork-join pool, and a failure there is not logged here.
                    CompletableFuture.runAsync(() -> publisher.publish(event));
                } else {
                    publisher.publish(event);
                }
            }
        } catch (Exception e) {
            log.error("Watch config error! key={}", key, e);
        }
        // The interval is counted from the end of the run: a run ending at 10000 ms with a 5000 ms
        // interval runs next at 15000.
        time = System.currentTimeMillis() + getIntervalInMs();
        timer.add(this);
    }

    public abstract int getIntervalInMs();

    /**
     * @return true to publish on another thread
     */
    public abstract boolean isAsync();

    /**
     * @return the change found, null for none
     */
    public abstract ConfigChangeEvent<T> doExecute();
}
