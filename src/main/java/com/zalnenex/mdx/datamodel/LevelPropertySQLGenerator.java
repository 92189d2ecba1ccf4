/*
 * Builds the SQL that reads member properties, either for one level of a dimension or for the
 * members of a recursive dimension. Each constructor adds the dimension's joins and then the
 * select list to query 0: the key columns come first and the attribute expressions follow them.
 * Readers of the result use getNumLevelColumns to find where the keys end and the attributes
 * begin. The generator requests a distinct select and adds a WHERE condition that drops rows whose
 * attributes are all null.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.executor.AbstractSQLGenerator;
import com.ibm.icu.text.UTF16;

class LevelPropertySQLGenerator
    extends AbstractSQLGenerator
{
    /**
     * The select list holds the level's keys in order and then each attribute, so result columns 0
     * to getNumLevelColumns()-1 are keys; for 2 keys and 3 attributes there are 5 columns.
     */
    LevelPropertySQLGenerator(CubeDefinition.Dimension dim, int odim,
                              CubeDefinition.Level lv)
    {
        super(1, null, false);

        // select the level keys followed by the level attributes
        mAttributes = lv.getAttributes();
        assert( mAttributes != null && mAttributes.length > 0 );
        mNumLevelColumns = lv.getNumLevelKeys();

        addJoins(0, dim.getJoins());
        for( int i = 0; i < mNumLevelColumns; i++ ) {
            addExpr(0, lv.getLevelKey(i));
        }
        for( int i = 0; i < mAttributes.length; i++ ) {
            addExpr(0, mAttributes[i].getExpression());
        }
    }

    /**
     * Used for a recursive hierarchy, where a single member key column identifies a member instead
     * of the level keys.
     */
    public LevelPropertySQLGenerator(CubeDefinition.Dimension dim) 
    {
    	super(1, null, false);
        assert( StringValue.equalsIgnoreCase(dim.getHierarchyDeployment(), "recursive") );
    	mAttributes = dim.getMemberAttributes();
    	assert( mAttributes != null && mAttributes.length > 0 );
        
    	addJoins(0, dim.getJoins());
        addExpr(0, dim.getMemberKey());
        mNumLevelColumns = 1;        
        for( int i = 0; i < mAttributes.length; i++ ) {
            addExpr(0, mAttributes[i].getExpression());
        }
    }

    public int getNumAttributeColumns()
    {
        return mAttributes.length;
    }

    public int getNumLevelColumns() {
        return mNumLevelColumns;
    }

    protected boolean isDistinctSelectRequired()
    {
        return true;
    }

    /**
     * Appends to any filters from the base class; with attributes a and b and no filters, the text
     * added is " WHERE (a IS NOT NULL OR b IS NOT NULL)". It returns true because a condition is
     * now always present.
     */
    protected boolean generateWhere()
        throws CubeException
    {
        boolean hasFilters = super.generateWhere();
        // keep only rows where at least one attribute is not null
        if (hasFilters) {
            mBuffer.append(" AND (");
        } else {
            mBuffer.append(" WHERE (");
        }
        boolean bNeedOr = false;
        for (int i = 0; i < mAttributes.length; i++)
        {
            if (bNeedOr) {
                mBuffer.append(" OR ");
            }
            bNeedOr = true;
            // Uses name map 0, the same query index the constructors passed to addJoins and
            // addExpr.
            mAttributes[i].getExpression().substitute(mBuffer, mNameMaps[0]);
            mBuffer.append(" IS NOT NULL");
        }
        UTF16.append(mBuffer, ')');
        return true;
    }

    private CubeDefinition.LevelAttribute[] mAttributes;
    private int mNumLevelColumns;
}
