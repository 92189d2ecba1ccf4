/*
 * Evaluates a member expression and then a property-name expression. It looks the name up,
 * ignoring case, among the property names of the member's level. A match wraps the member's stored
 * value as a string, numeric or boolean value, according to the level's declared type for that
 * property. An unknown name yields an error value carrying a formatted message. Error or missing
 * values from either argument are returned unchanged, and a member expression that resolves to no
 * member gives the missing value.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.datamodel.AbstractValue;
import com.zalnenex.mdx.datamodel.BooleanValue;
import com.zalnenex.mdx.datamodel.DimLevel;
import com.zalnenex.mdx.datamodel.DimMember;
import com.zalnenex.mdx.datamodel.ErrorValue;
import com.zalnenex.mdx.datamodel.IDimMember;
import com.zalnenex.mdx.datamodel.IStringValue;
import com.zalnenex.mdx.datamodel.NumericValue;
import com.zalnenex.mdx.datamodel.StringValue;
import com.zalnenex.mdx.executor.ExecutionPlan;

/**
 * Implementation of the MDX PROPERTIES function that returns the value of the
 * named property for the given member. If the named property does not exist, an
 * error value is returned.
 */
public class PropertiesFunction extends AbstractExpression {

	private AbstractExpression mMemberSpec;
	private AbstractExpression mPropertyName;

	public PropertiesFunction(AbstractExpression memberSpec,
			AbstractExpression propertyName) {
		mMemberSpec = memberSpec;
		mPropertyName = propertyName;
	}

	@Override
	public Object clone() {
		return new PropertiesFunction(
				(AbstractExpression) mMemberSpec.clone(),
				(AbstractExpression) mPropertyName.clone());
	}

	@Override
	public String getFunctionName() {
		return "PROPERTIES";
	}

	@Override
	public int getResultType() {
		return 512;
	}

	@Override
	public AbstractValue evaluate(EvaluationContext ctx) throws CubeException {
		if (ctx.isFirstPass())
			return evaluateFirstPassForNonContributingExprs(ctx);

		// Get the passed member
		AbstractValue member = mMemberSpec.evaluate(ctx);
		if (member.isErrorValue() || member.isMissingValue()) {
			return member;
		}
		// The name argument is still evaluated and checked before a null member is handled, so an
		// error in the name takes precedence over a missing member.
		DimMember mem = ((IDimMember) member).getDimMember(ctx);

		// Get the property name from the property spec
		AbstractValue propName = mPropertyName.evaluate(ctx);
		if (propName.isErrorValue() || propName.isMissingValue()) {
			return propName;
		}
		// The name value is cast to IStringValue, so the name expression has to produce a
		// string-like value.
		String name = ((IStringValue) propName).getString();

		// Default to a missing value; a property name that the member's
		// level doesn't have yields an error value.
		AbstractValue val = ExecutionPlan.mMissing;
		if (mem == null) {
			return val;
		}
		DimLevel level = mem.getLevel();

		String[] names = level.getPropertyNames();
		int index = -1;
		// Only the first case-insensitive match counts. With names {"Color","COLOR"} and the name
		// "color", the index is 0.
		for (int i = 0; i < names.length; i++) {
			if (StringValue.equalsIgnoreCase(name, names[i])) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			val = new ErrorValue(3,
					CubeMessage.getFormattedString("ERR_PROPERTY_DOES_NOT_EXIST", new Object[] {
												name, mem}));
		}
		Object value = null;
		if (index >= 0) {
			Object[] propVals = mem.getPropertyValues();
			// If the name matches but the member has no values array, or the array is too short,
			// val stays the missing value rather than becoming an error.
			if (propVals != null && propVals.length > index) {
				value = propVals[index];
				int type = level.getPropertyTypes()[index];
				// The property's declared SQL type is mapped to an engine type, and that engine
				// type picks the wrapper and the Java class the stored object is cast to.
				switch (AbstractValue.sqlTypeToEngineType(type)) {
				case 512:
					val = new StringValue((String) value);
					break;
				case 128:
					val = new NumericValue((Number) value);
					break;
				case 256:
					val = new BooleanValue((Boolean) value);
					break;
				default:
					// this shouldn't happen
					val = new StringValue(value.toString());
					break;
				}
			}
		}
		return val;
	}

	@Override
	public AbstractExpression[] getArguments() {
		return new AbstractExpression[] { mMemberSpec, mPropertyName };
	}

	@Override
	public void setArgument(int index, AbstractExpression e)
			throws CubeException {
		switch (index) {
		case 0:
			mMemberSpec = e;
			break;
		case 1:
			mPropertyName = e;
			break;
		default:
			throw new CubeException.ExpressionTransformationException();
		}
	}

	@Override
	public void Verify(VerificationContext ctx) throws CubeException {
		verifyCurrent(ctx);
		// The saved setting is restored only after both arguments have been verified under their
		// own settings.
		int save = ctx.setValidIdentTypes(80);
		mMemberSpec.Verify(ctx);
		ctx.setValidIdentTypes(512);
		mPropertyName.Verify(ctx);
		ctx.setValidIdentTypes(save);
	}

	@Override
	public void ResolveNames(VerificationContext ctx) throws CubeException {
		mMemberSpec.ResolveNames(ctx);
	}

}
