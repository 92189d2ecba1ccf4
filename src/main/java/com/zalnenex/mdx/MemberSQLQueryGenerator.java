/*
 * Builds the SQL that lists the members of one dimension. generateSQL registers the level name and
 * key expressions as select columns, records each level's column positions in mLevelNameColIdx and
 * mLevelKeyColIdx, adds the dimension's joins and its ordering, then hands off to the superclass
 * generator. The overrides here make the select DISTINCT and write the ORDER BY clause. Each step
 * branches on whether the hierarchy deployment is "recursive" (parent-child) or standard, and
 * ordering must come after the levels because it reuses their columns.
 */
package com.zalnenex.mdx;

import com.zalnenex.mdx.CubeDefinition.Dimension;
import com.zalnenex.mdx.CubeDefinition.Expression;
import com.zalnenex.mdx.CubeDefinition.Level;
import com.zalnenex.mdx.CubeDefinition.OrderExpression;
import com.zalnenex.mdx.executor.AbstractSQLGenerator;

import java.util.ArrayList;
import java.util.Iterator;

public
class MemberSQLQueryGenerator extends AbstractSQLGenerator {
    
    public MemberSQLQueryGenerator(Dimension dim, boolean top) {
        // Every expression list, column-index array and name map this class uses is slot 0.
        super(1, null, top);
        mDimension = dim;        
        mOrderExpressions = new ArrayList();
    }
    
    public MemberSQLQueryGenerator(Dimension dim) {
        this(dim, true);
    }

    private void addLevelExpressions(Dimension dim) {
        // pertinent method is determined by whether dimension is recursive/parent-child
        if (dim.getHierarchyDeployment().equals("recursive"))
            addLevelExpressionsRecursiveDeployment(dim);
        else
            // standard star/snowflake organization
            addLevelExpressionsStandardDeployment(dim);
    }
        
    private void addLevelExpressionsStandardDeployment(Dimension dim) {
        int levelCount = dim.getNumLevels();

        mLevelNameColIdx = new int[1][levelCount];
        mLevelKeyColIdx = new int[1][levelCount][];
        for (int j = 1; j < levelCount; j++) {
            Level lvl = dim.getLevel(j);
            Expression expr = lvl.getExpression();
            // A column is added only when the expression is not already selected, so equal
            // expressions share one column; e.g. a level whose name expression takes column 0 and
            // whose single key equals that expression gets key index 0 rather than a new column 1.
            int columnIdx = mDimensionExpressions[0].indexOf(expr);
            if (columnIdx == -1) {
                columnIdx = mDimensionExpressions[0].size();
                addExpr(0, expr);
            }
            mLevelNameColIdx[0][j] = columnIdx;

            int levelKeyCount = lvl.getNumLevelKeys();
            mLevelKeyColIdx[0][j] = new int[levelKeyCount];
            for (int k = 0; k < levelKeyCount; k++) {
                Expression levelKey = lvl.getLevelKey(k);
                columnIdx = mDimensionExpressions[0].indexOf(levelKey);
                if (columnIdx == -1) {
                    columnIdx = mDimensionExpressions[0].size();
                    addExpr(0, levelKey);
                }
                mLevelKeyColIdx[0][j][k] = columnIdx;
            }
        }
    }
    
    /** We build expressions to query name and key sets for parent dimension (top-level)
     * and children dimension (lowest level).
     */  
    private void addLevelExpressionsRecursiveDeployment(Dimension dim) {    
        // Two pseudo-levels: index 0 for the parent (top) and index 1 for the child members, each
        // with exactly one key column.
        mLevelNameColIdx = new int[1][2];
        mLevelKeyColIdx = new int[1][2][];
        mLevelKeyColIdx[0][0] = new int[1];
        mLevelKeyColIdx[0][1] = new int[1];
        // parent dims have a single key which is the parent id
        // children dims have a single name and a single key
    
        // process parent dimension first, treating it as top-level 
        Expression rootKey = dim.getParentKey();
        addExpr(0, rootKey);
        // The hard-coded column 0 relies on the parent key being the first expression added, so it
        // serves as both name and key of the top level.
        mLevelKeyColIdx[0][0][0] = 0;
        mLevelNameColIdx[0][0] = 0;
    
        // process children
        Expression memberNameExpr = dim.getMemberExpression();
        addExpr(0, memberNameExpr);
        // The hard-coded 1 relies on the name being the second expression added; no duplicate
        // check is made here.
        mLevelNameColIdx[0][1] = 1;

        Expression memberKey = dim.getMemberKey();
        // The member key reuses column 0 or 1 when it equals the parent key or the member name;
        // otherwise it becomes column 2.
        int columnIdx = mDimensionExpressions[0].indexOf(memberKey);
        if (columnIdx == -1) {
            columnIdx = mDimensionExpressions[0].size();
            addExpr(0, memberKey);
        }
        mLevelKeyColIdx[0][1][0] = columnIdx;
    }
    
    private void addOrderExpressions(Dimension dim) {
        // pertinent method is determined by whether dimension is recursive/parent-child
        if (dim.getHierarchyDeployment().equals("recursive"))
            addOrderExpressionsRecursiveDeployment(dim);
        else
            // standard star/snowflake organization
            addOrderExpressionsStandardDeployment(dim);
    }

    private void addOrderExpressionsStandardDeployment(Dimension dim) {
        int levelCount = dim.getNumLevels();

        for (int j = 1; j < levelCount; j++) {
            Level lvl = dim.getLevel(j);
            int orderByCount = lvl.getNumOrderExpressions();
            if (orderByCount > 0) {
                 for (int k = 0; k < orderByCount; k++) {
                     OrderExpression orderBy = lvl.getOrderExpression(k);
                     mOrderExpressions.add(orderBy);
                     // Explicit order terms are also selected when absent, since with a DISTINCT
                     // select standard SQL needs ORDER BY terms in the select list.
                     if (!mDimensionExpressions[0].contains(orderBy)) {
                         addExpr(0, orderBy);
                     }
                }
            } else {
                // Without explicit terms the level sorts ascending by its own expression, which
                // addLevelExpressionsStandardDeployment already selected.
                Expression expr = lvl.getExpression();
                OrderExpression exprOrder = new OrderExpression(expr, "asc");
                mOrderExpressions.add(exprOrder);
            }
        }
    }
    
    private void addOrderExpressionsRecursiveDeployment(Dimension dim) {
        int orderByCount = dim.getNumMemberOrderExpressions();
        if (orderByCount > 0) {
            for (int k = 0; k < orderByCount; k++) {
                OrderExpression orderBy = dim.getMemberOrderExpression(k);
                mOrderExpressions.add(orderBy);
                if (!mDimensionExpressions[0].contains(orderBy)) {
                    addExpr(0, orderBy);
                }
            }
        }
        // always order on the name of child members
        OrderExpression memberOrder = new OrderExpression(dim.getMemberExpression(), "asc");
        // The ascending member-name term goes last, after any explicit terms, and is skipped when
        // an equal term is already listed.
        if (!mOrderExpressions.contains(memberOrder)) {
            mOrderExpressions.add(memberOrder);
        }
        
    }
    
    protected boolean isDistinctSelectRequired() {
        return true;
    }
    
    protected void generateOrder() {
        // Nothing is written when no ORDER BY is required or no terms were collected; otherwise
        // the terms follow insertion order, comma-separated, each rendered through name map 0.
        if (isOrderByRequired() && mOrderExpressions.size() > 0) {
            boolean found = false;
            Iterator iter = mOrderExpressions.iterator();
            mBuffer.append(" ORDER BY ");
            while (iter.hasNext()) {
                if (found)
                    mBuffer.append(", ");
                OrderExpression order = (OrderExpression) iter.next();
                order.substitute(mBuffer, mNameMaps[0], true);
                found = true;
            }
        }
    }

    protected String generateSQL() throws CubeException {
        addLevelExpressions(mDimension);
        addJoins(0, mDimension.getJoins());
        addOrderExpressions(mDimension);        
        return super.generateSQL();
    }
    
    public String toString() {
        String text = null;
        assert (false);
        try {
            text = getSQL();
        } catch (CubeException e) { }
        
        return text;
    }
    
    /**
     * Terms in ORDER BY order: level by level from the top for standard dimensions, or explicit
     * member terms then the member name for recursive ones.
     */
    private ArrayList mOrderExpressions;    
    private Dimension mDimension;
}
