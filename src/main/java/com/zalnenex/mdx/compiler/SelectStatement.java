/*
 * Represents one parsed SELECT statement: cube name, axis specifications, optional slicer, and
 * query-scoped WITH definitions wrapped in a ScopedMetadata. ResolveNames binds the cube and the
 * WITH definitions into the VerificationContext before resolving axes and slicer. Verify sorts and
 * checks the axes. BuildAxes evaluates the slicer, the named sets and then each axis. It enforces
 * that no dimension is used twice across the slicer and the axes, and it completes the slicer with
 * the dimensions not yet used.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeInstance;
import com.zalnenex.mdx.CubeRepositoryFactory;
import com.zalnenex.mdx.ICubeRepository;
import com.zalnenex.mdx.PropertyName;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.IAxisTuple;

import java.util.ArrayList;
import java.util.BitSet;

public class SelectStatement implements Verifiable
{
    protected String mCubeName;
    protected ArrayList mAxes;
    protected AbstractExpression mSlicer;
    protected IAxisTuple mSlicerTuple;
    protected ScopedMetadata mQueryMetadata;
    /**
     * Grows on every checkProperties call, so it gathers the requested properties of all axes in
     * axis order.
     */
    protected ArrayList mPropertyNames = new ArrayList();  // requested DIMENSION PROPERTIES of all axes


    public SelectStatement(String cubeName, ArrayList axes, AbstractExpression slicer, ArrayList queryAxesWith)    {
	mCubeName = cubeName;
	mAxes = axes;
	mSlicer = slicer;
	mQueryMetadata = new ScopedMetadata(queryAxesWith,ScopedMetadata.QUERY_SCOPE);
    }

    /**
     * Writes one Graphviz file per axis, named from its list position, for example
     * axis0_expression.dot.
     */
    public void toDottyAxes(){
	for(int i=0; i<mAxes.size(); i++){
	    AxisSpecification a = (AxisSpecification)mAxes.get(i);
	    AbstractExpression set = a.getSetSpec();
	    set.toDotty("axis"+i+"_expression.dot");
	}
    }

    public String getCubeName()    {
		return mCubeName;
    }

    public ScopedMetadata getLocalMetadata() {
		return mQueryMetadata;
    }

    /*Sorts the axes by axis number, checks that they are numbered
     *continuously from 0, and verifies each axis and the slicer.
     */
    public void Verify(VerificationContext vc)
	 throws CubeException
    {
		// The WITH definitions are verified first, relying on the values ResolveNames stored in
		// them.
		mQueryMetadata.Verify(vc);

		// sort list of axes by axis number
		int len = mAxes.size();
		// Selection sort by axis number. For each position the smallest remaining number is found,
		// scanning from the end, and swapped in.
		for (int i = 0; i < len-1; i++) {
	    	AxisSpecification curr = (AxisSpecification) mAxes.get(i);
	    	int minIdx = i;
		    int minAxisNumber = curr.getAxisNumber();
	    
		    for (int j = len-1; j>i; j--) {
	    		AxisSpecification swap = (AxisSpecification) mAxes.get(j);
		    	int swapAxisNumber = swap.getAxisNumber();
		    	if (swapAxisNumber < minAxisNumber) {
		    		minIdx = j;
		    		minAxisNumber = swapAxisNumber;
		    	}
	    	}

	    	AxisSpecification min = (AxisSpecification) mAxes.get(minIdx);
	    	mAxes.set(i, min);
	    	mAxes.set(minIdx, curr);
		}

		// After sorting, position i must hold axis i. Axes numbered 0 and 2 fail at position 1,
		// and so do duplicates such as 0 and 0.
		for (int i = 0; i < len; i++) {
	    	AxisSpecification ax = (AxisSpecification) mAxes.get(i);
	    	if (ax.getAxisNumber() != i) {
				throw new CubeException.MissingAxisSpecification(i);
		    }
		}

		for (int i=0; i<len; i++){
		    AxisSpecification axis = (AxisSpecification) mAxes.get(i);
		    axis.Verify(vc);
		}

		if (mSlicer != null) {
	    	// setValidIdentTypes returns the previous mask here, which is restored after the
	    	// slicer is checked.
	    	int saveType = vc.setValidIdentTypes(64);
		    mSlicer.Verify(vc);
		    vc.setValidIdentTypes(saveType);
		}

    }

    public void ResolveNames(VerificationContext vc)
	 throws CubeException
    {
		// look up the named cube.
		ICubeRepository cubeRepository = CubeRepositoryFactory.instance();
		CubeInstance cube;
		
		try {
			// Any failure from the repository, not only a missing name, is reported as
			// NoSuchCubeException.
			cube = cubeRepository.getCube(mCubeName);
		} catch (Exception ex) {
		    throw new CubeException.NoSuchCubeException(mCubeName);
		}
	
		// set the cube instance in verification context
		vc.setCubeInstance(cube);
	
		// make query time metadata available to verification context
		vc.resolveScopedMetadata(mQueryMetadata);

		// resolve names for each specification.
		int len = mAxes.size();
		for (int i=0; i<len; i++){
		    AxisSpecification axis = (AxisSpecification) mAxes.get(i);
		    axis.ResolveNames(vc);
		}

		if (mSlicer != null) {
		    mSlicer.ResolveNames(vc);
		}
    }

    /**
     * Marks each member's dimension number in the shared BitSet and throws on a dimension already
     * marked. A negative axisNumber selects the slicer message.
     */
    private static void checkTuple(DimMember[] members, BitSet dimsVisited, int axisNumber)
        throws CubeException {
        for (int i = 0; i < members.length; i++) {
	        int dimNumber = members[i].getHierarchy().getDimNumber();
            if (dimsVisited.get(dimNumber)) {
                if (axisNumber < 0) {
                    throw new CubeException.DimAppearsTooManyTimesInSlicer
                        (members[i].getHierarchy().getName());
                } else {
                    throw new CubeException.DimAppearsTooManyTimesOnAxes
                        (axisNumber, members[i].getHierarchy().getName());
                }
		    }

            dimsVisited.set(dimNumber, true);
	    }

        return;
    }

    public EnumeratedAxes BuildAxes(EvaluationContext context) throws CubeException {
		int numAxes = mAxes.size();
		
		// One BitSet is shared by the slicer and every axis, so a dimension may occur only once
		// across all of them. The size is only an initial capacity.
		int length = context.mCubeCache.getDimensions().length + 1;
		BitSet dimsVisited = new BitSet(length);
		
		// evaluate slicer expression
		if (mSlicer == null) {
		    mSlicerTuple = null;
		} else {
		    AbstractValue val = mSlicer.evaluate(context);
		    
		    if (val.isErrorValue()) {
		        throw new CubeException.SlicerEvaluationError(((ErrorValue) val).getErrorMsg());
		    }
		    // A missing slicer value becomes NullSlicerException, unlike the case of no slicer at
		    // all.
		    if (val.isMissingValue()) {
		        mSlicerTuple = null;
		    } else {
		        mSlicerTuple = (IAxisTuple) val;
		    }
		    
		    if (mSlicerTuple == null) {
		        throw new CubeException.NullSlicerException();
		    }
		    
		    checkTuple(mSlicerTuple.getDimMembers(), dimsVisited, -1);
		}
		SlicerInfo slicerInfo = null;
		if (mSlicerTuple != null) {
		    slicerInfo =
			new SlicerInfo(context.getExecutionContext(), mSlicerTuple, true);
		} else {
		    slicerInfo = new SlicerInfo(context.mCubeCache);
		}
		// The slicer info is stored before named sets and axes are evaluated, so their evaluation
		// runs with it in the context.
		context.setSlicerInfo(slicerInfo);
		WithSetSpecification[] namedSets = mQueryMetadata.getNamedSets();
		evaluateNamedSets(context, namedSets);	
		EnumeratedAxis[] axes = new EnumeratedAxis[numAxes];

		for (int i = 0; i < numAxes; i++) {
	    	AxisSpecification axis = (AxisSpecification) mAxes.get(i);
	
	    	ArrayList axisTuples = axis.getSet(context).getAxisSetList();

		    // Only the first tuple's members are checked for dimensions and properties.
		    AxisTuple tuple = (AxisTuple) axisTuples.get(0);
		    DimMember[] members = tuple.getDimMembers();
		    checkTuple(members, dimsVisited, i);
		    PropertySpecification[] psSpec = axis.getRequestedMemberProperties();
            checkProperties(members, psSpec);
            AxisTuple[] tuples = new AxisTuple[axisTuples.size()];
            axisTuples.toArray(tuples);
            axes[i] = new EnumeratedAxis(axis.isNonEmpty(), tuples);
        }
		
		EnumeratedAxes enumAxes = new EnumeratedAxes(axes);
		// Replaces the slicer tuple with one that also covers every dimension not marked in
		// dimsVisited.
		mSlicerTuple = slicerInfo.addMissingDimsToSlicer(context.getExecutionContext(),
											  dimsVisited);
		
		return enumAxes;
    }

    /**
     * A requested property is accepted only if its level's hierarchy matches one of the given
     * members' hierarchies, compared by identity. Otherwise PropertyDimNotOnAxis is thrown.
     */
    private void checkProperties(DimMember[] members, PropertySpecification[] psSpec) throws CubeException {
        PropertySpecification p = null;
        for (int i = 0; i < psSpec.length; i++) {
            p = psSpec[i];
	        boolean onAxis = false;
            for (int j = 0; j < members.length; j++) {
		        if (p.getLevel().getHierarchy() == members[j].getHierarchy()){
		            onAxis = true;
		            break;
		        }
            }
            if (onAxis == false){
                throw new CubeException.PropertyDimNotOnAxis(p.getAttribute().getName());
            }
            mPropertyNames.add(new PropertyName(p.getLevel(), p.getAttribute().getName()));
	    }
    }

    public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Select: \"");
		buf.append(mCubeName);
		buf.append("\"\n");
		for (int i = 0; i < mAxes.size(); i++) {
            buf.append(mAxes.get(i).toString());
		}
		buf.append("\tslicer: ");
		if (mSlicer != null) {
	    	buf.append(mSlicer.toString());
		} else {
		    buf.append("<no slicer>");
		}
		
		buf.append('\n');
		
		return buf.toString();
    }

    private void evaluateNamedSets(EvaluationContext context, WithSetSpecification[] namedSets) throws CubeException { 
		// Named sets are evaluated in WITH order. Null and empty arrays are skipped.
		if ((namedSets != null) && (namedSets.length > 0)) {
	    	for (int i = 0; i < namedSets.length; i++) {
	    		namedSets[i].evaluate(context);
	    	}
		}
    }

}
