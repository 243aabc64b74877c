package com.quanorio.jmsf.meshware.common.event;

import com.quanorio.jmsf.meshware.config.event.ConfigChangeEvent;

import lombok.Data;

/**
 * Hands an event to its target handler.
 */
@Data
public class Publisher {

    private final String name;

    public void publish(ConfigChangeEvent event) {
        event.getTarget().handle(event);
    }
}
