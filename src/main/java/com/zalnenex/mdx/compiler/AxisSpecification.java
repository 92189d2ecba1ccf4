/*
 * Holds one query axis: its number, the set expression placed on it, the requested member
 * properties and a non-empty flag. Verify and ResolveNames work on the set expression first and
 * then on each property in array order. getSet evaluates the set expression and turns error
 * results into axis-level exceptions. It then checks that the set is not empty and that every
 * tuple matches the dimensionality of the first. Dimensionality exceptions raised during
 * evaluation are caught and rethrown so that they carry this axis's number.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.Dimensionality;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.IAxisSet;

import java.util.ArrayList;

/**
 * CLASS AxisSpecification
 * class to hold an axis specification (AXIS(x)), containing
 * the set specification and any requested member properties
 */
public class AxisSpecification implements Verifiable
{
    private int mAxisNum;
    private AbstractExpression mSetSpec;
    /**
     * Verify and ResolveNames loop over this array's length without a null check, so the array
     * must be non-null; an empty array is accepted.
     */
    private PropertySpecification[] mRequestedMemberProperties;
    private boolean mNonEmpty;

    public AxisSpecification(int axisNum, AbstractExpression setSpec, PropertySpecification[] RMProperties, boolean nonEmpty)
    {
        mAxisNum = axisNum;
        mSetSpec = setSpec;
        mRequestedMemberProperties = RMProperties;
        mNonEmpty = nonEmpty;
    }

    public boolean isNonEmpty() {
        return mNonEmpty;
    }

    public int getAxisNumber()
    {
        return mAxisNum;
    }

    public String toString()
    {
        StringBuffer str = new StringBuffer();
        str.append("\tAxis ");
        str.append(mAxisNum);
        str.append(':');
        str.append(mSetSpec.toString());
        str.append('\n');
        return str.toString();
    }

    public void Verify(VerificationContext context) throws CubeException
    {
        // The caller's identifier-type mask is saved here; the same mask also applies while the
        // member properties are verified, and it is restored afterwards.
        int idTypes = context.setValidIdentTypes(32);
        mSetSpec.Verify(context);

        for (int i = 0; i < mRequestedMemberProperties.length; i++)
            mRequestedMemberProperties[i].Verify(context);

        context.setValidIdentTypes(idTypes);
    }

    public void ResolveNames(VerificationContext context) throws CubeException
    {
        mSetSpec.ResolveNames(context);
        for (int i = 0; i < mRequestedMemberProperties.length; i++)
            mRequestedMemberProperties[i].ResolveNames(context);
    }

    /*
     * Check that the set on each axis has all tuples of the same dimensionality
     */
    private void checkSet (EvaluationContext context, IAxisSet set) throws CubeException {

        // An empty list fails with AxisIsEmpty before any tuple is read.
        ArrayList axisSet = set.getAxisSet().getList();
        if (axisSet.size() == 0)
            throw new CubeException.AxisIsEmpty(mAxisNum);
        AxisTuple tuple = (AxisTuple) axisSet.get (0);

        Dimensionality dim;
        try {
            // The first tuple's dimensionality becomes the reference for the whole axis.
            // DimensionAppearsTooManyTimesOnAxis is rebuilt with this axis number and the original
            // dimension name.
            dim = tuple.getDimensionality (context);
        }
        catch (CubeException.DimensionAppearsTooManyTimesOnAxis ex) {
            //rethrow with axis num set properly
            throw new CubeException.DimensionAppearsTooManyTimesOnAxis(mAxisNum, ex.getDimName());
        }

        int nTuples = axisSet.size();
        // The loop starts at 1 because tuple 0 defines the reference. The first mismatching tuple
        // stops the check with an exception that carries this axis number.
        for (int i = 1; i < nTuples; i++) {
            tuple = (AxisTuple) axisSet.get(i);
            try {
                tuple.checkDimensionality(dim);
            }
            catch (CubeException.AxisTupleSizeMismatch ex) {
                //rethrow with axis num set properly
                throw new CubeException.AxisTupleSizeMismatch(mAxisNum);
            }
            catch (CubeException.AxisTupleHierarchyMismatch ex) {
                //rethrow with axis num set properly
                throw new CubeException.AxisTupleHierarchyMismatch(mAxisNum, ex.getMbrNum(), ex.getDimHierarchy1(), ex.getDimHierarchy2());
            }
        }

    }

    /**
     * for the evaluation phase, we evaluate the set specification
     */
    public IAxisSet getSet (EvaluationContext context) throws CubeException
    {
        AbstractValue val;
        IAxisSet set;
        try {
            val = mSetSpec.evaluate(context);
            if (val.isErrorValue()) {
                // An error value becomes AxisEvaluationError carrying the axis number and the
                // error message.
                throw new CubeException.AxisEvaluationError(mAxisNum, ((ErrorValue)val).getErrorMsg());
            }
            // A missing value becomes an empty set, which checkSet then rejects with AxisIsEmpty.
            if (val.isMissingValue()){
                set = new AxisSet();
            }
            else
                set = (IAxisSet) val;
        }
        // adjust the axis number for these exceptions
        catch (CubeException.DimensionAppearsTooManyTimesOnAxis ex) {
            throw new CubeException.DimensionAppearsTooManyTimesOnAxis(mAxisNum, ex.getDimName());
        } catch (CubeException.AxisTupleSizeMismatch ex) {
            throw new CubeException.AxisTupleSizeMismatch(mAxisNum);
        } catch (CubeException.AxisTupleHierarchyMismatch ex) {
            throw new CubeException.AxisTupleHierarchyMismatch(mAxisNum, ex.getMbrNum(), ex.getDimHierarchy1(), ex.getDimHierarchy2());
        }

        // checkSet runs outside the try block; its exceptions already carry the axis number and
        // pass through unchanged.
        checkSet (context, set);

        return set;
    }

    public AbstractExpression getSetSpec() {
        return mSetSpec;
    }

    public PropertySpecification[] getRequestedMemberProperties ()
    {
        return mRequestedMemberProperties;
    }
}
