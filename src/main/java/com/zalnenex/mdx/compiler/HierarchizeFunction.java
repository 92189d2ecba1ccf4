package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IAxisTuple;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/*
<before-hierarchy-function-expr>     ::= HIERARCHIZE (<input-set> [, POST]  )
<input-set>                          := <abstract-set-expr>
*/

public class HierarchizeFunction extends AbstractSetSpecification 
{
	private AbstractExpression mSet;
	private boolean mPost;
	private AbstractSetSpecification mRewrittenExpr = null;
	
	public HierarchizeFunction(AbstractExpression set, boolean post)
	{
		mSet = set;
		mPost = post;
		// rewrite the expression as an order function, as 
		// "Order( <input-set>, <current>)"
		CurrentFunctionInternal currentExpr = new CurrentFunctionInternal(mSet);
		// The rewrite holds mSet, so setArgument must rebuild it whenever mSet changes.
		mRewrittenExpr = new OrderFunction(mSet,currentExpr, 2);
	}
	
	public Object clone()
	{
		// The cast requires the cloned set to be an AbstractSetSpecification. The constructor
		// rebuilds the rewrite.
		return new HierarchizeFunction((AbstractSetSpecification) mSet.clone(),mPost);
	}
    
	@Override
    public String getFunctionName()
    {
        return "HIERARCHIZE";
    }
	
	public String toString()
	{
		return "<HierarchizeFunction: " + mSet + ">";
	}
    
	public AbstractExpression[] getArguments()
    {
        return new AbstractExpression[] {mSet};
    }

	public void setArgument(int i, AbstractExpression e) throws CubeException
    {
        switch (i)
        {
		case 0:
		    if (e instanceof AbstractSetSpecification)
		    {
		        mSet = (AbstractSetSpecification)e;
		        mRewrittenExpr = new OrderFunction(mSet, new CurrentFunctionInternal(mSet), 2);
		    }
		    else 
		        throw new CubeException.RunTimeObjectTypeException();
            break;
        default:
		    throw new CubeException.ExpressionTransformationException();
        }
    }
    
	public void Verify(VerificationContext vc) throws CubeException
	{
		verifyCurrent(vc);		
		int save = vc.setValidIdentTypes(32);
		mSet.Verify(vc);
		vc.setValidIdentTypes(save );
	}

	public int getResultType()
	{
		return 32;
	}
	public String[] getName()
	{
		return new String[] {"Hierarchize"};
	}

	/**
	 * @param ec
	 * @return AbstractValue
	 */
	public AbstractValue evaluate(EvaluationContext ec) throws CubeException
	{
	    if (ec.isFirstPass())
	        return evaluateFirstPassForNonContributingExprs(ec);
	    
		AbstractValue setValue = mRewrittenExpr.evaluate(ec);
		
		// POST reordering applies only to a real set. It reorders the returned set in place.
		if (!setValue.isErrorValue() && !setValue.isMissingValue() && mPost)
			performPostOrdering(((IAxisSet)setValue).getAxisSet());
			
		return setValue;
	}
	/**
	 * @param as
	 */
	private void performPostOrdering(AxisSet as)
	{
		// use a list iterator to go through the legs of the tuple and move the tuples appropriately.
		LinkedList al = new LinkedList();
		// Builds a new order in which descendants come before their ancestors. After each insert
		// the cursor sits just before the inserted tuple, so next() returns the last tuple placed.
		// For example, A, A1, A2, where A is the parent of both, becomes A1, A2, A.
		Iterator it = as.getAxisSetList().iterator();
		ListIterator lit = al.listIterator();
		
		while (it.hasNext())
		{
			AxisTuple tuple = ((IAxisTuple)it.next()).getAxisTuple();
			
			if (lit.hasNext())
			{
				AxisTuple at= (AxisTuple)lit.next();
				
				// if the tuple is ancestor of current, then, insert before, else insert after.
				if (at.ancestorOf(tuple))
				{
					boolean bFound=false;
					
					// move all the way to the prev of end if neccessary.
					while (lit.hasPrevious())
					{
						if (!((AxisTuple)lit.previous()).ancestorOf(tuple))
						{
							bFound = true;
							break;
						}						
					}
					
					// previous() stopped on a non-ancestor. Stepping forward past it makes the
					// insert land after it.
					if (bFound)
					{
						lit.next();		// move one forward and go one backward.
					} 
					
					// now insert before current.  This may be before the beginning or in
					// the middle of the tuple legs, use that...
					lit.add(tuple);
					lit.previous();
				} else
				{
					// move way to the end, point to last element (even when initialized)
					// as a result, we'll insert before current, which is the end most point
					// of the tree, what we want.
					boolean bFound=false;
					
					while (lit.hasNext())
					{
						if (((AxisTuple)lit.next()).ancestorOf(tuple))
						{
							bFound=true;
							break;
						}						
					}
					
					// Steps back so the tuple goes before its first ancestor. With no ancestor, it
					// is appended at the end.
					if (bFound) lit.previous();
					lit.add(tuple);
					lit.previous();					
				}
			} else
			{
				// the list is still empty, simple case, make 
				// this item the only list item
				lit.add(tuple);
				lit.previous();
			}
		}    		
		
		// now put back the list in the AxisSet.
		as.getAxisSetList().clear();
		as.getAxisSetList().addAll(al);
	}

	public void ResolveNames(VerificationContext vc) throws CubeException
	{
		mSet.ResolveNames(vc);
	}

}
