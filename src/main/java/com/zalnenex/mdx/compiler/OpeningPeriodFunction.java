/*
 * Computes the OpeningPeriod result: the first member found at a given level below a member. The
 * level and member arguments are defaulted in the constructor. At evaluation time a Descendants
 * expression is built, wrapped in Head with count 1, and evaluated; the first member of its first
 * tuple becomes the result. ExecutionPlan.mMissing is returned when the member or level is null or
 * nothing is found, error values pass straight through, and a hierarchy mismatch or hierarchy type
 * 2 or 4 throws.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.datamodel.ILevel;
import com.zalnenex.mdx.executor.ExecutionPlan;

public class OpeningPeriodFunction extends AbstractExpression 
{
    protected AbstractExpression mLevel;
    protected AbstractExpression mMember;

    /**
     * With no arguments, the member defaults to the current member of the time dimension and the
     * level is derived from that member with arguments 0 and 1. With only a level, the member
     * defaults to the current member of that level's hierarchy.
     */
    public OpeningPeriodFunction(AbstractExpression level_, AbstractExpression member_)
    {
        mLevel = level_;
        mMember = member_;

        if (mLevel == null)
        {
            assert mMember == null;
            mMember = new CurrentMemberFunction(new TimeDimensionFunction());
            mLevel = new LevelFunction(mMember, 0, 1);
        }

        if (mMember == null)
            mMember = new CurrentMemberFunction(new HierarchyFunction(level_));
    }

    public Object clone()
    {
        return new OpeningPeriodFunction((AbstractExpression) mLevel.clone(), (AbstractExpression) mMember.clone());
    }

    public String getFunctionName()
    {
        return "OPENINGPERIOD";
    }

    public String toString()
    {
        StringBuffer buff = new StringBuffer();
        buff.append("<OpeningPeriod(" + mLevel.toString() + ',' + mMember.toString() + ')' + '>');
        return buff.toString();
    }

    public void Verify(VerificationContext context) throws CubeException
    {
        verifyCurrent(context);

        // setValidIdentTypes returns the previous setting. The level is checked under 8, the
        // member under 80, and the saved value is then put back.
        int type = context.setValidIdentTypes(8);

        mLevel.Verify(context);
        context.setValidIdentTypes(80);
        mMember.Verify(context);
        context.setValidIdentTypes(type);
    }

    public AbstractValue evaluate(EvaluationContext context) throws CubeException
    {
        if (context.isFirstPass())
        	return evaluateFirstPassForNonContributingExprs(context);
        
    	AbstractValue result = ExecutionPlan.mMissing;
        AbstractValue value = mMember.evaluate(context);

        if (value.isErrorValue())
            return value;

        // The member expression must evaluate to an IDimMember and the level expression to an
        // ILevel; anything else fails this cast.
        DimMember member = ((IDimMember) value).getDimMember(context);

        value = mLevel.evaluate(context);

        if (value.isErrorValue())
            return value;

        DimLevel level = ((ILevel) value).getDimLevel();

        if (member == null || level == null)
            return result;

        if (member.getHierarchy() != level.getHierarchy())
            throw new CubeException.HierarchyMismatch(member.toString(), level.toString());

        int type = member.getHierarchy().getHierarchyType();

        if (type == 2 || type == 4)
            throw new CubeException.FunctionNotSupportedForRaggedUnbalancedException(getName());

        DescendantsFunction descendants;

        // When the member's level has a higher generation number than the target level, the
        // ancestor at the target level is taken first and its descendants at the member's own
        // level are listed. Otherwise the descendants of the member at the target level are
        // listed. Both lists start with the member's own subtree.
        if (member.getLevel().getGeneration() > level.getGeneration())
        {
            AncestorFunction ancestor = new AncestorFunction(mMember, mLevel);

            descendants = new DescendantsFunction(ancestor, new LevelFunction(mMember), 0);
        }
        else
            descendants = new DescendantsFunction(mMember, mLevel, 0);

        value = new HeadFunction(descendants, new NumericExpression(1)).evaluate(context);

        if (value.isErrorValue())
            return value;

        if (value.isMissingValue())
            return result;

        AxisSet axis = ((IAxisSet) value).getAxisSet();

        // An empty set, or a first tuple whose first member is null, leaves the result missing.
        if (axis.getList().size() > 0)
        {
            DimMember[] tuple = ((AxisTuple) axis.getList().get(0)).getDimMembers();
            if (tuple[0] != null)
                result = tuple[0];
        }

        return result;
    }

    public AbstractExpression[] getArguments()
    {
        return new AbstractExpression[]
        {
            mLevel, mMember
        };
    }

    /**
     * Index 0 replaces the level and index 1 the member, matching the order returned by
     * getArguments.
     */
    public void setArgument(int which, AbstractExpression expr) throws CubeException
    {
        switch(which)
        {
            case 0:
                mLevel = expr;
                break;
            case 1:
                mMember = expr;
                break;
            default:
                throw new CubeException.ExpressionTransformationException();
        }
    }

    public int getResultType()
    {
        return 16;
    }

    public void ResolveNames(VerificationContext context) throws CubeException
    {
        mLevel.ResolveNames(context);
        mMember.ResolveNames(context);
    }
    
    public String[] getName()
    {
        return new String[] { "OpeningPeriod" };
    }
}
