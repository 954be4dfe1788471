/*
 * Demo that sets the thread's company id from the first argument and builds MyBatis over an
 * in-memory H2 database whose mapper cache is the given OcacheMybatisProxy. Each remaining
 * argument is rewritten by SqlParserUtils and then selected twice, each time in its own session.
 * The proxy test reuses sessionFactory and select, so both depend on the setup order used here.
 */
package com.calvatro.application;

import com.calvatro.application.mybatis.OcacheMybatisProxy;
import com.calvatro.application.util.SqlParserUtils;
import com.calvatro.architecture.caddy.SystemContext;
import com.calvatro.common.ocache.CacheProxy;

import java.util.List;

import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;

/**
 * README example: args are a company id, then SELECTs. Each SELECT is limited to that company and
 * run twice, in two sessions, through MyBatis with its second-level cache kept in ocache.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // This must run before any SQL is rewritten, because the company id lives in a per-thread
        // SystemContext that addCompanyIdCondition reads. A missing or non-numeric args[0] throws
        // before anything else runs.
        SystemContext.setCompanyId(Long.valueOf(args[0]));
        OcacheMybatisProxy cache = new OcacheMybatisProxy();
        cache.setCacheProxy(new CacheProxy());
        SqlSessionFactory factory = sessionFactory(cache);
        // The loop starts at 1 because args[0] holds the company id, not a query.
        for (int i = 1; i < args.length; i++) {
            String sql = SqlParserUtils.addCompanyIdCondition(args[i]);
            System.out.println(sql);
            System.out.println("first session:  " + select(factory, sql));
            System.out.println("second session: " + select(factory, sql));
        }
    }

    /** Builds MyBatis over a fresh in-memory H2 database, with the mapper's cache-ref on the given cache. */
    public static SqlSessionFactory sessionFactory(Cache cache) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
        // Without it, the tables that example.sql creates would vanish between the unpooled
        // sessions.
        Configuration configuration = new Configuration(new Environment("example", new JdbcTransactionFactory(),
                new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1", null, null)));
        // The cache is registered before the mapper is parsed. Its id is also exposed as the
        // variable cacheId, so ${cacheId} in the mapper XML resolves to this cache.
        configuration.addCache(cache);
        configuration.getVariables().setProperty("cacheId", cache.getId());
        new XMLMapperBuilder(Resources.getResourceAsStream("ExampleMapper.xml"), configuration, "ExampleMapper.xml",
                configuration.getSqlFragments()).parse();
        SqlSessionFactory factory = new SqlSessionFactoryBuilder().build(configuration);
        // The session is autocommit, so the script's inserts are committed for later sessions.
        try (SqlSession session = factory.openSession(true)) {
            ScriptRunner runner = new ScriptRunner(session.getConnection());
            // A null log writer stops ScriptRunner from echoing every statement it runs.
            runner.setLogWriter(null);
            runner.runScript(Resources.getResourceAsReader("example.sql"));
        }
        return factory;
    }

    /**
     * Each call uses its own non-autocommit session. Closing a session that only read data commits
     * its pending second-level cache entries, which is how a later call can be answered from the
     * cache.
     */
    public static List<Object> select(SqlSessionFactory factory, String sql) {
        try (SqlSession session = factory.openSession()) {
            return session.selectList("com.calvatro.application.ExampleMapper.select", sql);
        }
    }
}
