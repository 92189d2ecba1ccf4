/*
 * Holds one member id per dimension as the address of a cube cell. It gives value equality,
 * printable forms, and conversion to a cubelet address or to a calculated-cell entry. Conversion
 * walks each position against the cube's dimension list, so the array length must match that list.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.executor.CalculatedCell;
import com.zalnenex.mdx.executor.CellLocation;
import com.zalnenex.mdx.executor.ExecutionContext;

import java.util.ArrayList;

public class CubeAddress
{

	/**
	 * The int[] constructor keeps the caller's array, while the copy constructor copies it into a
	 * new one.
	 */
	public int[] mAddress;

	// constructors
	public
	CubeAddress(int[] addr)
	{	mAddress = addr;
	}

	public
	CubeAddress(CubeAddress addr)
	{
		mAddress = new int[addr.mAddress.length];
		System.arraycopy(addr.mAddress, 0, mAddress, 0, mAddress.length);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mAddress.length; i++)
		{
			sb.append(i==0 ? "<" : ",").append(mAddress[i]);
		}
		sb.append('>');
		return sb.toString();
	}

	public String toString(CubeCache cc)
	{
		DimHierarchy[] dh = cc.getDimensions();

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < mAddress.length; i++)
		{
			try
			{
				// CA_EMPTYMEMBER positions print as <default>; a failed lookup silently drops that
				// position, separator included.
				int mid = mAddress[i];
				sb.append(i == 0 ? "<" : ", ")
					.append(mid == CA_EMPTYMEMBER 
						? "<default>" 
						: dh[i].lookupMember(cc.getDefaultCacheContext(), mid)
							.getUniqueName());
			} catch (CubeException exc)
			{
			}
		}
		sb.append('>');
		return sb.toString();
	}

	public int hashCode()
	{
		int h = 0;
		for (int i = 0; i < mAddress.length; i++)
		{
			// Plain sum of the ids, so <1,2> and <2,1> share a hash while equals still tells them
			// apart.
			h += mAddress[i];
		}
		return h;
	}

	public boolean equals(Object obj)
	{
		if (this == obj) {
			return true;
		} else if (obj instanceof CubeAddress) {
			CubeAddress otherCA = (CubeAddress) obj;
			int dups = mAddress.length;
			if (dups != otherCA.mAddress.length) {
				return false;
			}
			for (int i = 0; i < dups; i++) {
				if (mAddress[i] != otherCA.mAddress[i]) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Converts this CubeAddress into the given CubeletAddress.
	 */
	public void generateCubeletAddr(ExecutionContext ec, 
		CubeletAddress cla)
		throws CubeException
	{
		int dimlen = mAddress.length;
		DimHierarchy[] dims = ec.getCube().getCubeCache().getDimensions();

		assert (cla.mAddress.length == dimlen);
		assert (cla.mIsSlicer.length == dimlen);

		for (int i = 0; i < dimlen; ++i)
		{
			// Positions already marked as slicer keep their member id; cla.mIsSlicer is also
			// updated in place below.
			if (cla.mIsSlicer[i] == true)
			{   // slicer positions keep their member id

				cla.mAddress[i] = mAddress[i];
			} else
			{
				// Ids below -1, id 0, or a hierarchy whose deployment is 32 keep their id and are
				// marked as slicer; -1 (CA_EMPTYMEMBER) and positive ids are replaced by their
				// parent's id.
				if ((mAddress[i] < -1) ||
					(mAddress[i] == 0) ||
					(dims[i].getHierarchyDeployment() == 32))

				{   // keep the member id and mark the position as slicer
					cla.mAddress[i] = mAddress[i];
					cla.mIsSlicer[i] = true;
				} else
				{   // otherwise address the member's parent
					int parent = dims[i].lookupMbrParentId(ec.getCubeCacheContext(),
						mAddress[i]);
					cla.mAddress[i] = 
						parent;
				}
			}
		}
	}

	public CubeletAddress generateCubeletAddress(ExecutionContext ec, 
		boolean[] isSlicer)
		throws CubeException
	{
		// isSlicer is handed to the new CubeletAddress, whose slicer flags generateCubeletAddr may
		// then set to true.
		CubeletAddress cla = new CubeletAddress(new int[mAddress.length], isSlicer);
		generateCubeletAddr(ec, cla);
		return cla;
	}

	public void addAddressToCalcCellList(ArrayList list, 
		int memberCount, 
		DimMember[] initialSlice,
		int[] slicerAddress,
		int[] members,
		DimMember calculatedMember,
		ExecutionContext ec)
		throws CubeException
	{
		// The cell address is built from the member ids of initialSlice, with memberCount setting
		// its length; this object's own mAddress is not read.
		int dimlen = memberCount;
		int[] cubeAddress = new int[dimlen];
		int[] calculatedMembers  = null;

		for (int i = 0; i < dimlen; ++i)
		{
			cubeAddress[i] = initialSlice[i].getMemberID();
		}

		if (calculatedMember == null)
		{
			// With no calculated member passed, the single entry of members is looked up among the
			// measures and used as that member; an empty members array leaves both null.
			if (members.length > 0)
			{    // If more than one member then we are messed up
				// Instead of creating a new int array just to store the
				// calculated member id we reuse the members array.
				assert (members.length == 1);
				calculatedMembers = members;
				DimMember rDim = ec.lookupMember(ec.getCube().getCubeCache().getMeasures(), 
					calculatedMembers[0]);
				calculatedMember = rDim;
			}
		} else
		{
			assert (members == null || members.length == 0);
			calculatedMembers = new int[1];
			calculatedMembers[0] = calculatedMember.getMemberID();
		}

		// Cloning the slicer address keeps later changes by the caller out of the stored location.
		CellLocation cl = new CellLocation(new CubeAddress(cubeAddress),
			(slicerAddress != null 
				? slicerAddress.clone() 
				: null),
			calculatedMembers);

		CalculatedCell cc = new CalculatedCell(initialSlice, 
			calculatedMember, cl);
		list.add(cc);
	}

	public final static int CA_EMPTYMEMBER = -1;


}
