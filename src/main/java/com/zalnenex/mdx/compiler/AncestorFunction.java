/*
 * Implements the Ancestor function: from a member it climbs parent links either to a given level
 * or by a given count of levels. Null members and hidden All members are passed over during the
 * climb, and anything that cannot be reached yields the shared missing value. The first computed
 * value is stored with setExprValue, and every later call returns it.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.datamodel.ILevel;
import com.zalnenex.mdx.datamodel.INumericValue;
import com.zalnenex.mdx.executor.ExecutionPlan;

public class AncestorFunction extends AbstractExpression {

  protected AbstractExpression mMemberSpec;
  protected AbstractExpression mSpec;



  public AncestorFunction(AbstractExpression memSpec, AbstractExpression spec) {
    mMemberSpec = memSpec;
    mSpec = spec;
  }

  public String getFunctionName() {
    return "ANCESTOR";
  }

  public String toString() {
    return "<" +
        "Ancestor(" +
        mMemberSpec +
        "," +
        mSpec +
        ")" +
        ">";
  }

  public AbstractExpression[] getArguments() {
    AbstractExpression[] expr = new AbstractExpression[2];
    expr[0] = mMemberSpec;
    expr[1] = mSpec;
    return expr;
  }

  public void setArgument(int index, AbstractExpression expr) throws CubeException {
    switch (index) {
    case 0:
      mMemberSpec = expr;
      break;

    case 1:
      mSpec = expr;
      break;

    default:
      throw new CubeException.ExpressionTransformationException();
    }
  }

  public String[] getName() {
    String[] ancestor = new String[1];
    ancestor[0] = "Ancestor";
    return ancestor;
  }

  public Object clone() {
    return new AncestorFunction((AbstractExpression) mMemberSpec.clone(),
                                (AbstractExpression) mSpec.clone());
  }

  public void Verify(VerificationContext ctx) throws CubeException {
    verifyCurrent(ctx);
    // The member argument is verified under mask 80 and the second under 136, which contains both
    // bits that evaluate tests (8 and 0x80); the caller's mask is then restored.
    int old = ctx.setValidIdentTypes(80);
    mMemberSpec.Verify(ctx);
    ctx.setValidIdentTypes(136);
    mSpec.Verify(ctx);
    ctx.setValidIdentTypes(old);
  }

  /**
   * implements the logic of the Ancestor MDX function.
   */
  public AbstractValue evaluate(EvaluationContext ctx) throws CubeException {
    // The first-pass check comes before the cache check, so first-pass calls never read or fill
    // the cached value.
    if( ctx.isFirstPass() )
      return this.evaluateFirstPassForNonContributingExprs( ctx );
    AbstractValue retval = ExecutionPlan.mMissing;
    if (isEvaluated()) {
      return getExprValue();
    }
    AbstractValue evaluated_arg1 = mMemberSpec.evaluate(ctx);
    if (evaluated_arg1.isErrorValue()) {
      setExprValue(evaluated_arg1);
      return evaluated_arg1;
    }
    if (evaluated_arg1.isMissingValue()) {
      setExprValue(ExecutionPlan.mMissing);
      return getExprValue();
    }
    IDimMember dim_mem = (IDimMember) evaluated_arg1;

    // The branch is chosen from mSpec's declared result type, not from the evaluated value: bit 8
    // selects the level path, and any other type is expected to carry 0x80 and is read as a
    // distance.
    if ((mSpec.getResultType() & 8) != 0) { //if ILevel
      AbstractValue evaluated_arg2 = mSpec.evaluate(ctx);
      if (evaluated_arg2.isErrorValue()) {
        setExprValue(evaluated_arg2);
        return evaluated_arg2;
      }
      ILevel dest_level = (ILevel) evaluated_arg2;
      // Hierarchies are compared by reference, and a mismatch throws instead of returning missing.
      if(dim_mem.getDimMember(ctx).getHierarchy() != dest_level.getDimLevel().getHierarchy()) {
        throw new CubeException.HierarchyMismatch(dim_mem.toString(),
                                                  dest_level.toString());
      }
      retval = evaluateWithLevel(dim_mem, dest_level, ctx);
    }
    else {
      assert (mSpec.getResultType() & 0x80) != 0;
      AbstractValue evaluated_arg2 = mSpec.evaluate(ctx);
      if (evaluated_arg2.isErrorValue()){
        setExprValue(evaluated_arg2);
        return evaluated_arg2;
      }
      retval = evaluateWithDistance(dim_mem, (INumericValue) evaluated_arg2, ctx);
    }
    setExprValue(retval);
    return retval;
  }

  public static AbstractValue evaluateWithLevel(IDimMember dimValue,
                                                ILevel destLevel,
                                                EvaluationContext ctx) throws CubeException {
    AbstractValue retval;
    DimMember dm = dimValue.getDimMember(ctx);
    DimLevel dimValueLevel = dimValue.getDimMember(ctx).getLevel();

    // A destination level with a larger generation than the member's own level gives missing,
    // matching the comment that the ancestor cannot lie below the member.
    if(destLevel.getDimLevel().getGeneration() > dimValueLevel.getGeneration()) {
      //the ancestor level can not be below the level of dimValue
      return ExecutionPlan.mMissing;
    }
    // Levels are compared by reference. Running off the top of the hierarchy leaves dm null, which
    // becomes missing.
    while (dimValueLevel != destLevel.getDimLevel() && dm != null) {
      dm = dm.getParent();
      if( dm == null )
        break;
      dimValueLevel = dm.getLevel();
    }

    // Since && binds tighter than ||, each test is guarded by its own null check. Null and hidden
    // All members are stepped over upward, so the result can sit above the requested level.
    while (dm != null && dm.getIsNullMember() || dm != null && dm.isHiddenAllMember()) {
      dm = dm.getParent();
    }
    if (dm == null) {
      retval = ExecutionPlan.mMissing;
    }
    else {
      retval = dm;
    }
    return retval;
  }

  public static AbstractValue evaluateWithDistance(IDimMember dimValue,
                                                   INumericValue distance,
                                                   EvaluationContext ctx) throws CubeException {
    AbstractValue retval;
    DimMember dm = dimValue.getDimMember(ctx);
    // A distance outside 0 to one less than the level count gives missing. With three levels, 3 is
    // rejected and 2 is allowed. A distance of 0 returns the member itself.
    int num_dist = distance.getInteger();
    if (num_dist < 0 ||
        num_dist >= dm.getHierarchy().getLevels(false).length)
      return ExecutionPlan.mMissing;
    int dist = 0;
    // Only parents that are neither null nor hidden All are counted. With distance 1, if the
    // parent is a hidden All member, the grandparent is returned.
    while (dist != num_dist) {
      dm = dm.getParent();
      if (dm == null)
        break;
      if( dm.getIsNullMember() != true && dm.isHiddenAllMember() != true ) {
        dist++;
      }
    }
    if (dm == null) {
      retval = ExecutionPlan.mMissing;
    }
    else {
      retval = dm;
    }
    return retval;
  }

  public int getResultType() {
    return 16;
  }

  public void ResolveNames(VerificationContext ctx) throws CubeException {
    mMemberSpec.ResolveNames(ctx);
    mSpec.ResolveNames(ctx);
  }

}
