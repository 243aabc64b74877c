package com.quanorio.jmsf.meshware.common.timer;

/**
 * A task run by the {@link Timer} at its time.
 */
public interface TimeTask extends Runnable {

    String getName();

    /**
     * @return when to run, in milliseconds
     */
    long getTime();
}
