/*
 * Rewrites a SQL SELECT so it is limited to the current company, whose id comes from
 * SystemContext.getCompanyId(). The SQL is parsed with JSqlParser. When the body is a plain select
 * whose FROM is a table, each LEFT, RIGHT or FULL join on a table gets a company_id equality
 * between the two tables. The WHERE clause gets the main table's company_id equal to the current
 * id, and the changed tree is printed back to SQL. Non-select statements and SQL that fails to
 * parse come back as the original string; parse failures are logged first.
 */
package com.calvatro.application.util;

import com.calvatro.architecture.caddy.SystemContext;

import java.util.List;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectVisitorAdapter;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlParserUtils {
    private static Logger logger = LoggerFactory.getLogger(SqlParserUtils.class);

    public static String addCompanyIdCondition(String sql) {
        try {
            Statement statement = CCJSqlParserUtil.parse(sql);
            // Non-select statements are returned as the input string, not reprinted.
            if (!(statement instanceof Select)) {
                return sql;
            }
            final Select select = (Select) statement;
            SelectBody selectBody = select.getSelectBody();
            // Only visit(PlainSelect) is overridden, so other select bodies, such as set
            // operations, are left as parsed; sub-selects are not visited either.
            selectBody.accept(new SelectVisitorAdapter() {
                @Override
                public void visit(PlainSelect plainSelect) {
                    FromItem fromItem = plainSelect.getFromItem();
                    // A subquery or other non-table FROM leaves the whole select unchanged, since
                    // every added column is qualified by this table.
                    if (!(fromItem instanceof Table)) {
                        return;
                    }
                    List<Join> joins = plainSelect.getJoins();
                    if (CollectionUtils.isNotEmpty(joins)) {
                        for (Join join : joins) {
                            FromItem rightItem = join.getRightItem();
                            // only outer joins on plain tables get the company condition
                            if (!join.isLeft() && !join.isRight() && !join.isFull()) {
                                continue;
                            }
                            if (!(rightItem instanceof Table)) {
                                continue;
                            }
                            // The added condition always pairs the FROM table with the joined
                            // table, not with earlier joins, e.g. LEFT JOIN b ON a.x = b.x becomes
                            // ON (a.x = b.x) AND a.company_id = b.company_id.
                            Expression onExpression = join.getOnExpression();
                            List<Column> usingColumns = join.getUsingColumns();
                            if (onExpression != null) {
                                EqualsTo equalsTo = new EqualsTo();
                                equalsTo.setLeftExpression(new Column((Table) fromItem, "company_id"));
                                equalsTo.setRightExpression(new Column((Table) rightItem, "company_id"));
                                // The parentheses stop an OR inside the original ON from binding
                                // looser than the added AND.
                                AndExpression and = new AndExpression(new Parenthesis(onExpression), equalsTo);
                                join.setOnExpression(and);
                            } else if (usingColumns != null) {
                                usingColumns.add(new Column("company_id"));
                            } else {
                                // With neither ON nor USING, the equality becomes the only join
                                // condition.
                                EqualsTo equalsTo = new EqualsTo();
                                equalsTo.setLeftExpression(new Column((Table) fromItem, "company_id"));
                                equalsTo.setRightExpression(new Column((Table) rightItem, "company_id"));
                                join.setOnExpression(equalsTo);
                            }
                        }
                    }

                    Expression where = plainSelect.getWhere();
                    // An existing WHERE is wrapped for the same precedence reason, e.g. for
                    // company 7, WHERE a = 1 OR b = 2 becomes WHERE (a = 1 OR b = 2) AND
                    // t.company_id = 7.
                    if (where != null) {
                        EqualsTo equalsTo = new EqualsTo();
                        equalsTo.setLeftExpression(new Column((Table) fromItem, "company_id"));
                        // The id is inlined as a literal, so the returned string holds the company
                        // id read at rewrite time.
                        equalsTo.setRightExpression(new LongValue(SystemContext.getCompanyId()));
                        Expression newWhere = new AndExpression(new Parenthesis(where), equalsTo);
                        plainSelect.setWhere(newWhere);
                    } else {
                        EqualsTo equalsTo = new EqualsTo();
                        equalsTo.setLeftExpression(new Column((Table) fromItem, "company_id"));
                        equalsTo.setRightExpression(new LongValue(SystemContext.getCompanyId()));
                        plainSelect.setWhere(equalsTo);
                    }
                }
            });
            // Printed from the changed tree, so the formatting can differ from the input even when
            // nothing was added.
            return select.toString();
        } catch (JSQLParserException e) {
            // Parse failures are logged with the full stack trace and then fall through to return
            // the original SQL unmodified.
            logger.error("unable to parse sql:" + sql + " reason is:\n" + ExceptionUtils.getFullStackTrace(e));
        }
        return sql;
    }


}
