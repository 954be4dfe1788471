/*
 * Adapts the MyBatis Cache interface onto a CacheProxy: put, get and remove build a string key by
 * putting cachePrefix in front of the MyBatis key, then hand that key to the proxy. The proxy and
 * prefix come in through the setters. The proxy must be set before getId or any key operation,
 * because each of them dereferences it. Each instance creates its own read-write lock and returns
 * it to MyBatis.
 */
package com.calvatro.application.mybatis;

import com.calvatro.common.ocache.CacheProxy;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.ibatis.cache.Cache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MyBatis cache backed by ocache.
 * Attentions:
 * one attribute is very important, that is cachePrefix, which is prepended to
 * every key so that cached entries of one project stay apart from another's.
 */
public class OcacheMybatisProxy implements Cache {
    private Logger logger = LoggerFactory.getLogger(this.getClass());

    private CacheProxy cacheProxy;
    /**
     * Default prefix; changing it after entries were stored means later lookups build different
     * keys and miss the earlier entries.
     */
    private String cachePrefix = "mybatis-cache";

    private ReadWriteLock lock = new ReentrantReadWriteLock();

    @Override
    public String getId() {
        // The id is derived from the proxy's string form, so it depends on how CacheProxy renders
        // itself.
        return cacheProxy.toString() + "-cache";
    }

    @Override
    public void putObject(Object key, Object value) {
        // A null key or null value is skipped without calling the proxy.
        if (key == null || value == null) {
            return;
        }

        // Key is prefix plus the key's string form, e.g. prefix mybatis-cache and key 42 give
        // mybatis-cache42; the boolean result only feeds the debug log.
        boolean stored = cacheProxy.put(cachePrefix + key, value);
        if (logger.isDebugEnabled()) {
            logger.debug((stored ? "successfully" : "error") + " put key:" + key + " value:" + value + " into ocache ");
        }
    }

    @Override
    public Object getObject(Object key) {
        if (key == null) {
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("get value for key:" + key.toString());
        }

        return cacheProxy.get(cachePrefix + key);
    }

    @Override
    public Object removeObject(Object key) {
        if (key == null) {
            return null;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("remove key:" + key.toString());
        }

        String cacheKey = cachePrefix + key;
        // Read before removing so the old value can be returned to the caller.
        Object value = cacheProxy.get(cacheKey);
        cacheProxy.removeForSaaS(cacheKey);

        return value;
    }

    @Override
    public void clear() {
        if (logger.isDebugEnabled()) {
            logger.debug("clear event occur");
        }
    }

    @Override
    public int getSize() {
        return 0;
    }

    @Override
    public ReadWriteLock getReadWriteLock() {
        return lock;
    }

    public CacheProxy getCacheProxy() {
        return cacheProxy;
    }

    public void setCacheProxy(CacheProxy cacheProxy) {
        this.cacheProxy = cacheProxy;
    }

    public String getCachePrefix() {
        return cachePrefix;
    }

    public void setCachePrefix(String cachePrefix) {
        this.cachePrefix = cachePrefix;
    }

}
