/*
 * Builds a set in which one member of a tuple is replaced in turn by each tuple of another set.
 * evaluate reads the tuple and a 0-based index and splits the tuple's members into those before
 * and those after the index. Each part is wrapped as a single-tuple set and cross-joined in front
 * of or behind the operand set through reused helper expressions. The result is cached, and
 * setArguments resets it.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisTuple;
import com.zalnenex.mdx.datamodel.INumericValue;

public class SetSpecificationOnTupleMember extends AbstractSetSpecification
{
    private AbstractExpression mSet;
    private AbstractExpression mTuple;
    private AbstractExpression mIndex;

    /**
     * Helper nodes are created on the first evaluation after the first pass and reused afterwards.
     * Each evaluation only rebinds their inputs, so their contents reflect the most recent call.
     */
    private CrossJoinFunction   mFrontCrossJoin = null;
    private CrossJoinFunction   mEndCrossJoin = null;
    private ValueExpression    mFrontSetValue = null;
    private ValueExpression    mEndSetValue = null;

    /**
     * The argument order here (tuple, index, set) differs from the order getArguments and
     * setArgument use (set, tuple, index).
     */
    public SetSpecificationOnTupleMember (AbstractExpression tuple, AbstractExpression index, AbstractExpression set)
    {
        mTuple = tuple;
        mIndex = index;
        mSet = set;
    }

    public Object clone ()
    {
        return new SetSpecificationOnTupleMember ((AbstractExpression) mTuple.clone(),
            (AbstractExpression)mIndex.clone(),
            (AbstractExpression)mSet.clone()
        );
    }


    /**
     * Loads new operands and resets any buffered result.
     *
     * @param newTuple   The new tuple value.
     * @param newIndex The index of the tuple member to be replaced.
     * @param newSet   The set that replaces the tuple member at the index.
     */
    public void setArguments (AbstractExpression newTuple, AbstractExpression newIndex, AbstractExpression newSet)
    {
        mTuple = newTuple;
        mIndex = newIndex;
        mSet   = newSet;

        resetResult ();                         // reset buffered result, if any
    }

    public String getFunctionName ()
    {
        return "SET SPECIFICATION ON TUPLE MEMBER INTERNAL";
    }

    public String toString ()
    {
        StringBuffer b = new StringBuffer ();
        b.append ("<SetSpecificationOnTupleMember: ");
        b.append ('{').append (mSet).append ("}>");

        return b.toString ();
    }

    public void Verify (VerificationContext bt) throws CubeException
    {

        verifyCurrent (bt);

        // Each operand is verified under its own identifier-type mask. The mask returned by this
        // first call is restored at the end, so the caller's context is left as it was.
        int i = bt.setValidIdentTypes (32);
        mSet.Verify (bt);

        bt.setValidIdentTypes (128);
        mIndex.Verify (bt);

        bt.setValidIdentTypes (64);
        mTuple.Verify (bt);

        bt.setValidIdentTypes (i);

    }

    public String[] getName() {
        return new String[] { "<tuple member replacement>" };
    }   

    public AbstractValue evaluate (EvaluationContext gc) throws CubeException
    {

        if (gc.isFirstPass()) 
        {
            return evaluateFirstPassForNonContributingExprs(gc);
        }      		

        // check for reevaluation
        if (!gc.mEvaluatingCurrentMember && mResult != null)
        {
            return mResult;
        }
        if (mFrontCrossJoin == null)
        {
            mFrontCrossJoin = new CrossJoinFunction (null,null);
            mEndCrossJoin = new CrossJoinFunction (null,null);
            mFrontSetValue = new ValueExpression (null);
            mEndSetValue = new ValueExpression (null);
        }
        // A local copy is used so the wrapping below never changes mSet. It ends as mSet, one
        // cross join, or the end cross join wrapped around the front one.
        AbstractExpression set = mSet;

        AbstractValue tupleRaw = mTuple.evaluate (gc);              // evaluate the tuple expression
        if (tupleRaw.isErrorValue ())
        {
            mResult = tupleRaw;                                     // copy the error
            return mResult;
        }

        IAxisTuple aTuple = (IAxisTuple)tupleRaw;
        int sourceSize = aTuple.getDimMembers ().length;

        AbstractValue vindex = mIndex.evaluate (gc);                // evaluate the index expression

        if (vindex.isErrorValue ())
        {
            mResult = vindex;                                       // copy the error

            return mResult;
        }

        int index = ((INumericValue)vindex).getInteger ();          // access the index value

        // Example: tuple (a,b,c) with index 1 and set {x,y}. The front part (a) is joined before
        // the set, giving {(a,x),(a,y)}. The end part (c) is then joined after it, giving
        // {(a,x,c),(a,y,c)}. Index 0 builds no front join, and index 2 builds no end join.
        if (index > 0)                                              // front of set?
        {
            // create subtuple
            DimMember []dimn = new DimMember [index];
            System.arraycopy (aTuple.getDimMembers (), 0, dimn, 0, index);
            AxisSet iSet = new AxisSet ();
            iSet.append (new AxisTuple (dimn));
            mFrontSetValue.setValue (iSet);
            mFrontCrossJoin.setInputs (mFrontSetValue,set); 
            set = mFrontCrossJoin;
        }

        // The end part holds members index+1 through sourceSize-1. It is joined behind whatever
        // the front step produced, so the front members stay first.
        if (index < (sourceSize-1))                                 // end of set?
        {
            // create subtuple
            DimMember []dimn = new DimMember [sourceSize - (index + 1)];
            System.arraycopy (aTuple.getDimMembers (), index+1, dimn, 0, dimn.length);
            AxisSet iSet = new AxisSet ();
            iSet.append (new AxisTuple (dimn));
            mEndSetValue.setValue (iSet);
            mEndCrossJoin.setInputs (set,mEndSetValue); 
            set = mEndCrossJoin; 
        }

        // The cross joins are evaluated only here, once both parts are bound.
        mResult = set.evaluate (gc);

        return mResult;
    }

    public void ResolveNames (VerificationContext bt) throws CubeException
    {
            mSet.ResolveNames(bt);
    }

    public int getResultType ()
    {
        return 32;
    }

    public AbstractExpression [] getArguments()
    {
        // Positions in this array match the argno values that setArgument accepts.
        return new AbstractExpression[] { mSet, mTuple, mIndex }; 
    }

    public void setArgument (int argno, AbstractExpression arg) throws CubeException
    {
        switch (argno) {
        case 0:
            mSet = arg;
            break; 
        case 1:
            mTuple = arg;
            break;
        case 2:
            mIndex = arg;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }
}
