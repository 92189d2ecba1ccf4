package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.datamodel.AxisTuple;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.IAxisSet;
import com.zalnenex.mdx.datamodel.IExprNumericHandler;
import com.zalnenex.mdx.datamodel.SortedAxisTuple;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

public class CompilerUtils {

	/**
	 * Evaluates the expression once per tuple of axis, with that tuple laid over the current
	 * tuple, and collects the set-valued results. Error, missing and non-set results contribute
	 * nothing. Duplicate tuples are removed from the result.
	 */
	public static AxisSet evaluateNumExpr(AxisSet axis,
			AbstractExpression expression // evaluated for each tuple
			, boolean mergeTuples, ExprArgsValue argsValues,
			EvaluationContext evaluationContext) throws CubeException {

		AxisTuple current = null;
		AxisTuple currentResult = null;
		AxisTuple tuple = null;

		ArrayList list = axis.getAxisSet().getList();
		AxisSet ret = new AxisSet();

		ret.setupDuplicateRemoval();

		assert (expression != null);

		// setup iteration tuple
		AxisTuple currentTuple = evaluationContext.getTupleValueContext()
				.getCurrentTuple();

		SortedAxisTuple workingTuple = new SortedAxisTuple(currentTuple,
				evaluationContext, false);
		SortedAxisTuple setIterationTuple = new SortedAxisTuple(currentTuple,
				evaluationContext, false);
		evaluationContext.getTupleValueContext().resetCurrentTuple(
				setIterationTuple);
		evaluationContext.initSetIterationTupleContext();

		for (int i = 0; i < list.size(); i++) {

			tuple = (AxisTuple) list.get(i);
			// Resetting to the copy of the starting tuple first keeps members from the previous
			// set tuple from carrying over.
			evaluationContext.getTupleValueContext().updateCurrentTuple(
					workingTuple);

			// For each tuple, setup context.
			evaluationContext.getTupleValueContext().updateCurrentTuple(tuple);
			evaluationContext.pushSetIterationTuple(tuple);

			AbstractValue filterValue = expression
					.evaluate(evaluationContext);

			if (!filterValue.isErrorValue() && !filterValue.isMissingValue()) {
				// set-valued results only
				if ((filterValue.getValueType() & 0x20) != 0) {
					IAxisSet axisSet = (IAxisSet) filterValue;
					ArrayList axisSetList = axisSet.getAxisSet().getList();

					// When merging, each result tuple is combined with the iterating tuple's
					// members. Otherwise the whole result set is appended as it is.
					if (mergeTuples) {
						for (int j = 0; j < axisSetList.size(); j++) {
							currentResult = (AxisTuple) axisSetList.get(j);

							current = new AxisTuple(currentResult,
									tuple.getDimMembers(), true, false,
									null);

							ret.append(current);
						}
					} else {
						ret.append(axisSet);
					}
				}
			}

			evaluationContext.popSetIterationTuple();
		}

		// reset the current tuple to what it was before the iteration
		evaluationContext.getTupleValueContext().resetCurrentTuple(currentTuple);

		// Pairs with initSetIterationTupleContext before the loop.
		evaluationContext.popSetIterationTupleContext();

		return ret;
	}

	public static AbstractValue evaluateBaseSet(
			AbstractExpression baseSetExpression, ExprArgsValue argsValue,
			HashMap aggregateArgsCache, EvaluationContext evaluationContext)
			throws CubeException {

		// When argsValue is given, it is registered under the current tuple before the base set is
		// evaluated. The cache entry therefore exists even if evaluation returns an error.
		AxisTuple currentTuple = null;

		// Cache the base set computation
		if (argsValue != null) {
			currentTuple = evaluationContext.getTupleValueContext()
					.getCurrentTuple();
			aggregateArgsCache.put(currentTuple, argsValue);
		}

		// clear the pass to zero for base set evaluation
		int pass = evaluationContext.mPass;
		// The base set is evaluated in pass 0, and the previous pass is restored afterwards.
		evaluationContext.setCurrentPass(0);

		AbstractValue arg1SetEvaluation = null;

		arg1SetEvaluation = baseSetExpression
				.evaluate(evaluationContext);
		if (arg1SetEvaluation.isErrorValue()) {
			return arg1SetEvaluation;
		}

		AxisSet arg1Set = null;
		// A missing base set becomes an empty set.
		if (arg1SetEvaluation.isMissingValue()) {
			arg1Set = new AxisSet();
		} else {
			arg1Set = ((IAxisSet) arg1SetEvaluation).getAxisSet();
		}

		// cache the base set calculation
		if (argsValue != null) {
			argsValue.addArg0Set(arg1Set);
		}

		// reset the pass back to what it was
		evaluationContext.setCurrentPass(pass);

		return arg1Set;
	}

	public static AxisSet evaluateFirstPass(AxisSet arg0Set,
			AbstractExpression numericExpression, ExprArgsValue argsValue,
			IExprNumericHandler expr,
			/*
			 * the parent expr that will do further evaluation of argsValue after
			 * it is cached
			 */
			EvaluationContext evaluationContext, 
			boolean recurseOverCellScope
			) throws CubeException {

		AxisSet arg1Set = null;

		int pass = evaluationContext.mPass;

		// intialize first pass
		evaluationContext.initializeFirstPass();

		// recurseOverCellScope is passed through as the merge flag of evaluateNumExpr. With no
		// numeric expression, the result is an empty set.
		if (numericExpression != null) {
			arg1Set = evaluateNumExpr(arg0Set, numericExpression,
					recurseOverCellScope, argsValue, evaluationContext);

			// cache the results at the same time.
			if (argsValue != null) {
				argsValue.addArg1Set(arg1Set);
			}

			// If the result set is empty, let the handler deal with the
			// numeric value

			if ((arg1Set.getAxisSet().getList().isEmpty())
					&& expr != null
					&& argsValue != null
					&& argsValue.getArg1Value() != null) {
				// The handler is called only for an empty result, and only when argsValue carries
				// an arg1 value.
				expr.handleNumeric(
						arg0Set, argsValue);
			}
		}

		// cleanup the first pass
		evaluationContext.setCurrentPass(pass);

		if (arg1Set == null) {
			arg1Set = new AxisSet();
		}

		return arg1Set;
	}

	//
	// We loop through the otherTuple's dimension set, and if
	// it is also in the original tuple, we mark this dimension
	// as duplicated. The other tuple is either the tuple
	// of the set which contributes to the function result,
	// or the initial tuple. By comparing with the tuple (should be current tuple) 
	// that called the aggregation function (like sum etc), we find out which dimensions are duplicated, because
	// the resultant sum should not be aggregating over them.

	public static BitSet getDuplicateDimSet(AxisTuple tuple,
			AxisTuple otherTuple, EvaluationContext evaluationContext) {

		// Bits are indexed by dimension number, and the size is only an initial capacity. A tuple
		// over Time and Product and an otherTuple over Time and Store set only the Time
		// dimension's bit.
		BitSet dupDimSet = new BitSet(evaluationContext.getCubeCache()
				.getDimensions().length + 1);

		// Set duplicates Logic
		for (int i = 0; i < otherTuple.getDimMembers().length; i++) {
			DimMember supTupleDim = otherTuple.getDimMembers()[i];
			if (tuple.isDimInTuple(supTupleDim.getHierarchy())) {
				dupDimSet.set(supTupleDim.getHierarchy().getDimNumber(), true);
			}
		}

		return dupDimSet;

	}
}
