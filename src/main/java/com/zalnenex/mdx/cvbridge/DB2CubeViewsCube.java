/*
 * Cube record holding schema, name and its owning cube model, which getCubes sets after adding the
 * cube.
 */
package com.zalnenex.mdx.cvbridge;

public class DB2CubeViewsCube extends DB2CubeViewsObject
{
	private DB2CubeViewsCubeModel cubeModel;

	public DB2CubeViewsCube(String schema, String name)
	{
		super(schema, name);
	}
	
	public void setCubeModel(DB2CubeViewsCubeModel model)
	{
		cubeModel = model;
	}
	
	public DB2CubeViewsCubeModel getCubeModel()
	{
		return cubeModel;
	}
}
