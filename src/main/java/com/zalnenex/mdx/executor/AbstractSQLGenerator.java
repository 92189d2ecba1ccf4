/*
 * Builds one SQL SELECT statement from dimension expressions, dimension join conditions and
 * aggregation expressions registered by a subclass through addExpr, addJoin, addJoins and
 * addAggregationExpression. Fact tables get the aliases f0, f1 and so on. Every other table gets
 * d1, d2 and so on from a counter shared across dimensions, while each dimension keeps its own
 * table-to-alias map seeded with the fact aliases. getSQL builds the SELECT, FROM, WHERE, GROUP BY
 * and ORDER BY clauses into a shared buffer once and caches the text, so every add call has to
 * come before the first getSQL or toString.
 */
package com.zalnenex.mdx.executor;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.ibm.icu.text.UTF16;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class AbstractSQLGenerator {
    private static final String FACT_ALIAS = "f";
    private static final String DIM_ALIAS = "d";
    
    /**
     * Number of dimensions; it sizes the per-dimension arrays and bounds every per-dimension loop.
     */
    private int mNumDimensions;
    private String[] mFactTables;
    protected HashMap [] mNameMaps;                //Map of (table, alias) per dimension
    protected ArrayList [] mDimensionExpressions;  //Expressions goes into select list
    private ArrayList [] mDimensionJoins;          //Expressions taken as AND joins
    /**
     * Total join expressions over all dimensions; WHERE is written only when this is above zero.
     */
    private int mNumJoins;
    private HashMap mFactAliases;
    private ArrayList mAggrExpressions;
    /**
     * Starts at 1 and is shared by all dimensions, so no two dimension aliases in one statement
     * repeat.
     */
    private int mNextAlias;
    private boolean mGroupByRequired;
    /**
     * Count of non-aggregate select expressions; ORDER BY uses it as the number of ordinals to
     * emit.
     */
    private int mNumExpressions;
    private boolean mOrderByRequired;
    protected StringBuffer mBuffer;
    /**
     * Cached result of generateSQL, filled on the first getSQL call.
     */
    protected String mSql;

    /**
     * Left null here and only returned by the getters; any filling is left to subclasses.
     */
    protected int[][] mLevelNameColIdx;
    protected int[][][] mLevelKeyColIdx;

    
    /**
     * At least one dimension is required, otherwise an IllegalArgumentException is thrown. Null
     * fact tables are treated as none.
     */
    protected AbstractSQLGenerator(int numDimensions,  
                                   String[] factTables,
                                   boolean orderByRequired) {
        mLevelNameColIdx = null;
        mLevelKeyColIdx = null;
        mFactAliases = new HashMap();
        mAggrExpressions = new ArrayList();
        mNextAlias = 1;
        mBuffer = new StringBuffer();
        if (numDimensions < 1) {
            throw new IllegalArgumentException();
        }
        mNumDimensions = numDimensions;
        mOrderByRequired = orderByRequired;
        if (factTables == null) {
            mFactTables = new String[0];
        } else {
            mFactTables = factTables;
        }
        //Initialize map that keeps track of all fact tables in SQL statement
        mAggrExpressions = new ArrayList();
        mFactAliases = new HashMap();
        String[] faTableNames = new String[mFactTables.length];
        for (int i = 0; i < faTableNames.length; i++) {
            faTableNames[i] = FACT_ALIAS + i;
            // A fact table name listed twice keeps only its later alias in the map; for example
            // {"sales","sales"} maps sales to f1.
            mFactAliases.put(factTables[i], faTableNames[i]);
        }

        //Initialize map that keeps track of all tables used for each dimension
        mNameMaps = new HashMap[numDimensions];
        mDimensionExpressions = new ArrayList[numDimensions];
        mDimensionJoins = new ArrayList[numDimensions];
        for (int i = 0; i < numDimensions; i++) {
            mNameMaps[i] = new HashMap();
            mDimensionExpressions[i] = new ArrayList();
            mDimensionJoins[i] = new ArrayList();
            //Add fact tables into mNameMaps
            for (int j = 0; j < mFactTables.length; j++) {
                // Seeding each dimension map with the fact aliases lets expressions that name a
                // fact table resolve to its f alias. generateFrom then skips these entries so fact
                // tables are listed once.
                mNameMaps[i].put(mFactTables[j], faTableNames[j]);
            }
        }
    }
    
    /**
     * The order of addExpr calls fixes the select column positions, which ORDER BY refers to by
     * number.
     */
    protected void addExpr(int dimNumber, CubeDefinition.Expression expr) {
        addTables(mNameMaps[dimNumber], expr);
        mDimensionExpressions[dimNumber].add(expr);
        mNumExpressions++;
    }
    
    /**
     * Any aggregation switches on GROUP BY, which then repeats the non-aggregate expressions.
     */
    protected void addAggregationExpression(CubeDefinition.Expression expr) {
        mGroupByRequired = true;
        mAggrExpressions.add(expr);
    }

    protected int getNumAggregatedExpressions() {
        return mAggrExpressions.size();
    }

    protected int getNumExpressions() {
        return mNumExpressions;
    }
    
    protected void addJoin(int dimNumber, CubeDefinition.Expression expr) {
        addTables(mNameMaps[dimNumber], expr);
        mDimensionJoins[dimNumber].add(expr);
        mNumJoins++;
    }
    
    protected boolean isOrderByRequired() {
        return mOrderByRequired;
    }
    
    /**
     * A table gets a new alias only the first time it appears in that dimension's map. For
     * example, "prod" used in dimension 0 and then in dimension 1 becomes d1 and d2, and both
     * appear in FROM.
     */
    private void addTables(HashMap hm, CubeDefinition.Expression expr) {
        CubeDefinition.TableColumn[] cols = expr.getColumns();
        for (int i = 0; i < cols.length; i++) {
            String tableName = cols[i].getTable();
            if (!hm.containsKey(tableName)) {
                hm.put(tableName, DIM_ALIAS + mNextAlias);
                mNextAlias++;
            }
        }
    }
    
    /**
     * Clears the shared buffer after reading it so a later call starts from an empty statement.
     */
    protected String generateSQL() throws CubeException {
        generateSelect();
        generateFrom();
        generateWhere();
        generateGroupBy();
        generateOrder();
        
        String sql = mBuffer.toString();
        mBuffer.setLength(0);
        return sql;
    }
    
    protected void generateSelect() {
        boolean first = false;

        mBuffer.append("SELECT ");
        if (isDistinctSelectRequired()) {
                mBuffer.append("DISTINCT ");
        }            
//Following two method calls must go in the order listed.
        first = addNonAggregationExpressions(first);
        // Aggregates come after all dimension expressions, so ordinals 1 to mNumExpressions in
        // ORDER BY point at the non-aggregate columns.
        first = addToSeparatedList(mAggrExpressions.iterator(), first, ",", mFactAliases);
    }
    
    abstract protected boolean isDistinctSelectRequired();

    private boolean addNonAggregationExpressions(boolean first) {
        for (int i = 0; i < mNumDimensions; i++) {
            first = addToSeparatedList(mDimensionExpressions[i].iterator(), first, ",", mNameMaps[i]);
        }
        return first;
    }
    
    /**
     * The flag means something has already been written, so the separator goes before every item
     * but the first overall. Returning the flag lets callers chain several lists into one clause.
     */
    private boolean addToSeparatedList(Iterator it, boolean first, String separator, Map nameMap) {
        while (it.hasNext()) {
            if (first) {
                mBuffer.append(separator);
            }
            CubeDefinition.Expression e = (CubeDefinition.Expression)it.next();
            e.substitute(mBuffer, nameMap);
            first = true;
        }        
        return first;
    }
    
    protected void generateFrom() {
        boolean first = false;

        //Fact tables are added first; the per-dimension maps then add their
        //remaining tables, skipping the fact tables already listed.
        mBuffer.append(" FROM ");
        first = appendTables(first, mFactAliases, null); //Process fact tables
        for (int i = 0; i < mNameMaps.length; i++) {
            first = appendTables(first, mNameMaps[i], mFactAliases);
        }
    }
    
    /**
     * HashMap iteration order is unspecified, so the order of tables within FROM is not fixed.
     */
    private boolean appendTables(boolean first, HashMap fromMap, HashMap excludeMap) {
        Iterator it = fromMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            String name = (String)entry.getKey();
            //Do not add previous tables into FROM statement
            if (excludeMap != null && excludeMap.containsKey(name)) {
                continue;
            }
            if (first) {
                UTF16.append(mBuffer, ',');
            }
            mBuffer.append(name)
                .append(" ")
                .append(entry.getValue());
            first = true;
        } 
        return first;
    }

    /**
     * Joins from all dimensions are joined by " AND "; the return value tells whether any join was
     * written.
     */
    protected boolean generateWhere() throws CubeException {
        boolean first = false;
        
        if (mNumJoins > 0) {
            //Add joins made by each hierarchy
            mBuffer.append(" WHERE ");
            for (int i = 0; i < mNumDimensions; i++) {
                first = addToSeparatedList(mDimensionJoins[i].iterator(), first, " AND ", 
                                                    mNameMaps[i]);
            }
        }
        return first;
    }

    /**
     * Starts from false because GROUP BY is a fresh list that needs no leading comma.
     */
    protected void generateGroupBy() {
        if (mGroupByRequired && getNumExpressions() > 0) {
            mBuffer.append(" GROUP BY ");
            addNonAggregationExpressions(false);
        }
    }

    /**
     * Emits positional ordinals; for example, with three expressions it appends " ORDER BY 1,2,3".
     */
    protected void generateOrder() {
        if (mOrderByRequired && getNumExpressions() > 0) {
            mBuffer.append(" ORDER BY ");
            for (int i = 0; i < mNumExpressions; i++) {
                if (i != 0) {
                    UTF16.append(mBuffer, ',');
                }
                mBuffer.append(i+1);
            }
        }
    }
    
    protected void addJoins(int dimNumber, CubeDefinition.DimensionJoin[] joins) {
        for (int i = 0; i < joins.length; i++) {
            addJoin(dimNumber, joins[i].getExpression());
        }
    }
    
    
    
    /**
     * Generation runs only once, so expressions added after the first call are not reflected in
     * the returned text.
     */
    public String getSQL() throws CubeException {
        if (mSql == null){
            mSql = generateSQL();
        }
        return mSql;
    }

    /**
     * Turns a generation failure into a fixed message instead of throwing, as toString cannot
     * throw CubeException.
     */
    public String toString() {
    	String str=null;
    	try {
    		str = getSQL();
    	} catch(CubeException e) {
    		str="Error generating SQL!";
    	}
    	return str;
    }    

    public int[][][] getLevelKeyColIdx() {
        return mLevelKeyColIdx;
    }

    public int[][] getLevelNameColIdx() {
        return mLevelNameColIdx;
    }    

}
