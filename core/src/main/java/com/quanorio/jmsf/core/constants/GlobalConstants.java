package com.quanorio.jmsf.core.constants;

public class GlobalConstants {

    /**
     * Stands for an HTTP error status where the call itself did not throw.
     */
    public static final Exception MOCK_EXCEPTION = new RuntimeException("Response with an HTTP error status");
}
