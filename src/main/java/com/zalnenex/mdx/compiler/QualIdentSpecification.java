/*
 * Wraps the parts of a possibly qualified identifier. It supports copying, quoting for display,
 * taking the parent prefix, and comparing by value. Both equals and hashCode depend on the part
 * strings in their order.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeMessage;

import java.util.Arrays;

/**
 * QualIdentSpecification represents a qualified identifier in the MDX
 * compilations. It can be unqualified "[member]" or "member" or qualified
 * "[Dimension].[member]".
 */
public class QualIdentSpecification implements Cloneable {
	private String[] mQualifiedName;
	/**
	 * Caches the computed hash. A value of 0 means not yet computed, so a name whose hash is 0 is
	 * recomputed on every call.
	 */
	private int mHashCode;

	public QualIdentSpecification(String[] name) {
		mQualifiedName = name;
	}

	public Object clone() {
		// Only the array is copied, so the clone does not share the parts array but does share the
		// strings.
		String[] clonedName = new String[mQualifiedName.length];
		for (int i = 0; i < mQualifiedName.length; i++)
			clonedName[i] = mQualifiedName[i];

		return new QualIdentSpecification(clonedName);
	}

	public String toString() {
		return CubeMessage.QuoteIdentifier(mQualifiedName);
	}

	public String[] getName() {
		return mQualifiedName;
	}

	/**
	 * Returns all parts but the last, so {"A","B","C"} gives {"A","B"}. A single-part name yields
	 * null.
	 */
	public String[] getParentName() {
		if (mQualifiedName.length > 1) {
			String[] clonedName = new String[mQualifiedName.length - 1];
			System.arraycopy(mQualifiedName, 0, clonedName, 0, mQualifiedName.length - 1);
			return clonedName;
		}
		return null;
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof QualIdentSpecification)) return false;
		
		QualIdentSpecification ident = (QualIdentSpecification)o;
		
		if (!Arrays.equals(mQualifiedName, ident.mQualifiedName))
			return false;
		return true;
	}
	
	public int hashCode() {
		if (mHashCode == 0) {
			int hash = 0;
			for (int i=0;i<mQualifiedName.length;i++) {
				// Applies the 31-based polynomial starting from 0, so {"a","b"} gives 31*97+98 =
				// 3105.
				hash = 31*hash + mQualifiedName[i].hashCode();
			}
			mHashCode = hash;
		}
		return mHashCode;
	}

}
