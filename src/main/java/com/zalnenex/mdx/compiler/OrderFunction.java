/*
 * Sorts the tuples of a set by the value an expression takes for each tuple and, when a target
 * aggregate is given, trims the sorted list with a limit. Evaluation runs in two passes. The first
 * pass evaluates the base set and the order expression through CompilerUtils, and
 * ExprNumericHandler can finish the non-hierarchical selection there. The second pass computes
 * each tuple's key with a GenericAggregator, then sorts and selects. Results and intermediate sets
 * are cached per current tuple in mValues when the expression cache is enabled. The ASC and DESC
 * options first gather each tuple's ancestors so that sort keys can be built from the ancestors'
 * values.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.ArrayArrayValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IExprNumericHandler;
import com.zalnenex.mdx.datamodel.INumericValue;
import com.zalnenex.mdx.datamodel.NumericValue;
import com.zalnenex.mdx.datamodel.StringValue;
import com.zalnenex.mdx.executor.IntermediateResultSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * OrderFunction evaluates a set and an expression, then sorts
 * that set of data tuples by comparing the value of the expressoin
 * so that the members are sorted in the requested order.
 * The sort is stable.
 */
public class OrderFunction extends AbstractSetSpecification
{
    // The set to order.
    private AbstractExpression mSet;
    // The expression to order by.  This is not the same as the set itself.
    private AbstractExpression mOrderExpr;
    // One of the OPT_* ordering options.
    private int mOrderFlags;

    // Sort in ascending order
    public static final int OPT_ASC = 0;  
    // Sort in descending order
    public static final int OPT_DESC = 1; 
    // Sort in ascending order, ignoring the hierarchy
    public static final int OPT_BASC = 2; 
    // Sort in descending order, ignoring the hierarchy
    public static final int OPT_BDESC = 3; 

    // The aggregate expression used for BOTTOM/TOP functions
    private AbstractExpression mTargetAggrExpr;

    // The value of the aggregation of the target expression
    private INumericValue mTargetAggrValue;

    // The type of aggreation for bottom top functionality
    private int mAggrType = 1;

    // Cache of evaluation results keyed by the current tuple.
    private HashMap mValues;
    
	/**
	 * Builds a plain ORDER with no target aggregate; mAggrType keeps its field default of 1, which
	 * makes evaluate append every sorted tuple.
	 */
	public OrderFunction(AbstractExpression set, AbstractExpression orderExpr,
                         int orderFlags)
    {
        mSet = set;
        mOrderExpr = orderExpr;
        mOrderFlags = orderFlags;
        mTargetAggrExpr = null;
        mTargetAggrValue = null;
        mValues = new HashMap();
    }

	/**
	 * Builds the variant with a target aggregate: targetAggrExpr yields the limit, and the bit
	 * flags in aggrType choose how evaluate and ExprNumericHandler apply it.
	 */
	public OrderFunction(AbstractExpression set, AbstractExpression orderExpr,
                         int orderFlags,
                         AbstractExpression targetAggrExpr,
                         int aggrType)
    {
        mSet = set;
        mOrderExpr = orderExpr;
        mOrderFlags = orderFlags;
        mTargetAggrExpr = targetAggrExpr;
        mTargetAggrValue = null;
        mAggrType = aggrType;
        mValues = new HashMap();
    }

    // Create a deep copy.
    public Object clone ()
    {
			// The argument expressions are cloned deeply, while the cache map is a shallow HashMap
			// clone that shares the cached entries; mTargetAggrValue is left null because evaluate
			// recomputes it.
			OrderFunction o= new OrderFunction ((AbstractExpression)mSet.clone(),
			        mOrderExpr != null ? (AbstractExpression)mOrderExpr.clone () : null,
					mOrderFlags,
					mTargetAggrExpr != null ? (AbstractExpression)mTargetAggrExpr.clone () : null,
					mAggrType);
			o.mValues = (HashMap) mValues.clone();
			return o;
    }
    
	 public String getFunctionName ()
	 {
	     return "ORDER";
	 }
	 public String toString()
	 {
	     return "<Order {"+mSet+"}, "+mOrderExpr+">";
	 }
	 public String [] getName()
	 {
       return new String [] {"Order"};
	}

    /**
     * Sets the allowed identifier types for the set argument, then for the optional order
     * expression, and restores the caller's setting afterwards so later expressions verify under
     * their own rules.
     */
    public void Verify (VerificationContext context) throws CubeException
    {
        verifyCurrent (context);
        int v = context.setValidIdentTypes (32);
        mSet.Verify (context);
        if (mOrderExpr != null) {
            context.setValidIdentTypes (640);
            mOrderExpr.Verify (context);
        }
        context.setValidIdentTypes (v);
    }

    public void ResolveNames (VerificationContext context) throws CubeException
    {
        mSet.ResolveNames (context);
        if (mOrderExpr != null) {
            mOrderExpr.ResolveNames(context);
        }
    }

    /**
     * Order the elements in tupleValueList according to the TupleValueComparator.
     * @param tupleValueList
     * @param orderingScheme
     */
    protected static void order(ArrayList tupleValueList,
                                Comparator orderingScheme)
    {
        // Collections.sort is a stable merge sort, so tuples with equal keys keep the order they
        // had in the list.
        Collections.sort(tupleValueList, orderingScheme);
    }

    /**
     * Implements ORDER for all ordering options
     */
    public AbstractValue evaluate(EvaluationContext context)
            throws CubeException
    {
        ExprArgsValue cacheValue = null;
        AbstractValue baseSetVal = null;
        // set to order
        AxisSet setToOrder = null;
        // set to perform evaluation for second pass
        AxisSet evalOrdInTuple = null;
        // array list of ordered tuples
        ArrayList tupList = null;
        // With the expression cache on, a finished result for the current tuple is returned at
        // once; otherwise the cached base set, first-pass set and expression value are reused so
        // they are not evaluated again.
        if (MDXConfig.useExpressionCache() && 
              (cacheValue = (ExprArgsValue) mValues.get(context.getTupleValueContext().
                                                             getCurrentTuple()))
                  != null) {
            if ((mResult =  cacheValue.getExprResult()) != null) {
                return mResult;
            } else {
                setToOrder = cacheValue.getArg0Set();
                evalOrdInTuple = cacheValue.getArg1Set();
                // get the expr value for second pass stored cached value
                baseSetVal = cacheValue.getArg1Value();
            }
        }
        // mResult is reset before any work, and ExprNumericHandler appends into this set during
        // the first pass.
        mResult = new AxisSet();
        boolean firstPass = (context.mPass == 1);
        // A new cache entry is created only when caching is on; with caching off cacheValue stays
        // null and nothing is stored at the end.
        if (cacheValue == null && MDXConfig.useExpressionCache())
            cacheValue = new ExprArgsValue();
        // first evaluate Top/Bottom count expr and count to be selected
        if (mTargetAggrExpr != null) {
            // The target aggregate is evaluated on every call. An error value becomes the result,
            // and a non-numeric value aborts with a runtime type error. Without a target, a limit
            // of 0 is used.
            AbstractValue tmpVal = mTargetAggrExpr.evaluate(context);
            if (tmpVal.isErrorValue()) {
                mResult = tmpVal;
                return mResult;
            }
            if (!(tmpVal instanceof NumericValue)) {
                throw new CubeException.RunTimeObjectTypeException();
            }
            mTargetAggrValue = (INumericValue) tmpVal;
        } else {
            // default values
            mTargetAggrValue = new NumericValue(0);
        }
        // evaluate ORDER base set
        if (setToOrder == null) {
            // The base set is evaluated only when the cache did not supply it; a missing result
            // becomes an empty set, which skips all ordering below.
            AbstractValue tmpVal1 = CompilerUtils.evaluateBaseSet(mSet,
                                                                  cacheValue,
                                                                  mValues,
                                                                  context);
            if (tmpVal1.isErrorValue()) {
                mResult = tmpVal1;
                return mResult;
            }
            if (tmpVal1.isMissingValue()) {
                setToOrder = new AxisSet();
            } else {
                setToOrder = ((IAxisSet)tmpVal1).getAxisSet();
            }
        }
        // Equivalent to requiring a non-null, non-empty set; an empty set returns the empty
        // mResult without caching it.
        if (setToOrder != null &&
            !(setToOrder!=null && setToOrder.getList().isEmpty())) {

            ArrayList baseTupleList = setToOrder.getList();
            ArrayList tupleList = baseTupleList;

            // array list to store the sort key
            ArrayList arrList = null;
            AxisSet newSetToOrder = setToOrder;
            HashMap ancestorMap = null;
            HashMap exprCacheMap = null;
            // For hierarchical options each tuple's ancestor lists are recorded in ancestorMap,
            // and the tuples to evaluate come from newSetToOrder. Their per-tuple values then go
            // to exprCacheMap, while the flat options collect TupleValue keys directly in arrList.
            if (mOrderFlags == OPT_ASC || mOrderFlags == OPT_DESC) { // hierarchical
                ancestorMap = new HashMap();
                newSetToOrder = new AxisSet();
                preProcessForHierarchical(baseTupleList, ancestorMap,
                                          newSetToOrder, context);
                tupleList = newSetToOrder.getList();
                exprCacheMap = new HashMap();
            } else {
                arrList = new ArrayList(tupleList.size());
            }
            assert tupleList != null;
            // nothing to evaluate order expr with, return immediately
            if (tupleList.size() == 0)
                return mResult;

            // evaluate the order expression over the set to order
            if (baseSetVal == null) {
                // In the first pass this returns the evaluated set at once; sorting only happens
                // in a later pass, when either this call or the cache provides evalOrdInTuple.
                evalOrdInTuple = CompilerUtils.evaluateFirstPass(newSetToOrder, mOrderExpr, cacheValue,
                        new ExprNumericHandler(), context, firstPass);
                if (firstPass)
                    return evalOrdInTuple;
            }
            // A second-pass result may already be stored in the cache, for example by
            // ExprNumericHandler during the first pass, and it is then returned as is.
            if (!firstPass && cacheValue!=null && cacheValue.getExprResult()!=null) {
                return cacheValue.getExprResult();
            }
            AxisSet aggrSet = evalOrdInTuple;
            if (aggrSet != null) {
                tupList = aggrSet.getList();
            }
            if (tupList == null)
                tupList = new ArrayList();
            // evaluate ORDER expr within ALL tuples for ORDER tuples value
            TupleValueContext orig;
            // A copy of the tuple value context is pushed so the per-tuple evaluation below does
            // not disturb the caller's context; it is popped by restoreTupleValueContext on both
            // exit paths.
            if ((orig = context.getTupleValueContext()) != null)
                context.setTupleValueContext(new TupleValueContext(orig));
            else
                context.setTupleValueContext(new TupleValueContext(context));

            // The _2 comparators serve the hierarchical options, whose keys are ArrayArrayValue
            // ancestor arrays built by composeSortKeyForTuple; an unknown flag is handled like
            // BASC with plain ascending order.
            Comparator cmp;
            // order using X (B)ASC, X (B)DESC
            switch (mOrderFlags) {
                // order using ASC
            case OPT_ASC:
                cmp = TupleValue.ascendingComparator_2;
                break;
                // order using DESC
            case OPT_DESC:
                cmp = TupleValue.descendingComparator_2;
                break;
                // order as (B)ASC
            case OPT_BASC:
            default:
                cmp = TupleValue.ascendingComparator;
                break;
                // order as (B)DESC
            case OPT_BDESC:
                cmp = TupleValue.descendingComparator;
                break;
            }

            // Splits the tuples into calculated and non-calculated ones so the second pass can be
            // initialised, and the calculated-cell context set, before the aggregator runs.
            IntermediateResultSet irs = new IntermediateResultSet(false);
            irs.processIntermediateResults(tupleList, tupList, context);
            context.initializeSecondPass(tupleList,
                                         irs.getNonCalcTupleList());
            context.setCalcCellResultSetContext(irs);
            GenericAggregator aggregator = null;
            double cmpValue=0.0;

            // The aggregator evaluates mOrderExpr for the tuples, putting TupleValue entries into
            // exprCacheMap (keyed by tuple) or into arrList, and combines the values into one
            // aggregate that the percent cutoff uses.
            if (mOrderFlags == OPT_ASC || mOrderFlags == OPT_DESC) // hierarchical
                aggregator =  new GenericAggregator(tupleList, context,
                                                      mOrderExpr, exprCacheMap, mAggrType, false);
            else
                aggregator = new GenericAggregator(tupleList, context,
                                                   mOrderExpr, arrList, mAggrType, false);
            aggregator.evaluate();
            // Both contexts are restored in the same order on the error path as on the normal
            // path; otherwise the caller would keep this call's calculated-cell and tuple
            // contexts.
            if (aggregator.getAggrValue().isErrorValue()) {
                mResult = aggregator.getAggrValue();
                context.restoreCalcCellResultSetContext();
                context.restoreTupleValueContext();
                return mResult;
            }
            context.restoreCalcCellResultSetContext();
            context.restoreTupleValueContext();

            // Evaluate Expr to TOP/BOTTOM
            if ((mAggrType & 2) != 0) {
                cmpValue = mTargetAggrValue.getDouble()
                    * ((INumericValue)aggregator.getAggrValue()).getDouble()
                    /100.0;
            } else  if((mAggrType & 4) != 0) {
                cmpValue = mTargetAggrValue.getDouble();
            }

            // Sort keys are composed only for the tuples in baseTupleList, so tuples added for
            // evaluation never reach the result; a tuple without a cached value is left out.
            if (mOrderFlags == OPT_ASC || mOrderFlags == OPT_DESC) {// hierarchical ASC or DESC
                arrList = new ArrayList();
                for (int i=0; i<baseTupleList.size(); i++) {
                    AxisTuple tuple = (AxisTuple)baseTupleList.get(i);
                    composeSortKeyForTuple(tuple, (ArrayList)ancestorMap.get(tuple), exprCacheMap, arrList);
                }
            }

            order(arrList, cmp);

            // Flags 1 or 8 keep every sorted tuple. Flags 4 or 2 keep tuples until the running sum
            // of non-missing values reaches cmpValue. With cmpValue 100 and sorted values 60, 30,
            // 20 the sums are 60, 90 and 110, so all three are kept and the loop stops after 20.
            // The first non-missing value is always kept and starts the sum.
            double sum = 0.0;
            boolean valFound = false;
            for (Iterator it = arrList.iterator(); it.hasNext();) {
                TupleValue tv = (TupleValue)it.next();
                if ((mAggrType & 1) != 0
                        || (mAggrType & 8) != 0) {
                    ((AxisSet)mResult).append(tv.getTuple());
                } else if ((mAggrType & 4) != 0
                           || (mAggrType & 2) != 0) {
                    if (!valFound && !tv.getValue().isMissingValue()) {
                        ((AxisSet)mResult).append(tv.getTuple());
                        valFound = true;
                        sum = tv.getDouble();
                    } else if (sum < cmpValue) { // not found or was a missing value
                        ((AxisSet)mResult).append(tv.getTuple());
                        if(! tv.getValue().isMissingValue())
                            sum += tv.getDouble();
                        if(sum >= cmpValue)
                            break; // done
                    }
                }
            }
            // The finished set is cached for this current tuple, so later calls return it from the
            // lookup at the top.
            if (cacheValue != null)
                cacheValue.addExprResult(mResult);
        }
        return mResult;
    }

    /**
     * Fills a fresh list for each tuple through getTupleAncestors, which also receives aset
     * (newSetToOrder in evaluate), and maps the tuple to that list; a tuple listed twice keeps
     * only its last list.
     */
    private void preProcessForHierarchical(ArrayList setToOrder, 
                                       HashMap mAncestorMap, IAxisSet aset,
                                       EvaluationContext context)
    {
        for (int i=0; i<setToOrder.size();i++) {
            AxisTuple tp = (AxisTuple) setToOrder.get(i);
            ArrayList al = new ArrayList();
            tp.getTupleAncestors(aset, al, context);
            mAncestorMap.put(tp, al);

        }
    }

    /**
     * Builds a sort key with one row per dimension member of tp, each row holding the cached
     * expression values of that member's ancestors in list order. It then adds a copy of tp's
     * TupleValue carrying that key to compareTP. A tuple with no cached value adds nothing, and
     * every listed ancestor must have an entry in exprCacheMap.
     */
    private void composeSortKeyForTuple(AxisTuple tp, ArrayList dimMemList, 
                                        HashMap exprCacheMap, 
                                        ArrayList compareTP)
    {
        AbstractValue[][] sortkey = null;
        TupleValue foreignKey = (TupleValue)exprCacheMap.get(tp);
        if (foreignKey == null)
            return;
        if (foreignKey != null)
            sortkey = new AbstractValue[dimMemList.size()][];

        for (int j=0; j<tp.getDimMembers().length; j++) {
            ArrayList ancstList = (ArrayList)dimMemList.get(j);
            sortkey[j] = new AbstractValue[ancstList.size()];
            for (int k=0; k<ancstList.size(); k++) {
                AxisTuple ancTP = (AxisTuple) ancstList.get(k);
                TupleValue ancValue = (TupleValue)exprCacheMap.get(ancTP);
                sortkey[j][k] = ancValue.getValue();
            }
        }
        
        
        // The copy keeps the tuple but replaces its value, so the entry in exprCacheMap keeps its
        // plain value for building other tuples' keys.
        TupleValue retTV = new TupleValue(foreignKey);
        retTV.setValue(new ArrayArrayValue(sortkey));
        compareTP.add(retTV);
    }

    public int getResultType()
    {
        return 32;
    }

    /**
     * Array positions match the indexes setArgument accepts; the third entry is present only when
     * a target aggregate exists.
     */
    public AbstractExpression[] getArguments()
    {
        if (mTargetAggrExpr != null)
            return new AbstractExpression[] {mSet, mOrderExpr,mTargetAggrExpr};
        return new AbstractExpression[] {mSet, mOrderExpr};
    }

    public void setArgument(int index, AbstractExpression expr)
            throws CubeException
    {
        switch (index) {
            case 0: mSet = expr; break;
            case 1: mOrderExpr = expr; break;
            case 2: mTargetAggrExpr = expr; break;
            // Any other index is rejected, so an expression rewrite cannot address an argument
            // that does not exist.
            default: throw new CubeException.ExpressionTransformationException();
        }
    }
    
    
    /**
     * special numeric handler to handle top/bottom 
     */
    
    public class ExprNumericHandler
        implements IExprNumericHandler
    {
        public ExprNumericHandler(){super();}
        /**
         * Passed to CompilerUtils.evaluateFirstPass together with the evaluated set. For flat
         * options it picks the result directly and caches it, so the second pass finds a stored
         * result; hierarchical options return without doing anything.
         */
        public void handleNumeric(AxisSet aset, ExprArgsValue cacheValue) {
            int pos = 0;
            ArrayList alist = aset.getList();
            AbstractValue av1 = cacheValue.getArg1Value();
            // cannot handle BOTTOMSUM, TOPSUM as no knowledge of numerics
            // here
            assert !((mAggrType & 4) != 0 || (mAggrType & 2) != 0)
            ||
                !(av1 instanceof StringValue);
            if (mOrderFlags != OPT_ASC && mOrderFlags != OPT_DESC) { // base
                // Flag 4 sets pos to the target divided by the expression value, rounded up: a
                // target of 100 and a value of 30 give ceil(3.33) = 4. Flag 2 sets pos to a
                // percent of the set size: 10 tuples and a target of 25 give ceil(2.5) = 3.
                if ((mAggrType & 1) != 0
                        || (mAggrType & 8) != 0)
                    mResult = aset;
                else if ((mAggrType & 4) != 0) {
                    pos = (int) Math.ceil(mTargetAggrValue.getDouble()
                            /((INumericValue)av1).getDouble());
                } else if ((mAggrType & 2) != 0) {
                    // set pos as a percentage of the set size
                    pos = (int) Math.ceil(alist.size()*
                            mTargetAggrValue.getDouble()/100);
                }
                // Flag 0x20 takes the last pos tuples, appending from the end so the result is in
                // reverse list order. When pos reaches the set size, the whole list is reversed in
                // place and used. Flag 0x10 keeps the first pos tuples, or the whole set when pos
                // reaches its size.
                if ((mAggrType & 0x20) != 0) {
                    // pick TOP from end of list
                    if (pos < aset.getList().size()) {
                        ListIterator lit = aset.getList().listIterator(
                                aset.getList().size());
                        int cntr = 0;
                        while (lit.hasPrevious()) {
                            ((AxisSet)mResult).append((AbstractValue) lit.previous());
                            cntr++;
                            if (cntr == pos) break;
                        }
                    } else {
                        // reverse the tuples in list
                        Collections.reverse(aset.getList());
                        mResult = aset;
                    }
                } else if ((mAggrType & 0x10) != 0) {
                    // bottom
                    if (pos < aset.getList().size()) {
                        ((AxisSet)mResult).append(aset, 0, pos);
                    } else mResult = aset;
                }
                // The chosen set is stored in the cache entry, and evaluate returns it at once in
                // the second pass.
                cacheValue.addExprResult(mResult);
                return;
            }
            // hierarchical ORDER..
        }
    }
}
