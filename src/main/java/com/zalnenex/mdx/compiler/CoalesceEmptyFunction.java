package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.AxisSet;
import com.zalnenex.mdx.executor.IntermediateResultSet;

import java.util.ArrayList;

/**
 * <P>
 * Represents the COALESCEEMPTY( ) function: returns the first argument whose
 * value is not empty.
 * <P>
 * Syntax: COALESCEEMPTY ( &lt;expr&gt;, &lt;alt-expr-1&gt;, ... )
 */

public class CoalesceEmptyFunction extends AbstractExpression {

	public CoalesceEmptyFunction(AbstractExpression[] args) {
		super();

		// mask of the result types allowed for the arguments
		mArguments = args;
		mResultType = 1920;
	}

	public String getFunctionName() {
		return "COALESCEEMPTY";
	}

	public Object clone() {
		// Deep copy of every argument; mResultType is copied as well.
		AbstractExpression[] args = new AbstractExpression[mArguments.length];

		for (int i = 0; i < mArguments.length; i++) {
			args[i] = (AbstractExpression) mArguments[i]
					.clone();
		}

		CoalesceEmptyFunction e = new CoalesceEmptyFunction(args);
		e.mResultType = mResultType;
		return e;
	}

	public int getResultType() {
		return 640;
	}

	public AbstractValue evaluate(EvaluationContext evaluationContext)
			throws CubeException {

		if (evaluationContext.isFirstPass()) {

			assert (mArguments != null);

			// The first pass evaluates only the first argument; fallbacks are considered only in
			// the second pass.
			return mArguments[0].evaluate(evaluationContext);
		} else {

			// Arguments are tried in order until one is neither null nor missing. If all are
			// missing, the last argument's value is returned. An error from any argument is
			// returned at once.
			for (int i = 0; i < mArguments.length; ++i) {

				if (i == 0) {
					mValue = mArguments[i].evaluate(evaluationContext);
					if (mValue.isErrorValue()) {
						return mValue;
					}
				} else {
					// the context has to be managed manually here,
					// so that each of the arguments is evaluated in the same
					// context as the current context, e.g., the current tuple.

					// a new intermediate result set is built from the first
					// pass results of this argument.

					TupleValueContext tupContext = evaluationContext
							.getTupleValueContext();
					// A copy of the tuple context is installed so the fallback's own passes leave
					// the caller's context intact. Both contexts are restored on the error return
					// and on the normal return.
					if (tupContext != null) {
						evaluationContext
								.setTupleValueContext(new TupleValueContext(
										tupContext));
					} else {
						evaluationContext
								.setTupleValueContext(new TupleValueContext(
										evaluationContext));
					}
					// Each fallback argument runs a full first and second pass of its own, seeded
					// with the current tuple alone.
					evaluationContext.initializeFirstPass();
					AbstractValue result = mArguments[i]
							.evaluate(evaluationContext);
					ArrayList workTuple = new ArrayList();
					workTuple.add(evaluationContext.getTupleValueContext()
							.getCurrentTuple());
					AxisSet workAll = null;
					// A first-pass result that is not a set counts as an empty set of contributing
					// tuples.
					if (result instanceof AxisSet) {
						workAll = (AxisSet) result;
					} else {
						workAll = new AxisSet();
					}
					ArrayList allTuples = workAll.getAxisSet().getList();

					// process the result set,
					IntermediateResultSet calcCellResultSet = new IntermediateResultSet(
							false);
					calcCellResultSet
							.processIntermediateResults(workTuple, allTuples,
									evaluationContext);

					// initialize second pass with intermediate result set
					evaluationContext.initializeSecondPass(workTuple,
							calcCellResultSet.getNonCalcTupleList());
					evaluationContext
							.setCalcCellResultSetContext(calcCellResultSet);

					// second pass
					mValue = mArguments[i].evaluate(evaluationContext);
					if (mValue.isErrorValue()) {
						evaluationContext.restoreCalcCellResultSetContext();
						evaluationContext.restoreTupleValueContext();
						return mValue;
					}
					evaluationContext.restoreCalcCellResultSetContext();
					evaluationContext.restoreTupleValueContext();
				}

				// This is the test for if we found a non-empty value
				if (mValue != null && !mValue.isMissingValue()) {
					break;
				}
			}

			// turn on the evaluated flag
			mEvaluated = true;

			return mValue;
		}
	}

	public AbstractExpression[] getArguments() {
		// Returns the internal array, so changes made through it alter this expression.
		return mArguments;
	}

	void setArgument(int index, AbstractExpression expr) throws CubeException {
		if (index < 0 || index >= mArguments.length) {
			throw new CubeException.ExpressionTransformationException();
		}

		mArguments[index] = expr;
	}

	public void Verify(VerificationContext verificationContext)
			throws CubeException {

		verifyCurrent(verificationContext);

		// At least one of bits 0x80 or 0x200 must be set in mResultType. The value is then used as
		// the identifier mask for every argument.
		if (((mResultType & 0x80) == 0)
				&& ((mResultType & 0x200) == 0)) {
			throw new CubeException.ExpressionTransformationException();
		}

		int allowedArgumentReturnType = mResultType;

		int oldValidIdentTypes = verificationContext
				.setValidIdentTypes(allowedArgumentReturnType);

		for (int i = 0; i < mArguments.length; i++) {
			mArguments[i].Verify(verificationContext);
		}

		verificationContext.setValidIdentTypes(oldValidIdentTypes);
	}

	public void ResolveNames(VerificationContext verificationContext)
			throws CubeException {
		for (int i = 0; i < mArguments.length; i++) {
			mArguments[i].ResolveNames(verificationContext);
		}
		return;
	}

	private AbstractExpression[] mArguments;
	private int mResultType;

}
