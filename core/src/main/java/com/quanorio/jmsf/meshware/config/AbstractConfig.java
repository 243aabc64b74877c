/*
 * Base for config-center clients: subclasses supply doStart, doGet and doSubscribe. start runs
 * doStart once even when called from several threads at the same time. subscribe gets a watch task
 * from the subclass and hands it to the shared timer. A new task's time is 0, so it runs at once
 * and then schedules itself again. Publishers are made on first use, one per name.
 */
package com.quanorio.jmsf.meshware.config;

import com.quanorio.jmsf.meshware.common.event.Publisher;
import com.quanorio.jmsf.meshware.common.timer.Timer;
import com.quanorio.jmsf.meshware.config.event.ConfigChangeEventHandler;
import com.quanorio.jmsf.meshware.config.task.AbstractConfigWatchTask;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of config center clients: each subscription is a watch task on the timer.
 */
public abstract class AbstractConfig<T> implements Config {

    protected Timer timer = Timer.timer();

    private final Map<String, Publisher> publishers = new ConcurrentHashMap<>();

    private final AtomicBoolean started = new AtomicBoolean(false);

    public Publisher getPublisher(String name) {
        return publishers.computeIfAbsent(name, Publisher::new);
    }

    @Override
    public void start() {
        if (started.compareAndSet(false, true)) {
            doStart();
        }
    }

    @Override
    public void subscribe(String key, ConfigChangeEventHandler handler) {
        AbstractConfigWatchTask task = doSubscribe(key, handler);
        // A null task means nothing is scheduled for this key.
        if (task != null) {
            timer.add(task);
        }
    }

    public abstract void doStart();

    public abstract CompletableFuture<T> doGet(String key);

    public abstract AbstractConfigWatchTask doSubscribe(String key, ConfigChangeEventHandler eventHandler);
}
