package com.quanorio.jmsf.meshware.config.event;

public interface ConfigChangeEventHandler<T> {

    void handle(ConfigChangeEvent<T> event);

    /**
     * @return whether one key or a directory of keys is watched
     */
    WatchType getWatchType();

    enum WatchType {
        KEY,
        DIR
    }
}
