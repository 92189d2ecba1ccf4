package com.zalnenex.mdx.compiler;

import com.zalnenex.mdx.datamodel.CubeAddress;
import com.zalnenex.mdx.datamodel.CubeletAddress;

/**
 * Plain holder pairing a tuple's full cube address with its cubelet address. Both fields are
 * public and mutable.
 */
public class TupleAddrAndCubeletInfo
{
	public CubeAddress tupleAddr;	// Full CubeAddress array. All member won't be needed, but keeping the all
									// makes it less confusing,easier to see, and easier to maintain.
	public CubeletAddress tupleCubeletAddr;

	TupleAddrAndCubeletInfo(CubeAddress tupleAddr,
							CubeletAddress tupleCubeletAddr)
	{
		this.tupleAddr = tupleAddr;
		this.tupleCubeletAddr = tupleCubeletAddr;
	} // ctor()
}
