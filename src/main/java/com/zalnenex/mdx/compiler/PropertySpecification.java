/*
 * Resolves a three- or four-part qualified name into a cube level and one of that level's
 * properties. All parts but the last must name a level symbol in the cube cache, and the last part
 * names the property. getLevel and getAttribute return null until ResolveNames succeeds. Every
 * failed step throws NoSuchDimensionPropertyException quoting the full name.
 */
package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.datamodel.AbstractCubeSymbol;
import com.zalnenex.mdx.datamodel.CubeCache;
import com.zalnenex.mdx.datamodel.CubeCacheContext;
import com.zalnenex.mdx.datamodel.DimLevel;

public class PropertySpecification implements Verifiable {

	private QualIdentSpecification mIdent;
	private CubeDefinition.LevelAttribute mAttribute;
	private DimLevel mLevel;

	public PropertySpecification(QualIdentSpecification id) {
		mIdent = id;
	}

	public void ResolveNames(VerificationContext ctx) throws CubeException {
		CubeCache cubeCache = ctx.getCubeInstance().getCubeCache();

		// The name passed must be a three or four part name. All
		// parts but the last name the level, the last part is the
		// property name.
		String[] fqn = mIdent.getName();

		if (fqn.length < 3 || fqn.length > 4)
			throw new CubeException.NoSuchDimensionPropertyException(
					CubeMessage.QuoteIdentifier(fqn));

		// For a three-part name a.b.c, the prefix a.b is looked up as the level and c is the
		// property name.
		String[] levelCompoundRef = new String[fqn.length - 1];
		System.arraycopy(fqn, 0, levelCompoundRef, 0,
				levelCompoundRef.length);

		CubeCacheContext cctx = ctx.getCubeCacheContext();
		AbstractCubeSymbol symbol = cubeCache.lookupSymbol(cctx,
				levelCompoundRef);
		// A symbol whose value type is not 8 is rejected here, before the cast to DimLevel.
		if (symbol.getValueType() != 8)
			throw new CubeException.NoSuchDimensionPropertyException(
					CubeMessage.QuoteIdentifier(fqn));

		mLevel = (DimLevel) symbol;
		// The property is searched on the resolved level using only the last name part.
		mAttribute = mLevel.lookupProperty(fqn[fqn.length - 1]);
		if (mAttribute == null)
			throw new CubeException.NoSuchDimensionPropertyException(
					CubeMessage.QuoteIdentifier(fqn));
	}

	public void Verify(VerificationContext ctx) throws CubeException {
	}

	public DimLevel getLevel() {
		return mLevel;
	}

	public CubeDefinition.LevelAttribute getAttribute() {
		return mAttribute;
	}

}
