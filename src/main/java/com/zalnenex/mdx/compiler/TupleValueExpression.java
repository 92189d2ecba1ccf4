/*
 * Evaluates an expression to a tuple and then either turns it into a one-tuple set or reads the
 * value at that tuple. The argument is always evaluated in pass 0, and a member result is wrapped
 * as a one-member tuple. In pass 1 the result is a set built from the tuple, after applying the
 * first pending calculated member whose hierarchy the tuple lacks. In other passes the same
 * calculated-member step runs; if no calculated member applies, the tuple is merged with the
 * current tuple of the evaluation context's tuple value context and its value is read.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.CalculatedMember;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.executor.ExecutionPlan;

public class TupleValueExpression extends AbstractExpression {
	private AbstractExpression mArg;
	private AbstractValue mTuple;
	private AbstractValue mResult;
    /**
     * When true, the argument must evaluate to a measure member; both Verify and evaluate check
     * this.
     */
    private boolean mCheckMeasure;
	
	public TupleValueExpression(AbstractExpression dim) {
		mArg = dim;
		mTuple = null;
		mResult = null;
        mCheckMeasure = false;
	}
    
    public TupleValueExpression(AbstractExpression dim, boolean checkMeasure) {
        mArg = dim;
        mTuple = null;
        mResult = null;
        mCheckMeasure = checkMeasure;
    }
    
    /**
     * Bit flags; FUNCTION_CURRENT makes pass 1 return a set of one empty tuple without evaluating
     * the argument.
     */
    public static final int FUNCTION_CURRENT = 0x1;
    public static final int FUNCTION_OTHERS = 0x2;
    private int mFuncType = FUNCTION_OTHERS;
    
    public TupleValueExpression(AbstractExpression dim, int funcType) {
        mArg = dim;
        mTuple = null;
        mResult = null;
        mFuncType = funcType;
        mCheckMeasure = false;
    }
	
	public Object clone()
	{
		// The clone is built through the one-argument constructor, so the flags are copied by hand
		// afterwards.
		TupleValueExpression clone = new TupleValueExpression((AbstractExpression)mArg.clone());
        clone.mFuncType = mFuncType;
        clone.mCheckMeasure = mCheckMeasure;
		return clone;
	}

	public String getFunctionName(){
		return "TUPLE VALUE";
	}

	public String toString(){
		return mArg.toString();
	}

	public String[] getName(){
		return new String[] { "<Tuple Value Expression>" };
	}

	public int getResultType(){
		return 640;
	}
	
	public void Verify(VerificationContext vc) throws CubeException
	{
		verifyCurrent(vc);

        if(mArg != null)
        {
            // Identifier types allowed for the argument are narrowed to members (16) or tuples
            // (64), and the caller's setting is restored afterwards.
            int validIdentTypes = vc.getValidIdentTypes();
            if (checkArgumentForMeasure()) {
                // измерение
                vc.setValidIdentTypes(16);
            } else {
                // для тюплов	
                vc.setValidIdentTypes(64);
            }

            mArg.Verify(vc);
            vc.setValidIdentTypes(validIdentTypes);
        }
	}

    private boolean checkArgumentForMeasure() {
        return mCheckMeasure;
    }
    
	public AbstractValue evaluate(EvaluationContext ec) throws CubeException
	{
		// A cached value is reused only when no tuple value context is set, because with one the
		// value depends on the context's current tuple.
		if (ec.getTupleValueContext() == null && isEvaluated())
			return getExprValue();

		assert(mArg != null);

        if (ec.mPass == 1 && (mFuncType & FUNCTION_CURRENT) != 0)
        {
            mResult = new AxisSet(new AxisTuple());
            return mResult;
        }
        int oldPassType = ec.mPass;
        // The argument is evaluated in pass 0, and the caller's pass is restored both on the error
        // return and on the normal path.
        ec.setCurrentPass(0);

		mTuple = mArg.evaluate(ec);

        if (mTuple.isErrorValue())
        {
            mResult = mTuple;
            ec.setCurrentPass(oldPassType);
            return mResult;
        }

        // Throws when the value is not a member, or when it is a member that is not a measure.
        if (checkArgumentForMeasure()) {
            if ((mTuple.getValueType() & 16) == 0
                    || !((IDimMember)mTuple).getDimMember(ec).isMeasure()) {
                throw new CubeException.ExpressionTransformationException();
            }
        }

        ec.setCurrentPass(oldPassType);

		if (!mTuple.isMissingValue())
		{
			switch (mTuple.getValueType())
			{
				case 16:
					// A single member becomes a tuple holding just that member, so the code below
					// can treat both cases as tuples.
					mTuple = new AxisTuple((DimMember)mTuple);
					break;

				case 64:
					break;	// that's what it is

				default:
					assert(false) : "value is not a valid TupleValueExpression, it is " + mTuple.getClass().getName(); //$NON-NLS-1$
			}
		}

        // apply calc members in non-suppressed axes for AxisSet
        if (ec.mPass == 1)
        {
            // Pass 1 builds a set rather than reading a value, and a missing tuple gives an empty
            // set.
            CalculatedMember[] calcMembers = ec.getCalcMemberContext();

            if (mTuple.isMissingValue())
            {
                mResult = new AxisSet();
                return mResult;
            }

            if (calcMembers != null && calcMembers.length > 0)
            {
                AxisTuple tuple = ((IAxisTuple)mTuple).getAxisTuple();
                int nStop = 0;

                // nStop ends at the first calculated member whose hierarchy is absent from the
                // tuple; e.g. with members on Time and Product and a tuple holding only Time,
                // nStop is 1, while a tuple holding both gives nStop 2 and nothing is applied.
                for (; nStop < calcMembers.length; ++nStop)
                {
                    if (!tuple.isDimInTuple(calcMembers[nStop].getHierarchy()))
                    {
                        break;
                    } // if
                } // for nStop
            
                if (nStop < calcMembers.length)
                {
                    ValueExpression ve = new ValueExpression(tuple);
                    TupleValueExpression dpe = new TupleValueExpression(ve);
                    // The calculated member's expression is cloned before being composed with this
                    // tuple.
                    AbstractExpression calcMember = dpe.composeExpr((AbstractExpression)calcMembers[nStop].getCalcMemberExpression().clone(), 1);

                    // the remaining calc members after this one
                    CalculatedMember[] tailCalcMembers = new CalculatedMember[calcMembers.length - nStop - 1];
                    System.arraycopy(calcMembers, nStop + 1, tailCalcMembers, 0, tailCalcMembers.length);
                    ec.setCalcMemberContext(tailCalcMembers);

                    mTuple = calcMember.evaluate(ec);
                    // In this pass an error from the calculated member becomes an empty set.
                    if (mTuple.isErrorValue())
                    {
                        mTuple = new AxisSet();
                    }

                    ec.setCalcMemberContext(calcMembers); // the old list
                } // if
            }

            if (mTuple.isMissingValue())
            {
                mResult = new AxisSet();
                return mResult;
            }

            int axisType = mTuple.getValueType();
            // A tuple (0x40) is wrapped in a new duplicate-removing set, while a set (0x20), which
            // the calculated member may return, is passed on unchanged.
            if ((axisType & 0x40) != 0)
            {
                mResult = new AxisSet();
                ((AxisSet)mResult).setupDuplicateRemoval();
                ((AxisSet)mResult).append(mTuple);
                return mResult;
            }
            else if ((axisType & 0x20) != 0)
            {
                mResult = mTuple;
                return mResult;
            }
            return mResult;
        }

		// Stays missing when the tuple is null or missing.
		AbstractValue retval = ExecutionPlan.mMissing;
		
		if (mTuple != null && !mTuple.isMissingValue())
		{
            boolean applyInsideContext = false;
            
            int type = mTuple.getValueType();
            
			assert((type & 0x40) != 0);
			
            // Outside pass 1, a value is read only when a tuple value context is present. The same
            // calculated-member search runs, but the expression is composed without cloning and
            // its result, errors included, is returned directly.
            if ((type & 0x40) != 0 && ec.getTupleValueContext() != null)
            {
                // apply calc members in non-suppressed axes for AxisSet
                CalculatedMember[] calcMembers = ec.getCalcMemberContext();
                if (calcMembers != null && calcMembers.length > 0)
                {
                    AxisTuple tuple = ((IAxisTuple)mTuple).getAxisTuple();
                    int nStop = 0;

                    for (; nStop < calcMembers.length; ++nStop)
                    {
                        if (!tuple.isDimInTuple(calcMembers[nStop].getHierarchy()))
                        {
                            break;
                        } // if
                    } // for nStop
                
                    if (nStop < calcMembers.length)
                    {
                        ValueExpression ve = new ValueExpression(tuple);
                        TupleValueExpression dpe = new TupleValueExpression(ve);
                        AbstractExpression calcMember = dpe.composeExpr(calcMembers[nStop].getCalcMemberExpression(), 1);

                        // the remaining calc members after this one
                        CalculatedMember[] tailCalcMembers = new CalculatedMember[calcMembers.length - nStop - 1];
                        System.arraycopy(calcMembers, nStop + 1, tailCalcMembers, 0, tailCalcMembers.length);
                        ec.setCalcMemberContext(tailCalcMembers);

                        retval = mTuple = calcMember.evaluate(ec);
                        applyInsideContext = true;
                        ec.setCalcMemberContext(calcMembers); // the old list
                    } // if
                } // if
                
                if (!applyInsideContext)
                {
                    // а теперь надо заместить в нем подтуплы на те, что в tuple value context
                    AxisTuple tpl = ec.getTupleValueContext().getCurrentTuple();

                    if (tpl != null) {
                        tpl = new AxisTuple((AxisTuple) mTuple, tpl.getDimMembers(), 
                                    true, false, null);
                        tpl.verifyTuple(ec.mCubeCache.getDimensions().length+1);
                    } else {
                        tpl = (AxisTuple)mTuple;
                        assert(false);
                    }

                    // The context is attached to the merged tuple before getTupleValue is called,
                    // and that call yields the returned value.
                    tpl.setTupleValueContext(ec.getTupleValueContext());

                    retval = tpl.getTupleValue(ec);
                } // if
			}
			else
			{
				retval = mTuple;
				assert(false);
			} // if
		}

		mResult = retval;
		
		return mResult;
	}

	public void ResolveNames(VerificationContext vc) throws CubeException
	{
        if(mArg != null)
		    mArg.ResolveNames(vc);
	}
	
	public AbstractExpression[] getArguments(){
        // Returns an empty array when there is no argument, so callers walking the arguments see
        // no children.
        if(mArg == null)
            return new AbstractExpression[0];
		return new AbstractExpression[] {mArg};
	}
	
	public void setArgument(int param, AbstractExpression m) throws CubeException{
		switch(param)
		{
		case 0:
			mArg = m;
			break;

		default:
			// Only index 0 exists.
			throw new CubeException.ExpressionTransformationException();
		}
	}
	
	public void setTuple(AbstractExpression value){
		mArg = value;
	}

}
