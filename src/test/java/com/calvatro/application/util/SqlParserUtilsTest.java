/*
 * Tests SqlParserUtils.addCompanyIdCondition with company id 7. A plain SELECT gets "a.company_id
 * = 7" ANDed onto its WHERE, outer joins are tied to the FROM table's company_id, and statements
 * it does not handle come back unchanged.
 */
package com.calvatro.application.util;

import static org.junit.Assert.assertEquals;

import com.calvatro.architecture.caddy.SystemContext;

import org.junit.Before;
import org.junit.Test;

public class SqlParserUtilsTest {
    /**
     * Runs before each test, on the test's own thread, because the company id is thread-local.
     */
    @Before
    public void setCompany() {
        SystemContext.setCompanyId(7L);
    }

    @Test
    public void limitsSelectToTheCurrentCompany() {
        // The OR pair is wrapped in parentheses before the AND is added. Without them, "a.id = 1
        // OR a.id = 2 AND a.company_id = 7" would return id 1 for any company.
        assertEquals("SELECT a.id FROM item a LEFT JOIN item b ON (b.id = a.parent_id OR b.id IS NULL)"
                + " AND a.company_id = b.company_id WHERE (a.id = 1 OR a.id = 2) AND a.company_id = 7",
                SqlParserUtils.addCompanyIdCondition("select a.id from item a left join item b"
                        + " on b.id = a.parent_id or b.id is null where a.id = 1 or a.id = 2"));
    }

    @Test
    public void tiesOuterJoinsToTheFromTableAndLeavesInnerJoins() {
        // A RIGHT JOIN adds company_id to its USING list, and a FULL JOIN with no condition gets
        // an ON. A plain JOIN keeps its own ON.
        assertEquals("SELECT * FROM a RIGHT JOIN b USING (id, company_id) WHERE a.company_id = 7",
                SqlParserUtils.addCompanyIdCondition("SELECT * FROM a RIGHT JOIN b USING (id)"));
        assertEquals("SELECT * FROM a FULL JOIN b ON a.company_id = b.company_id WHERE a.company_id = 7",
                SqlParserUtils.addCompanyIdCondition("SELECT * FROM a FULL JOIN b"));
        assertEquals("SELECT * FROM a JOIN b ON a.id = b.id WHERE a.company_id = 7",
                SqlParserUtils.addCompanyIdCondition("SELECT * FROM a JOIN b ON a.id = b.id"));
    }

    @Test
    public void leavesOtherStatementsAsTheyAre() {
        // A subquery in FROM, an UPDATE and unparseable text are all expected back exactly as
        // given.
        String subquery = "SELECT * FROM (SELECT id FROM item) t";
        assertEquals(subquery, SqlParserUtils.addCompanyIdCondition(subquery));
        String update = "UPDATE item SET name = 'x'";
        assertEquals(update, SqlParserUtils.addCompanyIdCondition(update));
        String broken = "SELECT FROM WHERE";
        assertEquals(broken, SqlParserUtils.addCompanyIdCondition(broken));
    }
}
