/*
 * A change event that also carries the handler it is for; Publisher.publish calls that handler.
 * The target is left out of toString but counted in equals and hashCode.
 */
package com.quanorio.jmsf.meshware.config.event;

import com.quanorio.jmsf.meshware.common.event.UpdateEvent;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * A config change, for the handler that subscribed to it.
 */
@Getter
@ToString(callSuper = true, exclude = "target")
@EqualsAndHashCode(callSuper = true)
public class ConfigChangeEvent<T> extends UpdateEvent<T> {

    private final ConfigChangeEventHandler<T> target;

    public ConfigChangeEvent(Object source, ConfigChangeEventHandler<T> target, UpdateType type, long version, T datum) {
        super(source, type, version, datum);
        this.target = target;
    }
}
