package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IDimHierarchy;
import com.zalnenex.mdx.datamodel.ILevel;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Node class for the MDX operation Members()
 */
public class MembersFunction extends AbstractSetSpecification {

  /**
   * the level or hierarchy whose members are returned.
   */
  private AbstractExpression mSource;

  /**
   * When true, calculated members are included: the flag goes to appendMembers for levels, and the
   * hierarchy walk also descends into each member's calculated children.
   */
  private boolean mIncludeCalcMembers = false;

  public MembersFunction(AbstractExpression pSource) {
    this(pSource, false);
  }

  public MembersFunction(AbstractExpression pSource, boolean pIncludeCalcMembers) {
    mSource = pSource;
    mIncludeCalcMembers = pIncludeCalcMembers;
  }


  public Object clone() {
    return new MembersFunction((AbstractExpression)mSource.clone(), mIncludeCalcMembers);
  }

  public String getFunctionName() {
    return "MEMBERS"; 
  }

  public String[] getName() {
    String[] names = {"Members"};
    return names;
  }

  /**
   * Appends one single-member tuple per level member, in the order appendMembers filled the list.
   */
  private void computeLevelResult(ILevel pLevel, EvaluationContext pContext) throws CubeException {
    ArrayList children              = new ArrayList();
    pLevel.getDimLevel().appendMembers(pContext.getCubeCacheContext(), mIncludeCalcMembers, pContext.getQueryScopedMetadata(), children);
      
    IAxisSet resultSet    = (IAxisSet)mResult;

    // now convert the child members to a set and return the set.
    Iterator childrenIter = children.iterator();
    while (childrenIter.hasNext()) {       
      DimMember dimMember = (DimMember) childrenIter.next();
      AxisTuple tempTuple = new AxisTuple(dimMember);
      resultSet.append(tempTuple);               
    }
  }

  /**
   * Pre-order walk: a member, then its stored children, then (if enabled) its calculated children,
   * each handled recursively. A hidden member is left out, but its descendants are still visited.
   * A null root adds nothing.
   */
  private void computeHierarchyResult(DimMember pDimMemberParent, EvaluationContext pContext) throws CubeException {
    if ( pDimMemberParent == null ) {
        return;
    }
    
    IAxisSet resultSet        = (IAxisSet)mResult;
    
    if ( !pDimMemberParent.isHidden() ) {
        AxisTuple tempTuple = new AxisTuple(pDimMemberParent);
        resultSet.append(tempTuple);               
    }

    for (DimMember childDimMember = pDimMemberParent.getFirstChild(pContext.getCubeCacheContext()); childDimMember != null; childDimMember = childDimMember.getNextSibling()) {
        computeHierarchyResult(childDimMember, pContext);
    }

    if ( mIncludeCalcMembers ) {
        ArrayList calcMembers       = new ArrayList();
        pDimMemberParent.appendCalcMemberChildren(pContext.getQueryScopedMetadata(), calcMembers);

        for (Iterator iter = calcMembers.iterator(); iter.hasNext();) {
            DimMember dimMember = (DimMember) iter.next();
            computeHierarchyResult(dimMember, pContext);
        }
    }
  }
    

  public void Verify(VerificationContext context) throws CubeException {
    // verify that the source is of compatible type and that the level is valid, etc.
    verifyCurrent(context);

    // Only levels and hierarchies should be returned from the execution of this
    // function.
    int savedValidIdentTypes = context.setValidIdentTypes(12);
    // The mask is narrowed only while the source is verified and then put back, so later checks
    // use the caller's mask. 12 is 8 plus 4, the two bits evaluate tests for level and hierarchy.
    mSource.Verify(context);
    context.setValidIdentTypes(savedValidIdentTypes);
  }

  public AbstractValue evaluate(EvaluationContext context) throws CubeException {
    // return the set of members of either the level or the members contained in the hierarchy
    if (context.isFirstPass()) {
        // The first pass delegates and leaves mResult untouched, so nothing is cached then.
        return evaluateFirstPassForNonContributingExprs(context);
    }
    
    // mResult is cached across calls. It is rebuilt only when it is null or while the current
    // member is being evaluated, and an error result is cached too.
    if ((true == context.mEvaluatingCurrentMember) || mResult == null) {
        // get the evaluated value of the source, which is either a level or a hierarchy
        AbstractValue source = mSource.evaluate(context);
        if (source.isErrorValue()) {
            mResult = source;
            return mResult;
        }
    
        // This must be set before the helpers run, because they append into mResult. A source with
        // both bits set is handled as a level.
        mResult = new AxisSet();
    
        // see if we are given a dimLevel or a hierarchy
        if ((source.getValueType() & 8) != 0) {
            // it is a level, it gets much easier!
            ILevel level = (ILevel)source;
            computeLevelResult(level, context);
    
        } else if ((source.getValueType() & 4) != 0) {
            // it is a hierarchy, gotta do a traversal
            IDimHierarchy hierarchy = (IDimHierarchy)source;

            computeHierarchyResult(hierarchy.getDimHierarchy().getMemberTree(), context);
            
        } else {
            assert false : "input does not implement LEVEL or HIERARCHY, it is a " + mSource.getClass().getName();
        }
    }

    return mResult; 
  }

  public void ResolveNames(VerificationContext context) throws CubeException {
    mSource.ResolveNames(context);
  }

  public int getResultType() {
    return 32;
  }

  public AbstractExpression[] getArguments() {
    AbstractExpression[] args = { mSource };
    return args;
  }

  public void setArgument(int i, AbstractExpression expr) throws CubeException {
    switch (i) {
      case 0:
        mSource = expr;
        break;
  default:
        throw new CubeException.ExpressionTransformationException();
    }
  }
}
