/*
 * Builds one SQL query over the cube's measure table that aggregates every measure for a half-open
 * range of cubelet addresses. Construction runs in a fixed order: setup, then the select list,
 * then joins, then the SQL text is generated once and stored. The first address in the range sets
 * the query's shape. For each non-slicer dimension, the query selects the key columns of the
 * member's level (marked for ORDER BY) and of the next generation's level, while slicer dimensions
 * only filter. generateWhere ORs per-address key predicates for non-slicer dimensions and ANDs one
 * filter per slicer dimension, reading the level tables, key column indexes and order-by bits that
 * setup filled in.
 */
package com.zalnenex.mdx.executor;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.CubeCache;
import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.datamodel.CubeletAddress;
import com.zalnenex.mdx.datamodel.DimHierarchy;
import com.zalnenex.mdx.datamodel.DimMember;
import com.ibm.icu.text.UTF16;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

class MeasureSQLGenerator extends AbstractSQLGenerator
{

    MeasureSQLGenerator(CubeletAddress addresses[], int startIdx, int endIdx, CubeCache cubecache)
        throws CubeException
    {
        // Passes the dimension count and the measure table as the only source table to the base
        // generator.
        super(cubecache.getCubeDefinition().getNumDimensions(), new String[]{
            cubecache.getCubeDefinition().getMeasureTableName()
        }, true);
        mIsOrderByColumn = new BitSet();
        mNumDimensionColumns = 0;
        // The cache context decides how member ids are resolved in every later lookupMember call;
        // here it is the cache's default context.
        mCC = cubecache.getDefaultCacheContext();
        initialize(addresses, startIdx, endIdx, cubecache);
    }

    MeasureSQLGenerator(CubeletAddress addresses[], int startIdx, int endIdx, ExecutionContext executioncontext)
        throws CubeException
    {
        super(executioncontext.getCube().getCubeDefinition().getNumDimensions(), new String[]{
            executioncontext.getCube().getCubeDefinition().getMeasureTableName()
        }, true);
        mIsOrderByColumn = new BitSet();
        mNumDimensionColumns = 0;
        // Same construction as the cache-based constructor, but members resolve through the
        // execution's cache context.
        mCC = executioncontext.getCubeCacheContext();
        initialize(addresses, startIdx, endIdx, executioncontext.getCube().getCubeCache());
    }

    private void initialize(CubeletAddress addresses[], int startIdx, int endIdx, CubeCache cubecache)
        throws CubeException
    {
        // The range is [startIdx, endIdx) and must hold at least one address, because setup and
        // the slicer filter read mAddresses[startIdx] unconditionally.
        assert startIdx < endIdx : (new StringBuffer()).append("Indexes: ").append(startIdx).append(", ").append(endIdx).toString();
        mCubeDef = cubecache.getCubeDefinition();
        mDimensions = cubecache.getDimensions();
        mAddresses = addresses;
        mStartIdx = startIdx;
        mEndIdx = endIdx;
        // The order matters: setupSelectList and generateWhere depend on the level tables and key
        // index arrays that setup allocates.
        setup();
        setupSelectList();
        setupJoins();
        mSql = generateSQL();
    }

    /**
     * The select never asks for DISTINCT; the measure expressions are added as aggregations
     * instead.
     */
    protected boolean isDistinctSelectRequired()
    {
        return false;
    }

    /**
     * For each dimension, sizes the per-level tables from the generation of the first address's
     * member. A non-slicer member at generation 2 gives generation 3 and arrays of length 4, with
     * slot 2 holding the member's own level and slot 3 the next level. A slicer member at
     * generation 2 gives length 3, with only slot 2 filled.
     */
    private void setup()
        throws CubeException
    {
        CubeletAddress cubeletaddress = mAddresses[mStartIdx];
        int numDims = mDimensions.length;
        mColumnMap = new int[numDims];
        mDimensionDefs = new com.zalnenex.mdx.CubeDefinition.Dimension[numDims];
        mLevelDefs = new com.zalnenex.mdx.CubeDefinition.Level[numDims][];
        mLevelKeyColIdx = new int[numDims][][];
        int columnTotal = 0;
        for (int dim = 0; dim < numDims; dim++)
        {
            int memberId = cubeletaddress.mAddress[dim];
            assert memberId > -1;
            int generation = mDimensions[dim].lookupMember(mCC, memberId).getLevel().getGeneration();
            // Running total of member generations across dimensions, kept per dimension.
            mColumnMap[dim] = columnTotal += generation;
            mDimensionDefs[dim] = mCubeDef.getDimension(dim);
            if (!cubeletaddress.mIsSlicer[dim])
                generation++;
            mLevelDefs[dim] = new com.zalnenex.mdx.CubeDefinition.Level[generation + 1];
            mLevelKeyColIdx[dim] = new int[generation + 1][];
            // A slicer at generation 0 has nothing to select or filter, so its single-slot arrays
            // stay empty.
            if (generation <= 0)
                continue;
            com.zalnenex.mdx.CubeDefinition.Dimension dimension = mDimensionDefs[dim];
            if (generation > 1 && !cubeletaddress.mIsSlicer[dim])
            {
                com.zalnenex.mdx.CubeDefinition.Level level = dimension.getLevel(generation - 1);
                mLevelDefs[dim][generation - 1] = level;
                // Under this deployment value only one key column index is reserved per level,
                // instead of one per level key.
                if (mDimensions[dim].getHierarchyDeployment() == 32)
                    mLevelKeyColIdx[dim][generation - 1] = new int[1];
                else
                    mLevelKeyColIdx[dim][generation - 1] = new int[level.getNumLevelKeys()];
            }
            com.zalnenex.mdx.CubeDefinition.Level level1 = dimension.getLevel(generation);
            mLevelDefs[dim][generation] = level1;
            if (mDimensions[dim].getHierarchyDeployment() == 32)
                mLevelKeyColIdx[dim][generation] = new int[1];
            else
                mLevelKeyColIdx[dim][generation] = new int[level1.getNumLevelKeys()];
        }

    }

    /**
     * Adds the member-level keys (ordered) and the next-level keys for each non-slicer dimension,
     * then one aggregation per measure. A non-slicer root member has lastLevel 1, so only the next
     * level's keys are selected.
     */
    private void setupSelectList()
    {
        boolean isSlicer[] = mAddresses[mStartIdx].mIsSlicer;
        int i = 0;
        int columnOffset = 0;
        for (int dim = 0; dim < mLevelDefs.length; dim++)
        {
            com.zalnenex.mdx.CubeDefinition.Level levels[] = mLevelDefs[dim];
            int added = 0;
            if (!isSlicer[dim])
            {
                int lastLevel = mLevelDefs[dim].length - 1;
                if (lastLevel > 0)
                {
                    if (lastLevel > 1)
                        added += addLevelKeys(dim, mLevelDefs[dim][lastLevel - 1], lastLevel - 1, columnOffset, true);
                    added += addLevelKeys(dim, mLevelDefs[dim][lastLevel], lastLevel, columnOffset, false);
                }
            }
            // columnOffset counts the select columns contributed by earlier dimensions, so
            // addLevelKeys can turn a per-dimension expression index into a select-list position.
            columnOffset += added;
        }

        int numMeasures = mCubeDef.getNumMeasures();
        for (int m = 0; m < numMeasures; m++)
        {
            com.zalnenex.mdx.CubeDefinition.Measure measure = mCubeDef.getMeasure(m);
            addAggregationExpression(measure.getExpression());
        }

    }

    /**
     * Registers each dimension's joins, and its fact join when one is defined, against that
     * dimension index.
     */
    private void setupJoins()
    {
        for (int i = 0; i < mDimensionDefs.length; i++)
        {
            com.zalnenex.mdx.CubeDefinition.Dimension dimension = mDimensionDefs[i];
            CubeDefinition.DimensionJoin joins[] = dimension.getJoins();
            addJoins(i, joins);
            com.zalnenex.mdx.CubeDefinition.Expression expression = dimension.getFactJoin();
            if (expression != null)
                addJoin(i, expression);
        }

    }

    protected boolean generateWhere()
        throws CubeException
    {
        // The base class reports whether it already wrote a WHERE; if so, this method's groups are
        // attached with AND instead of opening a new WHERE.
        boolean hasWhere = super.generateWhere();
        boolean needsWhere = !hasWhere;
        int numDims = mLevelDefs.length;
        boolean added = false;
        // non-slicer dimensions: one group of predicates per address, joined by OR
        for (int addrIdx = mStartIdx; addrIdx < mEndIdx; addrIdx++)
        {
            CubeletAddress cubeletaddress = mAddresses[addrIdx];
            if (added)
                mBuffer.append(" OR ");
            int needsAnd = 0;
            for (int dim = 0; dim < numDims; dim++)
            {
                com.zalnenex.mdx.CubeDefinition.Level levels[] = mLevelDefs[dim];
                if (levels.length <= 1)
                    continue;
                DimMember dimmember = mDimensions[dim].lookupMember(mCC, cubeletaddress.mAddress[dim]);
                if (cubeletaddress.mIsSlicer[dim])
                    continue;
                // For a non-slicer dimension this slot holds the member's own level. It is below 1
                // only for a root member, which adds no predicate.
                int levelIdx = levels.length - 2;
                if (levelIdx < 1)
                    continue;
                if (needsWhere)
                {
                    mBuffer.append(" WHERE (");
                    needsWhere = false;
                }
                if (hasWhere)
                {
                    mBuffer.append(" AND (");
                    hasWhere = false;
                }
                if (needsAnd != 0)
                    mBuffer.append(" AND ");
                added = true;
                needsAnd = 1;
                // Because SQL binds AND tighter than OR, two addresses over dimensions A and B
                // yield " WHERE (a1 AND b1 OR a2 AND b2)" without inner parentheses.
                addMemberKeyPredicates(dimmember, levels[levelIdx], dim);
            }

        }

        // Closes the single parenthesis opened by the first WHERE or AND of the address groups.
        if (added)
            UTF16.append(mBuffer, ')');
        // slicer dimensions are taken from the first address only
        boolean isSlicer[] = mAddresses[mStartIdx].mIsSlicer;
        boolean openedAnd = false;
        boolean openedWhere = false;
        for (int dim = 0; dim < numDims; dim++)
        {
            com.zalnenex.mdx.CubeDefinition.Level levels[] = mLevelDefs[dim];
            if (levels.length <= 1 || !isSlicer[dim])
                continue;
            // For a slicer, the last slot is the member's own level; a generation-0 slicer is
            // skipped.
            int levelIdx = levels.length - 1;
            if (levelIdx < 1)
                continue;
            if (needsWhere)
            {
                mBuffer.append(" WHERE (");
                needsWhere = false;
                openedWhere = true;
            } else
            if (!openedAnd && !openedWhere)
            {
                mBuffer.append(" AND (");
                openedAnd = true;
            } else
            {
                mBuffer.append(" AND ");
            }
            added = true;
            DimMember member = mDimensions[dim].lookupMember(mCC, mAddresses[mStartIdx].mAddress[dim]);
            if (mDimensions[dim].getHierarchyDeployment() == 32)
            {
                // Connect-by form is chosen whenever the UseConnectBy system property is set,
                // whatever its value.
                if (System.getProperty("UseConnectBy") != null)
                    addRecursiveHierMemberPredicateUsingConnectBy(member, dim);
                else
                    addRecursiveHierMemberPredicate(member, dim, Integer.parseInt(System.getProperty("SQLInListChunkSize", "0")));
            } else
            {
                addMemberKeyPredicates(member, levels[levelIdx], dim);
            }
        }

        if (openedAnd || openedWhere)
            UTF16.append(mBuffer, ')');
        return added;
    }

    /**
     * Writes a member name as a SQL literal, quoted when its level's SQL type needs quoting.
     */
    private void addMemberConstant(DimMember dimmember)
    {
        if (needsQuote(dimmember.getLevel().getSQLDataType()))
            appendQuotedString(mBuffer, dimmember.getName());
        else
            mBuffer.append(dimmember.getName());
    }

    /**
     * Emits 1-based select positions of the marked columns: with bits 0 and 2 set, the result is "
     * ORDER BY 1,3". Nothing is written if ordering is not required or no column is marked.
     */
    protected void generateOrder()
    {
        int numExpressions = getNumExpressions();
        if (!isOrderByRequired() || mIsOrderByColumn.cardinality() <= 0)
            return;
        mBuffer.append(" ORDER BY ");
        boolean needsComma = false;
        for (int j = 0; j < numExpressions; j++)
            if (mIsOrderByColumn.get(j))
            {
                if (needsComma)
                    UTF16.append(mBuffer, ',');
                needsComma = true;
                mBuffer.append(j + 1);
            }

    }

    /**
     * Wraps a string in single quotes and doubles any embedded quote, so O'Neil becomes 'O''Neil'.
     * Strings without a quote are copied in one append.
     */
    protected static void appendQuotedString(StringBuffer stringbuffer, String s)
    {
        UTF16.append(stringbuffer, '\'');
        if (UTF16.indexOf(s, '\'') == -1)
        {
            stringbuffer.append(s);
        } else
        {
            int length = s.length();
            // Walks by code point, advancing one or two chars, so surrogate pairs are copied
            // intact.
            for (int index = 0; index < length;)
            {
                int ch = UTF16.charAt(s, index);
                if (ch == 39)
                    UTF16.append(stringbuffer, ch);
                UTF16.append(stringbuffer, ch);
                index += UTF16.getCharCount(ch);
            }

        }
        UTF16.append(stringbuffer, '\'');
    }

    // character and date/time SQL types need quoted literals
    private boolean needsQuote(int sqlType)
    {
        switch(sqlType)
        {
        default:
            return false;

        case -1: 
        case 1:
        case 12:
        case 91:
        case 92:
        case 93:
            return true;
        }
    }

    /**
     * Adds each key expression of a level to the dimension's select expressions unless it is
     * already present, and records its select-list column in mLevelKeyColIdx. New expressions take
     * the next value of mNumDimensionColumns, which is shared across dimensions. A reused
     * expression maps to its index within the dimension plus columnOffset. Returns how many
     * columns were actually added.
     */
    private int addLevelKeys(int dim, com.zalnenex.mdx.CubeDefinition.Level level, int levelIdx, int columnOffset, boolean orderBy)
    {
        int added = 0;
        for (int keyIdx = 0; keyIdx < level.getNumLevelKeys(); keyIdx++)
        {
            CubeDefinition.Expression expression = level.getLevelKey(keyIdx);
            int existing = mDimensionExpressions[dim].indexOf(expression);
            int column;
            if (existing == -1)
            {
                addExpr(dim, expression);
                added++;
                column = mNumDimensionColumns++;
            } else
            {
                column = existing + columnOffset;
            }
            if (orderBy)
                mIsOrderByColumn.set(column);
            mLevelKeyColIdx[dim][levelIdx][keyIdx] = column;
        }

        return added;
    }

    /**
     * Writes one "key=value" predicate per member key value, joined with AND. The expressions come
     * from the given level, while the value types come from the member's own level. Null values
     * become IS NULL, booleans become 1 or 0, and the listed character and date/time types are
     * quoted.
     */
    private void addMemberKeyPredicates(DimMember dimmember, com.zalnenex.mdx.CubeDefinition.Level level, int dim)
    {
        Object keyValues[] = dimmember.getMemberKeys().getKeyValues();
        int numKeys = keyValues.length;
        int keyTypes[] = dimmember.getLevel().getKeyTypes();
        boolean needsAnd = false;
        for (int k = 0; k < numKeys; k++)
        {
            if (needsAnd)
                mBuffer.append(" AND ");
            needsAnd = true;
            Object obj = keyValues[k];
            CubeDefinition.Expression expression = level.getLevelKey(k);
            expression.substitute(mBuffer, mNameMaps[dim]);
            if (obj == null)
                mBuffer.append(" IS NULL");
            else
            {
                UTF16.append(mBuffer, '=');
                if (needsQuote(keyTypes[k]))
                    appendQuotedString(mBuffer, obj.toString());
                else
                if (obj instanceof Boolean)
                {
                    if (((Boolean)obj).booleanValue())
                        mBuffer.append("1");
                    else
                        mBuffer.append("0");
                } else
                {
                    mBuffer.append(obj.toString());
                }
            }
        }

    }

    /**
     * Restricts the dimension's member key to the member's key plus the keys of its non-data
     * descendants, using only the first key value of each. With chunkSize 2 and descendants d1,
     * d2, d3, the output is "(key IN (k0,d1) OR key IN (d2,d3))", which caps how many values one
     * IN list holds.
     */
    private void addRecursiveHierMemberPredicate(DimMember dimmember, int dim, int chunkSize)
        throws CubeException
    {
        if (chunkSize > 0)
            UTF16.append(mBuffer, '(');
        StringBuffer memberKeyExpr = new StringBuffer();
        mDimensionDefs[dim].getMemberKey().substitute(memberKeyExpr, mNameMaps[dim]);
        mBuffer.append(memberKeyExpr);
        mBuffer.append(" IN (");
        int keyTypes[] = dimmember.getLevel().getKeyTypes();
        Object obj = dimmember.getMemberKeys().getKeyValues()[0];
        boolean quote = needsQuote(keyTypes[0]);
        if (quote)
            appendQuotedString(mBuffer, obj.toString());
        else
            mBuffer.append(obj.toString());
        // Starts at 1 because the member's own key already occupies the first list slot.
        int countInChunk = 1;
        ArrayList arraylist = new ArrayList();
        dimmember.getDescendants(null, false, 2, arraylist);
        Iterator iterator = arraylist.iterator();
        String orClause;
        boolean needsComma = true;
        while (iterator.hasNext())
        {
            DimMember descendant = (DimMember)iterator.next();
            if (!descendant.isDataMember())
            {
                // start a new IN list once the current one holds chunkSize values
                if (chunkSize > 0 && countInChunk == chunkSize)
                {
                    orClause = (new StringBuffer()).append(") OR ").append(memberKeyExpr).append(" IN (").toString();
                    mBuffer.append(orClause);
                    // Reset to 0 because the value appended just below brings the new list's count
                    // to 1.
                    countInChunk = 0;
                    needsComma = false;
                }
                if (needsComma)
                    UTF16.append(mBuffer, ',');
                obj = descendant.getMemberKeys().getKeyValues()[0];
                if (quote)
                    appendQuotedString(mBuffer, obj.toString());
                else
                    mBuffer.append(obj.toString());
                countInChunk++;
                needsComma = true;
            }
        }
        UTF16.append(mBuffer, ')');
        if (chunkSize > 0)
            UTF16.append(mBuffer, ')');
    }

    /**
     * Lets the database expand the hierarchy instead: the member key must be IN a CONNECT BY
     * subquery that starts at this member's key and follows member-to-parent links through the
     * parent key's table. Both keys are asserted to be single columns, since only their first
     * column is used.
     */
    private void addRecursiveHierMemberPredicateUsingConnectBy(DimMember dimmember, int dim)
        throws CubeException
    {
        StringBuffer memberKeyExpr = new StringBuffer();
        mDimensionDefs[dim].getMemberKey().substitute(memberKeyExpr, mNameMaps[dim]);
        mBuffer.append(memberKeyExpr);
        mBuffer.append(" IN (");
        int keyTypes[] = dimmember.getLevel().getKeyTypes();
        Object obj = dimmember.getMemberKeys().getKeyValues()[0];
        boolean quote = needsQuote(keyTypes[0]);
        assert mDimensionDefs[dim].getParentKey().getColumns().length == 1;
        assert mDimensionDefs[dim].getMemberKey().getColumns().length == 1;
        String table = mDimensionDefs[dim].getParentKey().getColumns()[0].getTable();
        String parentColumn = mDimensionDefs[dim].getParentKey().getColumns()[0].getColumn();
        String memberColumn = mDimensionDefs[dim].getMemberKey().getColumns()[0].getColumn();
        String clause = (new StringBuffer()).append("SELECT ").append(memberColumn).append(" FROM ").toString();
        mBuffer.append(clause);
        mBuffer.append(table);
        clause = (new StringBuffer()).append(" START WITH ").append(memberColumn).append(" = ").toString();
        mBuffer.append(clause);
        if (quote)
            appendQuotedString(mBuffer, obj.toString());
        else
            mBuffer.append(obj.toString());
        mBuffer.append(" CONNECT BY PRIOR ");
        clause = (new StringBuffer()).append(memberColumn).append("=").append(parentColumn).toString();
        mBuffer.append(clause);
        UTF16.append(mBuffer, ')');
    }

    /**
     * Loads a class by name and rethrows a missing class as NoClassDefFoundError, with the
     * original exception as the cause.
     */
    static Class classForName(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

    /**
     * Indexed by select-list column; a set bit puts that column in ORDER BY.
     */
    private BitSet mIsOrderByColumn;
    private CubeDefinition mCubeDef;
    private DimHierarchy mDimensions[];
    private com.zalnenex.mdx.CubeDefinition.Dimension mDimensionDefs[];
    /**
     * Per dimension, a sparse array indexed by generation; only the slots filled by setup are
     * non-null.
     */
    private com.zalnenex.mdx.CubeDefinition.Level mLevelDefs[][];
    private int mColumnMap[];
    private int mNumDimensionColumns;
    /**
     * Shared with the start and end indexes: the address range [mStartIdx, mEndIdx) that the
     * generated WHERE clause covers.
     */
    private CubeletAddress mAddresses[];
    private int mStartIdx;
    private int mEndIdx;
    private CubeCacheContext mCC;
    static Class measureSQLGeneratorClass;
}
