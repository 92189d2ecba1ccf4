/*
 * Cube model record keeping its cubes in a TreeSet, so getCubes returns them sorted by schema then
 * name, without duplicates.
 */
package com.zalnenex.mdx.cvbridge;

import java.util.TreeSet;

public class DB2CubeViewsCubeModel extends DB2CubeViewsObject
{
	TreeSet cubes = new TreeSet();

	public DB2CubeViewsCubeModel(String schema, String name)
	{
		super(schema, name);
	}
	
	public void addCube(DB2CubeViewsCube cube)
	{
		cubes.add(cube);
	}

	public DB2CubeViewsCube[] getCubes()
	{
		DB2CubeViewsCube[] retVal = new DB2CubeViewsCube[cubes.size()];
		cubes.toArray(retVal);
		return retVal;
	}
}
