/*
 * Tests that OcacheMybatisProxy keeps MyBatis second-level cache entries in a CacheProxy under a
 * key prefix. Every proxy built by proxy() shares the one cacheProxy field, so only the prefix
 * separates their entries. JUnit creates a fresh instance for each test, so entries do not carry
 * over between tests.
 */
package com.calvatro.application.mybatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.calvatro.application.Example;
import com.calvatro.common.ocache.CacheProxy;

import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.Test;

public class OcacheMybatisProxyTest {
    private final CacheProxy cacheProxy = new CacheProxy();

    private OcacheMybatisProxy proxy(String cachePrefix) {
        OcacheMybatisProxy proxy = new OcacheMybatisProxy();
        proxy.setCacheProxy(cacheProxy);
        proxy.setCachePrefix(cachePrefix);
        return proxy;
    }

    @Test
    public void secondSessionIsAnsweredFromOcache() throws Exception {
        // The item table and its row named desk come from the setup in Example.sessionFactory.
        SqlSessionFactory factory = Example.sessionFactory(proxy("mybatis-cache"));
        String sql = "SELECT name FROM item WHERE id = 1";
        List<Object> first = Example.select(factory, sql);
        // changed behind MyBatis's back, so only a cached answer still holds the old name
        try (SqlSession session = factory.openSession(true)) {
            // This plain JDBC update bypasses MyBatis, so it does not flush the cache.
            session.getConnection().createStatement().executeUpdate("UPDATE item SET name = 'changed' WHERE id = 1");
        }
        // Checks that the first read saw the database value, not a cached one.
        assertEquals("[{NAME=desk}]", first.toString());
        assertEquals(first, Example.select(factory, sql));
    }

    @Test
    public void keepsEntriesUnderItsPrefix() {
        OcacheMybatisProxy first = proxy("first-");
        first.putObject("key", "value");
        // Expects the stored key to be the prefix followed by the key: "first-" + "key" gives
        // "first-key".
        assertEquals("value", cacheProxy.get("first-key"));
        assertNull(proxy("second-").getObject("key"));
    }

    @Test
    public void removeObjectReturnsTheValueAndRemovesIt() {
        OcacheMybatisProxy proxy = proxy("p-");
        proxy.putObject("key", "value");
        assertEquals("value", proxy.removeObject("key"));
        assertNull(proxy.getObject("key"));
    }

    @Test
    public void storesNothingForANullKeyOrValue() {
        OcacheMybatisProxy proxy = proxy("p-");
        // If a null key were joined to the prefix it would become "p-null"; the test expects
        // nothing to be stored there.
        proxy.putObject(null, "value");
        assertNull(cacheProxy.get("p-null"));
        proxy.putObject("key", "value");
        // A null value must not overwrite the earlier "value".
        proxy.putObject("key", null);
        assertEquals("value", proxy.getObject("key"));
    }
}
