package io.meshware.cache.ihc;

import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in, written for this project from its caller: a local String-keyed cache over Caffeine.
 * A missing or expired key is loaded by getValueWhenExpired.
 */
public abstract class AbstractStringSynchronousCache<V> {

    private TimeUnit expireTimeUnit = TimeUnit.MINUTES;

    private long expireDurationAfterAccess = 10;

    private final LoadingCache<String, V> cache;

    protected AbstractStringSynchronousCache() {
        initConfig();
        cache = Caffeine.newBuilder()
                .expireAfterAccess(expireDurationAfterAccess, expireTimeUnit)
                .build(this::getValueWhenExpired);
        initCache(cache);
    }

    /**
     * Sets the expiry before the cache is built.
     */
    public abstract void initConfig();

    /**
     * Fills the cache once it is built.
     */
    public abstract void initCache(LoadingCache<String, V> loadingCache);

    protected abstract V getValueWhenExpired(String key) throws Exception;

    public void setExpireTimeUnit(TimeUnit expireTimeUnit) {
        this.expireTimeUnit = expireTimeUnit;
    }

    public void setExpireDurationAfterAccess(long expireDurationAfterAccess) {
        this.expireDurationAfterAccess = expireDurationAfterAccess;
    }

    public V getValue(String key) {
        return cache.get(key);
    }

    public void putValue(String key, V value) {
        cache.put(key, value);
    }
}
