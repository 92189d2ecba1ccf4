/*
 * Represents an MDX tuple as an ordered array of dimension members and supplies the operations the
 * compiler and evaluator run on it: building tuples by concatenation, compaction and
 * de-duplication, checking that each dimension appears once, equality and hashing by member order,
 * and cell value lookup. Value lookup splits the members into one measure and the non-measures
 * through the inner TupleComponents helper. It then either asks the calculated-cell result context
 * for a value keyed by member IDs, or finds a cubelet through the TupleValueContext set earlier by
 * setTupleValueContext. A byte of state flags records whether members sit one per dimension in
 * dimension order, which updateTuple relies on to overwrite members in place.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.MDXConfig;
import com.zalnenex.mdx.compiler.EvaluationContext;
import com.zalnenex.mdx.compiler.TupleAddrAndCubeletInfo;
import com.zalnenex.mdx.compiler.TupleValueContext;
import com.ibm.icu.text.UTF16;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;

public class AxisTuple extends AbstractValue implements IAxisTuple, IDimMember {

	/**
	 * Holds TUPLE_ALLDIMS and TUPLE_SORTED_DIMS bits combined by OR in updateTupleState; bits are
	 * only ever added, never cleared.
	 */
	protected byte mTupleState = TUPLE_DEFAULT_STATE;
	DimMember[] mMembers;
    
    /**
     * Must be set through setTupleValueContext before getTupleValue is called, which asserts it is
     * non-null.
     */
    TupleValueContext mTupleValueContext = null;
    
    /**
     * Splits a tuple's members into the non-measure members and a single measure; when several
     * measures occur, addComponents keeps the last one seen.
     */
    class TupleComponents {
    	ArrayList /*DimMember*/ mNonMeasures;   // Indexed by dimension number when built with a size.
    	DimMember mMeasure;

    	TupleComponents() {
    		mNonMeasures = new ArrayList() /*<DimMember>*/;
    		mMeasure = null;
    	}
    	
    	/**
    	 * Pre-fills the list with size nulls so addComponents can call set at a dimension number,
    	 * since ArrayList.set rejects indexes at or beyond the current size; slots for absent
    	 * dimensions stay null.
    	 */
    	TupleComponents(int size) {
    		mNonMeasures = new ArrayList /*<DimMember>*/(size);
    		mMeasure = null;
            for (int i = 0; i < size; i++) {
                mNonMeasures.add(null);
            }
    	}
    }
	
	public AxisTuple() {
		mMembers = new DimMember[0];
	}

	/**
	 * Copies the member array and the state flags but not the tuple value context.
	 */
	public AxisTuple(AxisTuple that) {
		mMembers = new DimMember[that.getDimMembers().length];
        System.arraycopy(that.getDimMembers(), 0, mMembers, 0, that.getDimMembers().length);
        this.mTupleState = that.getTupleState();
	}   
	

    /**
     * Compact one from members, the null members with be ignored.
     * @param members
     */
    public AxisTuple(DimMember[] members) {
        // Two passes, first counting non-null entries and then copying them in order, so [A, null,
        // B] becomes the two-member tuple [A, B].
        int len = 0;
        for (int i = 0; i < members.length; i++) {
            if (members[i] != null) len++;
        }
        
        mMembers = new DimMember[len];
        int pos = 0;
        for (int i = 0; i < members.length; i++) {
            if (members[i] != null) {
                mMembers[pos++] = members[i];
            }
        }
    }
    
    /**
     * AxisTuple from single AbstractCubeSymbol
     * @param symbol
     */
    public AxisTuple(AbstractCubeSymbol symbol) {
        mMembers = new DimMember[1];
        mMembers[0] = (DimMember) symbol;
    }

	/**
	 * With dup false the members of left and right are concatenated as they are; with dup true the
	 * result holds the non-measure members of left followed by those of right, and every measure
	 * member is left out.
	 */
	public AxisTuple(boolean dup, AxisTuple leftTuple, AxisTuple rightTuple) {
        if(!dup) {
        	mMembers = new DimMember[leftTuple.mMembers.length + rightTuple.mMembers.length];
        	System.arraycopy(leftTuple.mMembers, 0, mMembers, 0, leftTuple.mMembers.length);
        	System.arraycopy(rightTuple.mMembers, 0, mMembers, leftTuple.mMembers.length, rightTuple.mMembers.length);
        }
        else {
        	TupleComponents tc = new TupleComponents();

    		leftTuple.addComponents(tc, false /*indexByDim*/);
    		rightTuple.addComponents(tc, false /*indexByDim*/);
            mMembers = new DimMember[tc.mNonMeasures.size()];
            tc.mNonMeasures.toArray(mMembers);
        }
	}
	
	/**
	 * Builds left followed by right. With removeDuplicates, a right member is skipped when left
	 * already holds a member of its dimension, and its dimension number is marked in dedupDimsSet
	 * when kept; a null left takes right whole.
	 */
	public AxisTuple(IAxisTuple left, DimMember[] right, boolean removeDuplicates, boolean removeMeasures, boolean dedupDimsSet[]) {
		int leftLength = 0;
		if (left != null) leftLength = left.getDimMembers().length;
		
		if(!removeDuplicates) {
			int length = leftLength + right.length;
            mMembers = new DimMember[length];
			if (left != null) {
                System.arraycopy(left.getDimMembers(), 0, mMembers, 0, left.getDimMembers().length);
                System.arraycopy(right, 0, mMembers, left.getDimMembers().length, right.length);
			} else
				System.arraycopy(right, 0, mMembers, 0, length);
        } else {
        	if (left != null) {
            	ArrayList mbrs = new ArrayList();
                DimMember[] l = left.getDimMembers();
                
                for(int i=0; i<right.length; i++) {
                    // The check is against left only, so two right members of the same dimension
                    // are both kept.
                    if((removeMeasures && right[i].isMeasure()) || left.getAxisTuple().isDimInTuple(right[i].getHierarchy()))
                        continue;
                    mbrs.add(right[i]);
                    
                    if (dedupDimsSet != null)
                    	dedupDimsSet[right[i].getHierarchy().getDimNumber()] = true;
                }
                
                Object[] addedMbrs = mbrs.toArray();
                
                mMembers = new DimMember[l.length + mbrs.size()];
                System.arraycopy(l, 0, mMembers, 0, l.length);
                System.arraycopy(addedMbrs, 0, mMembers, l.length, addedMbrs.length);
        	} else {
        		mMembers = new DimMember[right.length];
                System.arraycopy(right, 0, mMembers, 0, right.length);
        	}
        }
        
        // This second pass strips measures from the whole result, including members that came from
        // left and from the non-deduplicating path.
        if (removeMeasures) {
        	ArrayList mbrs = new ArrayList();
            for(int i=0; i<mMembers.length; i++) {
                if (!mMembers[i].isMeasure())
                	mbrs.add(mMembers[i]);
            }
            
            mMembers = new DimMember[mbrs.size()];
            mbrs.toArray(mMembers);        	
        }
    }
    
	/**
	 * Marks each calculated member's dimension number as true and leaves other entries untouched,
	 * so repeated calls accumulate; since the index is a dimension number, each must be below
	 * flags.length or the write throws.
	 */
	public void andCalcMbrFlags(boolean[] flags) {
        assert (flags.length == getDimMembers().length);
        for(int i=0; i<getDimMembers().length; i++) 
            if(getDimMembers()[i] instanceof CalculatedMember) 
                flags[getDimMembers()[i].getHierarchy().getDimNumber()] = true;
    }
	
    /**
     * Return the first DimMember of the tuple that belong to dim with number dimN
     */
    public DimMember findTupleDimMember(int dimN) {
        // Linear scan in member order, comparing dimension numbers; null when no member has that
        // dimension.
        for(int i=0; i<getDimMembers().length; i++) 
            if(getDimMembers()[i].getHierarchy().getDimNumber() == dimN) 
                return getDimMembers()[i];
        return null;
    }
    
    /**
     * If any of members belongs to dim, return true
     * @param dim
     * @return
     */
    public boolean isDimInTuple(DimHierarchy dim) {
		if (dim == null) {
			int unused = 0;
		}
        // Matches by dimension number rather than by hierarchy identity.
        if(findTupleDimMember(dim.getDimNumber()) != null) 
            return true;
        return false;
    }
    
	public AxisTuple getAxisTuple() {
		return this;
	}

	public DimMember getDimMember(EvaluationContext context) throws CubeException {
		// Only a one-member tuple converts to a member; otherwise an invalid type conversion error
		// is raised from this tuple's value type to target type code 16.
		if(mMembers.length != 1) {
			
			StringBuffer s1 = new StringBuffer(), s2 = new StringBuffer();
			generateValueTypeString(getValueType(), s1);
   			generateValueTypeString(16, s2);
   			throw new CubeException.InvalidTypeConversionException(new Object[] {s1.toString(), s2.toString()});
		}
		return mMembers[0];
	}

	public ResultIterator getCalcMemberSiblings(EvaluationContext context) throws CubeException {
		return getDimMember(context).getCalcMemberSiblings(context);
	}
    
    /**
     * Order-sensitive 17/37 polynomial hash matching equals: members with hashes a and b give
     * (17*37 + a)*37 + b.
     */
    public int hashCode() {
        int h = 17;
        for(int i=0; i<mMembers.length; i++)
            h = 37 * h + mMembers[i].hashCode();
        return h;
    }
    
    /**
     * Equal only to another AxisTuple of the same length with pairwise equal members in the same
     * order, so (A, B) differs from (B, A).
     */
    public boolean equals(Object that) {
        if(this == that)
            return true;
        if(that instanceof AxisTuple) {
            AxisTuple thatAT = (AxisTuple)that;
            if (thatAT.mMembers.length != this.mMembers.length)
            	return false;
            for(int i=0; i<mMembers.length; i++) {
                if (!thatAT.mMembers[i].equals(this.mMembers[i]))
                	return false;
            }
            return true;
        }
        return false;
    }
    
    /**
     * A single member prints as its bare name, several as "(A, B)", and an empty tuple as "()".
     */
    public String toString() {
    	StringBuffer sb = new StringBuffer();
    	if (mMembers.length == 1){
    		sb.append(mMembers[0].getName());
    	}
    	else{
    	UTF16.append(sb, '(');
    	for (int i = 0; i < mMembers.length; i++) {
    		sb.append(mMembers[i].getName());
    	    if (i != mMembers.length - 1)
    	        sb.append(", ");	
    	}
    	UTF16.append(sb, ')');
    	}
    	return sb.toString();
    }
    
    public DimMember[] getDimMembers() { 
        return mMembers;
    }

    public static final byte TUPLE_DEFAULT_STATE = 0;
    public static final byte TUPLE_ALLDIMS = 1;
    public static final byte TUPLE_SORTED_DIMS = 2;
    
	public int getValueType() {
		return 64;
	}

	public void setTupleValueContext(TupleValueContext ctx) {
		mTupleValueContext = ctx;
	}
	
	/**
	 * Resolves this tuple's cell value: calculated members go to the calculated-cell result set,
	 * others go through a cubelet lookup. An absent or non-numeric stored value yields
	 * MissingValue.
	 */
	public AbstractValue getTupleValue(EvaluationContext context) throws CubeException {
		
		assert mTupleValueContext != null;
		    
		Object obj;
		double val = 0.0;
		
		if(MDXConfig.debug) {
		    MDXConfig.out.println("Tuple with all members: ");
		    printTuple(this, MDXConfig.out);
		}

		//Iterate through the tuple and create a map by dimNumber.
		TupleComponents tc = new TupleComponents(context.getCubeCache().getDimensions().length);
		// Each non-measure lands at its dimension number, so every dimension number must be below
		// the cube's dimension count.
		addComponents(tc, true /*indexByDim*/);

    	// If there's no measure member, use the default.
        if (tc.mMeasure == null)
        	tc.mMeasure = mTupleValueContext.getEvaluationContext().getMeasuresDimension().getDefaultDimMember();      

	    AxisTuple nonMeasureTuple;
	    
	    DimMember[] nonMeasureDimMembers;
	    // With a calculated member the measure is appended so the calculated-cell key covers it;
	    // otherwise only non-measures address the cubelet and the measure picks the value inside
	    // it.
	    if (hasCalculatedMember()) {
	    	nonMeasureDimMembers = new DimMember[tc.mNonMeasures.size() + 1];
	    	tc.mNonMeasures.toArray(nonMeasureDimMembers);
	    	nonMeasureDimMembers[tc.mNonMeasures.size()] = tc.mMeasure;
	    } else {
	    	nonMeasureDimMembers = new DimMember[tc.mNonMeasures.size()];
	    	tc.mNonMeasures.toArray(nonMeasureDimMembers);
	    }
	    
	    // Compaction drops the null slots of absent dimensions, leaving members in
	    // dimension-number order.
	    nonMeasureTuple = new AxisTuple(nonMeasureDimMembers);
        
        if(MDXConfig.debug) {
        	if (hasCalculatedMember()) {
	        	MDXConfig.out.println("Tuple with measures: ");
	        } else {
	            MDXConfig.out.println("Tuple without measures: ");
	        }
            printTuple(nonMeasureTuple, MDXConfig.out);
        }
        
        if (hasCalculatedMember()) {
            // The array length is the dimension count (plus one for the measure), so every
            // dimension number has a slot; IDs of absent dimensions stay 0.
            return context.getCalcCellResultSetContext().getValue(nonMeasureTuple.getTupleIDs(nonMeasureDimMembers.length));
		} else {
	        TupleAddrAndCubeletInfo addrAndCubelet = mTupleValueContext.getTCInfo(nonMeasureTuple);
	        assert (addrAndCubelet != null);
	        
	        Cubelet c;
	        try {
	        	c = mTupleValueContext.lookupCubelet(addrAndCubelet.tupleCubeletAddr);       
	        } catch (CubeException e) {
	            throw e;
	        }
	        
	        assert c != null;
	        // A null result means the cubelet holds no value for this address and measure.
	        obj = c.lookupMeasure(addrAndCubelet.tupleAddr, tc.mMeasure.getMemberID());
	        if(obj == null)
	            return new MissingValue();
		}

		// Any non-null stored object that is not a Number also yields MissingValue.
		if(obj instanceof Number)
		{
            if (MDXConfig.debug) {
                MDXConfig.out.println("Tuple value = " + val);
            }	            
			return new NumericValue((Number)obj);
		}
		return new MissingValue();
	}
    
    //Dimensions appear no more than ONCE in tuple construction
    public void verifyTuple(int dimLen) throws CubeException {
        // BitSet grows as needed, so dimLen is only an initial size; the second member of any
        // dimension throws.
        BitSet bs = new BitSet(dimLen);
        for(int i=0; i<mMembers.length; i++) {
        	DimHierarchy dim = mMembers[i].getHierarchy();
            int dimNum = dim.getDimNumber();
            if (bs.get(dimNum))
                throw new CubeException.DimensionAppearsTooManyTimesInTuple(dim.getName()); 
            bs.set(dimNum, true);
        }
    }
	
	/**
	 * Keeps the non-measure members in their original order and drops every measure.
	 */
	public AxisTuple getNonMeasureDimMembers() {
		TupleComponents tc = new TupleComponents();
		addComponents(tc, false /*indexByDim*/);
		DimMember[] nonMeasureDimMembers= new DimMember[tc.mNonMeasures.size()];
		tc.mNonMeasures.toArray(nonMeasureDimMembers);
		return new AxisTuple(nonMeasureDimMembers);
	}

	/**
	 * Returns the last measure member of the tuple, or null when it has none.
	 */
	public DimMember getMeasureDimMember() {
		TupleComponents tc = new TupleComponents();
		addComponents(tc, false /*indexByDim*/);
    	return tc.mMeasure;
	}

	/**
	 * indexByDim true requires tc built with the sized constructor; otherwise set would throw on
	 * the empty list.
	 */
	private void addComponents(TupleComponents tc, boolean indexByDim) {
		DimMember[] dimMembers = this.getDimMembers();
        for (int i = 0; i < dimMembers.length; i++) {
            if (!dimMembers[i].isMeasure()) {
        		if (indexByDim)
	                tc.mNonMeasures.set(dimMembers[i].getHierarchy().getDimNumber(), dimMembers[i]);
        		else
	                tc.mNonMeasures.add(dimMembers[i]);
            }
        	else
        		tc.mMeasure = dimMembers[i];
        }
    }	
	private void printTuple(AxisTuple t, PrintStream out) {
        DimMember[] members = t.getDimMembers();
        for(int i=0; i<members.length; i++) {
            out.print(members[i].toString() + " ");
        }
        out.println("\n");
    }

    /**
     * Prints the index row first, then each value as a double, with non-Number entries shown as
     * NaN.
     */
    private void printAllMeasures(Object[] msrs, PrintStream out) {
        out.print("Measures[");
        for(int i=0; i<msrs.length; i++) {
            out.print(i + " ");
        }
        out.print("] = ");
        for(int i=0; i<msrs.length; i++) {
            if(msrs[i] instanceof Number) {
            	double val = ((Number)msrs[i]).doubleValue();            	
            	out.print(val + " ");
            }
            else
                out.print("NaN ");
        }
        out.println("\n");
    }
    
    /**
     * Returns the member array itself, so changes made through it change this tuple.
     */
    public Object getObjectValue() {
        return mMembers;
    }
    
    /**
     * IDs are indexed by dimension number: members on dimensions 2 and 0 with IDs 7 and 5 and
     * dimLen 3 give [5, 0, 7].
     */
    public int[] getTupleIDs(int dimLen) {
        int[] ids = new int[dimLen];
        DimMember[] members = getDimMembers();
        for (int i = 0; i < members.length; i++) {
            int dimNumber = members[i].getHierarchy().getDimNumber();
            assert dimNumber < dimLen;
            ids[dimNumber] = members[i].getMemberID();
        }
        return ids;
    }
    
    /**
     * Ancestor ID arrays are cached per member in the context; a miss computes them once from the
     * member and stores them.
     */
    public int[][] getTupleAncestorIDs(EvaluationContext context) {
            
            DimMember[] members = getDimMembers();
            int[][] a = new int[members.length][];
            
            for(int i = 0; i < members.length; i++) {
                if ((a[i] = context.getAncestorIDs(members[i])) == null) {
                    a[i] = members[i].getAncestorIDs();
                    context.putAncestorIDs(members[i], a[i]);
                }
            }
        
            return a;
    }    
    
    /* TODO: optimize this function by using context */
    public void getTupleAncestors(IAxisSet unitAxisSet, ArrayList mas, EvaluationContext context) {
        mas.ensureCapacity(mMembers.length);
        for (int i = 0; i < mMembers.length; i++){
        	mas.add(null);
        }
        AxisTuple tupleMinusPrefix = null;
        for(int i = 0; i < mMembers.length; i++) {
        	if (i == 0){
        		tupleMinusPrefix = null;
        	}
        	else if (i ==1){
        		tupleMinusPrefix = new AxisTuple(mMembers[0]);
        	}
        	else{
        		DimMember[] prefix = new DimMember[1];
        		prefix[0] = mMembers[i-1];
        		// Each step extends the previous prefix by one member, building a new tuple rather
        		// than changing the old one.
        		tupleMinusPrefix = new AxisTuple(tupleMinusPrefix, prefix, false /* removeDuplicates */, false /* removeMeasures */, null /* dedupDimsSet */);
        	}
            ArrayList r = new ArrayList();
            mMembers[i].getAncestorsAsTuples(tupleMinusPrefix, null, unitAxisSet, r);
            mas.set(i, r);
        }

    }
    
    /**
     * Lifts the descendant's member at each position by the generation difference and compares
     * member IDs. The first mismatch returns false, and the first matching position with a
     * positive difference returns true without checking later positions. A tuple equal at all
     * positions counts as its own ancestor.
     */
    public boolean ancestorOf(AxisTuple descendent) {
        int len = getDimMembers().length;
        int len2 = descendent.getDimMembers().length;
        
        assert len == len2;
        
        for(int i = 0; i < len; i ++) {
            DimMember mbr = getDimMembers()[i];
            DimMember ancestor = descendent.getDimMembers()[i];
            
            int levelDiff = ancestor.getLevel().getGeneration() - mbr.getLevel().getGeneration();
            
            for(int j = 0; j < levelDiff; j ++) {
                ancestor = ancestor.getParent();
            }
            if (mbr.getMemberID() != ancestor.getMemberID())
                return false;
            if (levelDiff > 0)
                return true;    
        }
        return true;
    }

    public boolean hasCalculatedMember() {
        for (int i = 0; i < mMembers.length; i++){  
        		if (mMembers[i].isCalculatedMember())
            	return true;
        }
        return false;
    }
 
    /**
     * For each member, finds the current tuple's member on the same dimension by linear search and
     * stores it at that dimension number in thisContextUnaryRelPrereqs.
     */
    private void initializeThisTupleContextMembers(EvaluationContext evalContext, DimMember[] thisContextUnaryRelPrereqs) {
        DimMember[] currentTupleMembers = evalContext.getTupleValueContext().getCurrentTuple().getDimMembers();
        DimMember mbr = null;
    	for (int i = 0; i < mMembers.length; i++) {
    		int currentDimNum = mMembers[i].getHierarchy().getDimNumber();
    		for (int j = 0; j < currentTupleMembers.length; j++) {
    			int j_dimNum = currentTupleMembers[j].getHierarchy().getDimNumber();
    			if (j_dimNum == currentDimNum) {
    				mbr = currentTupleMembers[j];
    				break;
    			}
    		}
			assert mbr != null;
    		thisContextUnaryRelPrereqs[currentDimNum] = mbr;
    	}
    }
    
    /**
     * Copies, for each member after position i, the current-tuple member at that member's
     * dimension number into trailingMembers from index 0; currentTupleMembers must be indexed by
     * dimension number.
     */
    private void getTrailingMembersFromContext(int i, DimMember[] currentTupleMembers, DimMember[] trailingMembers) {
    	int len = mMembers.length;
    	if (i + 1 >= len)
    		return; // all there is is what is already in thisContext.
    	int pos = 0;
    	for (int j = i+1; j < len; j++) {
    		int currentDimNum = mMembers[j].getHierarchy().getDimNumber();
    		DimMember mbr = currentTupleMembers[currentDimNum];
    		trailingMembers[pos++] = mbr;
    	}
    }
	    
    /**
     * Records each position's hierarchy in order and throws when a dimension repeats; the seen
     * array has one slot beyond the cube's dimension count.
     */
    public Dimensionality getDimensionality(EvaluationContext evalContext) throws CubeException {
		
    	boolean[] dimsSeen = new boolean[evalContext.getCubeCache().getDimensions().length + 1];
    	for (int i = 0; i < dimsSeen.length; i++)
    		dimsSeen[i] = false;
    	
        Dimensionality d = new Dimensionality(getDimMembers().length);
        for(int i=0; i<getDimMembers().length; i++) {
        	DimHierarchy dim = getDimMembers()[i].getHierarchy();
        	d.setDimHierarchy(i, dim);
    		int dimNum = dim.getDimNumber();
    		if (dimsSeen[dimNum]) throw new CubeException.DimensionAppearsTooManyTimesInTuple(dim.getName());
    		dimsSeen[dimNum] = true;
        }
        return d;
    }
    
    /**
     * Compares hierarchies by identity position by position, so the same dimensions in a different
     * order mismatch.
     */
    public void checkDimensionality(Dimensionality d) throws CubeException{
        if(d.size() != getDimMembers().length)
            throw new CubeException.AxisTupleDimensionalityMismatch();
            
        for(int i=0; i<d.size(); i++)
            if(getDimMembers()[i].getHierarchy() != d.getDimHierarchy(i))
                throw new CubeException.AxisTupleDimensionalityMismatch();
    }

	/**
	 * Overwrites this tuple's members in place and returns this. A full-sorted updater is copied
	 * as a prefix, dropping its last member when checkMeasure is set, which assumes the measure is
	 * last. Otherwise each member goes to its dimension number, with measures skipped when
	 * checkMeasure is set.
	 */
	public AxisTuple updateTuple(AxisTuple updatingTuple, boolean checkMeasure) {
		
		assert this.isTupleFullSorted();
		
		if (updatingTuple.isTupleFullSorted()) {
			int length = checkMeasure ? updatingTuple.getDimMembers().length -1 : updatingTuple.getDimMembers().length;
			System.arraycopy(updatingTuple.getDimMembers(), 0, mMembers, 0, length);
		} else {
			for (int i = 0; i < updatingTuple.getDimMembers().length; i++) {
				int j = updatingTuple.getDimMembers()[i].getHierarchy().getDimNumber();
				if (checkMeasure && updatingTuple.getDimMembers()[i].isMeasure())
					continue;
				mMembers[j] = updatingTuple.getDimMembers()[i];
			}
		}
		return this;
	}

	protected void updateTupleState(byte state) {
		mTupleState |= state;
	}

	protected byte getTupleState() {
		return mTupleState;
	}

	/**
	 * True when either TUPLE_ALLDIMS or TUPLE_SORTED_DIMS is set, not only when both are.
	 */
	protected boolean isTupleFullSorted(byte state) {
		if ((state & (TUPLE_ALLDIMS | TUPLE_SORTED_DIMS)) != 0)
			return true;
		return false;
	}
	
	protected boolean isTupleFullSorted() {
		return isTupleFullSorted(mTupleState);
	}

	public int size() {
		return mMembers.length;
	}
	     
}
