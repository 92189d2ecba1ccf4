package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IDimMember;

/**
 * Represents the inner portion of the range operator (the ':') i.e. [expr]:[expr] in MDX.
 */
public class SetRangeSpecification extends AbstractSetSpecification
{
    /**
     * Left endpoint of the range. It is verified and evaluated before mLast.
     */
    protected AbstractExpression mFirst;
    protected AbstractExpression mLast;


    public SetRangeSpecification (AbstractExpression first, AbstractExpression last)
    {
        mFirst = first;
        mLast = last;
    }

    /**
     * Clone the expression tree for the set range specification. Does not clone cached values or temporary values
     * used during expression execution.
     *
     * @see java.lang.Object#clone()
     */
    public Object clone ()
    {
        // Only the operand trees are cloned. The cached mResult is not copied, so a clone
        // evaluates afresh.
        return new SetRangeSpecification ((AbstractExpression) mFirst.clone(),
                (AbstractExpression)mLast.clone());
    }

    /* Standard method - see parent class for more detail on method responsibilities */
    public String getFunctionName ()
    {
        return "SET RANGE SPECIFICATION";
    }

    /* Standard method - see parent class for more detail on method responsibilities */
    public String toString ()
    {
        StringBuffer buf = new StringBuffer ();
        buf.append ("<RangeSet: ");
        buf.append (mFirst.toString());
        buf.append (':');
        buf.append (mLast.toString());
        buf.append ('>');

        return buf.toString ();
    }

    /* Standard method - see parent class for more detail on method responsibilities */
    public String[] getName() {
        return new String[] { "<set range>" };
    }

    /* Standard method - see parent class for more detail on method responsibilities */
    public void Verify (VerificationContext bt) throws CubeException
    {
        verifyCurrent (bt);

        // Save start state
        int i = bt.setValidIdentTypes (80);

        // Both range endpoints are verified against the same identifier types
        mFirst.Verify (bt);
        // Set again so mLast is checked against the same identifier types, even if verifying
        // mFirst left a different setting.
        bt.setValidIdentTypes (80);
        mLast.Verify (bt);

        // Restore identifier state
        bt.setValidIdentTypes (i);
    }

    /* Standard method - see parent class for more detail on method responsibilities */
    public AbstractValue evaluate (EvaluationContext bt) throws CubeException
    {
        // The first pass goes to the shared handler. Later passes build the set once and reuse it.
        if (bt.isFirstPass()) {
            return evaluateFirstPassForNonContributingExprs(bt);
        } else {
            // The range is built at most once per instance and then returned from the cache.
            if (mResult != null)
                return mResult;

            // Created before the operands are evaluated, so the early return when both ends are
            // missing yields a cached empty set.
            mResult = new AxisSet ();

            AbstractValue firstOperand;
            DimMember firstMember;

            firstOperand = mFirst.evaluate (bt);
            if (firstOperand.isErrorValue()) {
                mResult = firstOperand;
                return mResult;
            }
            // A missing operand becomes a null member. A single null end is replaced further down.
            firstMember = firstOperand.isMissingValue() ? null : ((IDimMember)firstOperand).getDimMember(bt);

            AbstractValue lastOperand = mLast.evaluate (bt);
            if (lastOperand.isErrorValue()) {
                mResult = lastOperand;
                return mResult;
            }
            DimMember lastMember = lastOperand.isMissingValue() ? null : ((IDimMember)lastOperand).getDimMember(bt);

            // If both the first and last are null, return empty axis set;
            // a single null end is replaced by the first or last member of the other end's level
            boolean firstNull = (null == firstMember);
            boolean lastNull = (null == lastMember);
            if (firstNull) {
                if (lastNull)
                    return mResult;
                // The start is taken from the level of the other end. If both ends are missing,
                // the method has already returned the empty set above.
                firstMember = lastMember.getLevel().getFirstOrLastLevelMember (bt.getCubeCacheContext(), 8, true);
            }
            if (lastNull) {
                lastMember =  firstMember.getLevel().getFirstOrLastLevelMember (bt.getCubeCacheContext(), 8, false);
            }

            // Two members from different hierarchies cause an error
            if (firstMember.getHierarchy() != lastMember.getHierarchy())
                throw new CubeException.InvalidRangeHierarchies (mFirst.getName(), mLast.getName());

            // No ranges on ragged or unbalanced hierarchies
            if(firstMember.getHierarchy().getHierarchyType() == 2
                    || firstMember.getHierarchy().getHierarchyType() == 4) {
                // Reached only when both ends share one hierarchy. Only its type is checked here.
                throw new CubeException.FunctionNotSupportedForRaggedUnbalancedException(this.getName());
            }

            // Two members from different levels cause an error
            if (firstMember.getLevel() != lastMember.getLevel()) {
                // Levels are compared by identity. Both endpoints must be on the very same level
                // object.
                throw new CubeException.InvalidRangeLevels (mFirst.getName(), mLast.getName());
            } else {
            // Two members from the same level that are not in order cause an error
                if (firstMember.getMemberID() > lastMember.getMemberID())
                    throw new CubeException.InvalidRangeSpecification (mFirst.getName(), mLast.getName());
            }

            // Walk a member pointer along the sequential members until the last member in the range
            // is reached then stop
            DimMember dm = firstMember;
            // The loop stops when the walk reaches the same object as lastMember. The ID check
            // above rules out a start whose ID is greater than the end's.
            IAxisSet as = (IAxisSet) mResult;
            // For example, ends A and C on one level give the tuples A, B, C in level order. Equal
            // ends give one tuple.
            while (dm != lastMember) {
                as.append (new AxisTuple (dm));
                dm = dm.getNextLevelMember (bt.getCubeCacheContext());
            }

            // Add the last member and exit
            as.append (new AxisTuple (dm));

            return mResult;
        }
    }

    /* Standard method - see parent class for more detail on method responsibilities */
    public void ResolveNames (VerificationContext bt) throws CubeException
    {
        mFirst.ResolveNames(bt);
        mLast.ResolveNames(bt);
    }

    /* Standard method - see parent class for more detail on method responsibilities */
    public int getResultType ()
    {
        return 32;
    }

    /* Standard method - see parent class for more detail on method responsibilities */
    public AbstractExpression [] getArguments()
    {
        return new AbstractExpression[] { mFirst, mLast };
    }

    /* Standard method - see parent class for more detail on method responsibilities */
    public void setArgument (int argno, AbstractExpression arg) throws CubeException
    {
        // The indices match getArguments: 0 is the first endpoint and 1 is the last.
        switch (argno) {
        case 0:
            mFirst = arg;
            break;
        case 1:
             mLast = arg;
            break;
        default:
            throw new CubeException.ExpressionTransformationException();
        }
    }
}
