/*
 * Sets up a string-keyed cache of Long values whose entries expire one hour after last access,
 * which loads no entries at start and answers 0 for any key it loads.
 */
package com.quanorio.jmsf.route.cache;

import com.github.benmanes.caffeine.cache.LoadingCache;

import io.meshware.cache.ihc.AbstractStringSynchronousCache;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Local cache of Long values keyed by string, expiring one hour after last access.
 *
 */
public class ServiceInstanceRequestLocalCache extends AbstractStringSynchronousCache<Long> {

    private static final Logger log = LoggerFactory.getLogger(ServiceInstanceRequestLocalCache.class);

    @Override
    public void initConfig() {
        // The unit and the duration combine into the one-hour expiry, so changing either one alone
        // changes the span.
        this.setExpireTimeUnit(TimeUnit.HOURS);
        this.setExpireDurationAfterAccess(1);
    }

    @Override
    public void initCache(LoadingCache<String, Long> loadingCache) {
        //Do nothing.
    }

    @Override
    protected Long getValueWhenExpired(String s) throws Exception {
        // The same 0 is returned for every key, so an expired or absent entry reads as zero.
        return 0L;
    }
}
