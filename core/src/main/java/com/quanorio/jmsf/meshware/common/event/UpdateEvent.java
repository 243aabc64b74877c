/*
 * Immutable change record; Lombok builds the four-field constructor, getters, equals and hashCode.
 * UPDATE and CLEAR tell apart new data and removed data.
 */
package com.quanorio.jmsf.meshware.common.event;

import lombok.Data;

/**
 * A change of watched data.
 */
@Data
public class UpdateEvent<T> {

    private final Object source;

    private final UpdateType type;

    private final long version;

    private final T datum;

    public enum UpdateType {
        UPDATE,
        CLEAR
    }
}
