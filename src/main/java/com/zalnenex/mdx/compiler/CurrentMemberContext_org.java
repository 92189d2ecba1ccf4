/*
 * Holds one symbol slot per cube dimension, each copied from a parent context or left null when
 * there is no parent.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.datamodel.AbstractCubeSymbol;

class CurrentMemberContext_org {
	AbstractCubeSymbol[] mDimensions;
	
	CurrentMemberContext_org(EvaluationContext context, CurrentMemberContext_org parent ) {
		mDimensions = new AbstractCubeSymbol[context.mCubeCache.getDimensions().length];
		for (int i = 0; i < mDimensions.length; i++) {
			mDimensions[i] = (parent == null) ? null : parent.mDimensions[i];
		}
	}
	

}
