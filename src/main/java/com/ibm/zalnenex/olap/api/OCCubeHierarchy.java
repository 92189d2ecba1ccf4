/*
 * Models a cube hierarchy as a metadata object holding an ordered list of cube levels and one
 * hierarchy, plus lists of direct attributes and attribute relationships, and listens for actions
 * on what it holds. Cube-level changes go through add, remove and replaceContents, which keep
 * listener registration in step, notify this object's own listeners and call updated.
 * startTransaction snapshots the level list in oldCubeLevels and starts each level's transaction;
 * commit drops levels that left the list and commits the rest, rollback restores the snapshot
 * through replaceContents, and both clear it. While a cube dimension listens to it, the hierarchy
 * is attached and canBeDropped refuses.
 */
package com.ibm.zalnenex.olap.api;

import java.util.Vector;

import org.xml.sax.Attributes;

public class OCCubeHierarchy extends OCMetaObject implements OCObjectActionListener
{
	static final String XML_CUBE_HIER_TAG = "cubeHierarchy";
	static final String XML_CUBE_LEVEL_REF_TAG = "cubeLevelRef";
	static final String XML_ATTR_REF_TAG = "attributeRef";
	static final String XML_AREL_REF_TAG = "attributeRelationshipRef";
	static final String XML_HIER_REF_TAG = "hierarchyRef";

	// fields
	private Vector			cubeLevels = null;					// composition data
	/**
	 * Direct attributes from add(OCAttribute); getAttributes does not include them, since it reads
	 * only the cube levels.
	 */
	private Vector			attributes = null;
	/**
	 * Relationships from add(OCAttributeRelationship), filtered by their left attribute in
	 * getAttributeRelationshipsFor.
	 */
	private Vector			attrRels = null;
	private OCHierarchy		hierarchy = null;					// composition data

	/**
	 * Snapshot taken by startTransaction; null means no transaction is open, and then commit and
	 * rollback return at once.
	 */
	private Vector			oldCubeLevels = null;

	OCCubeHierarchy(String name, String uniqueName,
						String displayName, String	description,
						Vector cubeLevelList, OCHierarchy hierarchy,
						OCDatabase database)
	{
		super(name, uniqueName, displayName, description, database);

		if (cubeLevelList == null)
		{
			this.cubeLevels = new Vector();
		}
		else
		{
			// The caller's list is cloned so later edits to it do not change this hierarchy; each
			// level is observed so its drop reaches objectDropped.
			this.cubeLevels = (Vector) cubeLevelList.clone();
			for (int i = 0; i < cubeLevels.size(); i++)
			{
				((OCCubeLevel) cubeLevels.elementAt(i)).addOCObjectActionListener(this);
			}
		}

		this.attributes = new Vector();
		this.attrRels = new Vector();
		this.hierarchy = hierarchy;
		if (this.hierarchy != null)
		{
			this.hierarchy.addOCObjectActionListener(this);
		}
	}

	/**
	 * Lists start empty and hierarchy stays null until setHierarchy is called.
	 */
	OCCubeHierarchy(Attributes attributes, OCDatabase database)
	{
		super(attributes, database);
		this.cubeLevels = new Vector();
		this.attributes = new Vector();
		this.attrRels = new Vector();
	}


	// methods
	public OCHierarchy getHierarchy()
	{
		return this.hierarchy;
	}

	public Vector getCubeLevels()
	{
		return (Vector) this.cubeLevels.clone();
	}

	public boolean containsLevel( OCCubeLevel cubeLevel )
	{
		return cubeLevels.contains(cubeLevel);
	}

	public boolean hasAllLevel()
	{
		// Delegates to the hierarchy, so it needs a non-null hierarchy; getAllMemberName below has
		// the same need.
		return getHierarchy().hasAllLevel();
	}

	public String getAllMemberName()
	{
		return getHierarchy().getAllMemberName();
	}


	// get list of all attributes of the cube levels, without duplicates
	public Vector getAttributes()
	{
		// Example: levels L1 with attributes [a,b] and L2 with [b,c] give [a,b,c]; order follows
		// the levels and the first occurrence wins.
		Vector list = new Vector();

		for (int i = 0; i < this.cubeLevels.size(); i++)
		{
			Vector attributes = ((OCCubeLevel) this.cubeLevels.elementAt(i)).getAttributes();
			for ( int j=0; j < attributes.size(); j++ )
			{
				OCAttribute a = (OCAttribute)attributes.elementAt(j);
				if ( !list.contains(a) )
				{
					list.add(a);
				}
			}
		}

		return list;
	}


	public void replaceContents(Vector cubeLevels, OCHierarchy hierarchy) 
		throws OCException
	{
		// Runs only when a non-null argument differs from the current value; a null argument means
		// keep the current one.
		if ( (hierarchy != null && !hierarchy.equals(this.hierarchy))
			|| (cubeLevels != null && !cubeLevels.equals(this.cubeLevels) ) )
		{
			// this.hierarchy
			if (hierarchy != null)
			{
				// remove myself as listener for observed objects
				if (this.hierarchy != null)
				{
					// The old hierarchy is announced as removed and unobserved before the new one
					// is installed and announced.
					this.notifyActionListenersOfRemove(this.hierarchy);
					this.hierarchy.removeOCObjectActionListener(this);
				}
				// add new observee
				this.hierarchy = hierarchy;
				// add new observees
				this.notifyActionListenersOfAdd(this.hierarchy);
				this.hierarchy.addOCObjectActionListener(this);
			}
			
			// All current levels are detached, even those also in the new list; the loop below
			// attaches the resulting list again.
			for (int i = 0; i < this.cubeLevels.size(); i++)
			{
				OCCubeLevel cl = (OCCubeLevel) this.cubeLevels.elementAt(i);
				this.notifyActionListenersOfRemove(cl);
				cl.removeOCObjectActionListener(this);
			}
			
			// Computed before this.cubeLevels is replaced. E.g. current [A,B,C], new [A], snapshot
			// [A,B]: C is dropped, B is left for commit; with no open transaction nothing is
			// dropped here.
			Vector cubeLevelsToDrop = getCubeLevelsToDrop(this.cubeLevels, cubeLevels, oldCubeLevels);
			
			// With a null argument the current levels stay and are simply re-attached.
			if (cubeLevels != null)
				this.cubeLevels = cubeLevels;
			for (int i = 0; i < this.cubeLevels.size(); i++)
			{
				OCCubeLevel cl = (OCCubeLevel) this.cubeLevels.elementAt(i);
				this.notifyActionListenersOfAdd(cl);
				cl.addOCObjectActionListener(this);
			}

			this.updated("Replace contents of Cube Hierarchy.");

			
			// Drops come after updated, so listeners see the new structure first; the database
			// decides whether each level may go.
			for (int i=0; i < cubeLevelsToDrop.size(); i++) 
			{
				OCCubeLevel cl = (OCCubeLevel)cubeLevelsToDrop.elementAt(i);
				this.database.dropIfCanBeDropped(cl);
			}

		}

		// Sent even when nothing changed.
		this.notifyActionListenersOfUpdate();
	}

	/**
	 * cube levels of the old list that are in neither the new list nor the
	 * transaction start list; nothing is dropped if either of those is null
	*/
	private Vector getCubeLevelsToDrop(Vector oldCubeLevels, Vector newCubeLevels, Vector fstOldCubeLevels)
	{
		Vector dropped = new Vector();

		if ( oldCubeLevels == null )
		{
			return dropped;
		}
		
		
		for (int i = 0; i < oldCubeLevels.size(); i++)
		{
			OCCubeLevel cl = (OCCubeLevel) oldCubeLevels.elementAt(i);
			// A level still in the new list is never dropped, and one in the transaction snapshot
			// is left to commit.
			if (newCubeLevels != null && !newCubeLevels.contains(cl) )
			{
				
				if ( fstOldCubeLevels != null)
				{
					if ( !fstOldCubeLevels.contains(cl) )
					   dropped.add(cl);
				}
			}
		}

		return dropped;
	}

	public void add(OCCubeLevel cubeLevel)
	{
		this.cubeLevels.add(cubeLevel);
		cubeLevel.addOCObjectActionListener(this);
		// The level is observed before listeners hear of it, and it goes to the end of the list.
		this.notifyActionListenersOfAdd(cubeLevel);
		this.updated("Add Cube Level to Cube Hierarchy.");
	}

	public void remove(OCCubeLevel cubeLevel)
	{
		cubeLevel.removeOCObjectActionListener(this);
		this.cubeLevels.remove(cubeLevel);
		this.notifyActionListenersOfRemove(cubeLevel);
		this.updated("Remove Cube Level from Cube Hierarchy.");
	}

	public void canBeDropped() throws OCException
	{
		for (int i = 0; i < this.actionListeners.size(); i++)
		{
			// Any cube dimension among the listeners blocks the drop and is named in the error
			// with its type display name.
			if (this.actionListeners.elementAt(i) instanceof OCCubeDimension)
			{
				String[] args = new String[3];
				args[0] = this.getName(); // obj name
				args[1] = ((OCObject) this.actionListeners.elementAt(i)).getName(); // parent obj name
				args[2] = ((OCMetaObject) this.actionListeners.elementAt(i)).getTypeDisplayName(); // parent obj type
				throw new OCException("OC_ERR_API_OBJECT_NOT_DROPPABLE", args);
			}
		}
	}

	public void canObjBeRemoved(OCObject obj) throws OCException 
	{
		if ( obj instanceof OCCubeLevel ) 
		{
			// Removing a cube level is refused while one or fewer remain; other object types
			// always pass.
			if ( this.cubeLevels.size() <= 1 )
				throw new OCException("OC_ERR_COM_CANT_DROP_LAST_CUBE_LEVEL");
		}
	}
	
	public boolean hasReferenceTo(OCLevel level)
	{
		for (int i = 0; i < this.cubeLevels.size(); i++)
		{
			if (((OCCubeLevel) this.cubeLevels.elementAt(i)).hasReferenceTo(level)) return true;
		}

		return false;
	}



	/**
	 * Returns the first cube level in list order whose level equals the given one, or null.
	 */
	public OCCubeLevel getCubeLevelThatReferences(OCLevel level)
	{
		for (int i = 0; i < this.cubeLevels.size(); i++)
		{
			if (((OCCubeLevel) this.cubeLevels.elementAt(i)).hasReferenceTo(level)) 
			{
				return (OCCubeLevel) this.cubeLevels.elementAt(i);
			}
		}

		return null;
	}


	/**
	 * Searches the transaction snapshot instead, so a level removed since startTransaction can
	 * still be found; null when no transaction is open or none matches.
	 */
	public OCCubeLevel getOldCubeLevelThatReferences(OCLevel level)
	{
		if ( oldCubeLevels != null ) 
		{
			for (int i = 0; i < this.oldCubeLevels.size(); i++)
			{
				if (((OCCubeLevel) this.oldCubeLevels.elementAt(i)).hasReferenceTo(level)) 
				{
					return (OCCubeLevel) this.oldCubeLevels.elementAt(i);
				}
			}
		}

		return null;
	}

	public boolean isAttached()
	{
		for (int i = 0; i < this.actionListeners.size(); i++)
		{
			if (this.actionListeners.elementAt(i) instanceof OCCubeDimension) return true;
		}

		return false;
	}

	public void objectDropped(OCObject obj)
	{
		if (obj instanceof OCCubeLevel)
		{
			// A dropped cube level is taken out through remove, which also stops listening and
			// notifies.
			this.remove((OCCubeLevel) obj);
		}
	}

	public void objectUpdated(OCObject obj)
	{
	}

	public void objectAdded(OCObject parent, OCObject newChild)
	{
	}

	public void objectRemoved(OCObject parent, OCObject oldChild)
	{
	}

	public void print()
	{
		OCLog.trace("Cube Hierarchy = " + this.getName());

		if (this.cubeLevels.size() > 0)
		{
			OCLog.trace("Cube Levels");
			for (int i = 0; i < this.cubeLevels.size(); i++)
			{
				((OCCubeLevel) this.cubeLevels.elementAt(i)).print();
			}
		}

		if (this.hierarchy != null)
		{
			OCLog.trace("Hierarchy");
			this.hierarchy.print();
		}
	}

/**
 * Start a transaction for this Cube Hierarchy.
 *
 * <br><br>Tree structure changes (e.g. add, remove) caused as a result of changes that have been 
 *		   made to it are not committed until the commit method has been invoked.
 *
 * <br><br>startTransaction may also be invoked on already started transactions.
 *
 * @see #commit
 * @see #rollback
 */
	public void startTransaction()
	{
		// Calling it again replaces the snapshot with the current list, so rollback goes back to
		// the latest start.
		this.oldCubeLevels = (Vector) this.cubeLevels.clone();

		for ( int i=0; i < this.cubeLevels.size(); i++ )
		{
			((OCCubeLevel)this.cubeLevels.elementAt(i)).startTransaction();
				
		}
	}

/**
 * Commit all changes for this Cube Hierarchy since the last startTransaction call.
 *
 *
 * @see #startTransaction
 * @see #rollback
 *
 * @exception	OCException
 */
	public void commit() throws OCException
	{
		if (oldCubeLevels == null) return;

		for ( int i=0; i < this.oldCubeLevels.size(); i++ )
		{
			OCCubeLevel temp = (OCCubeLevel) this.oldCubeLevels.elementAt(i);

			// A level in the snapshot but no longer in the list stops being observed and is
			// offered to the database for dropping.
			if ( !this.cubeLevels.contains(temp) )
			{
				// get rid of it
				temp.removeOCObjectActionListener(this);
				this.database.dropIfCanBeDropped(temp);
			}
		}

		for ( int i=0; i < this.cubeLevels.size(); i++ )
		{
			OCCubeLevel temp = (OCCubeLevel) this.cubeLevels.elementAt(i);
			// Each current level ends its own transaction, including levels added after
			// startTransaction.
			temp.commit();
		}


		this.oldCubeLevels = null;

	}

/**
 *
 * Rollback the changes that have been made to this Cube Hierarchy since the last commit.
 *
 * @see #commit
 * @see #startTransaction
 *
 * @exception	OCException
 */
	public void rollback() throws OCException
	{
		if (oldCubeLevels == null) return;

		// Each old level first restores its own related attributes before the list itself is
		// restored.
		for ( int i=0; i < this.oldCubeLevels.size(); i++ )
		{
			((OCCubeLevel) this.oldCubeLevels.elementAt(i)).rollback();
		}

		// E.g. snapshot [A,B], current [A,C]: replaceContents offers C for dropping, since it is
		// in neither list, and the list becomes [A,B]; the hierarchy stays unchanged.
		this.replaceContents(oldCubeLevels,this.hierarchy);
		// Cleared only after replaceContents, which reads oldCubeLevels to decide what to drop.
		this.oldCubeLevels = null;
	}

	void drop() throws OCException
	{
		// remove myself as listener for observed objects
		if (this.hierarchy != null)
			this.hierarchy.removeOCObjectActionListener(this);
		for (int i = 0; i < this.cubeLevels.size(); i++)
		{
			((OCCubeLevel) this.cubeLevels.elementAt(i)).removeOCObjectActionListener(this);
		}

		// notify all listeners of drop & remove all listeners of object
		super.drop();
		
		// This object stopped listening to each level above, so a level's canBeDropped no longer
		// finds this hierarchy among its listeners, only other cube hierarchies still using it.
		for (int i = 0; i < this.cubeLevels.size(); i++)
		{
			OCCubeLevel temp = (OCCubeLevel) this.cubeLevels.elementAt(i);
			this.database.dropIfCanBeDropped(temp);
		}
	}



	/**
	 * XML methods
	 */
	// get XML node tag
	String getXMLTag()
	{
		return XML_CUBE_HIER_TAG;
	}

	// write out this cube hierarchy with its cube levels and hierarchy as references
	void writeXML(OCXMLWriter writer)
	{
		// start own data
		writer.writeOpenElement(XML_CUBE_HIER_TAG);
		// Only the cube levels and the hierarchy are written; direct attributes and attribute
		// relationships are not part of the output.
		this.writeXMLCommonFields(writer);
		writer.writeCloseElementln();

		// 2. write component definitions in buffer
		for (int i = 0; i < this.cubeLevels.size(); i++)
		{
			((OCCubeLevel) this.cubeLevels.elementAt(i)).writeXMLasReference(writer, XML_CUBE_LEVEL_REF_TAG);
		}
		if (this.hierarchy != null)
		{
			this.hierarchy.writeXMLasReference(writer, XML_HIER_REF_TAG);
		}

		// 3. write my own end tag in buffer
		writer.writeEndTagln(XML_CUBE_HIER_TAG);
	}

	// set composition data
	void setHierarchy(OCHierarchy hierarchy)
	{
		this.hierarchy = hierarchy;
		// Precondition: hierarchy is non-null, since the listener is registered on it right away.
		this.hierarchy.addOCObjectActionListener(this);
	}

	public Vector getDirectAttributes()
	{
		return (Vector) this.attributes.clone();
	}

	public Vector getAttributeRelationships()
	{
		return (Vector) this.attrRels.clone();
	}

	public Vector getAttributeRelationshipsFor(OCAttribute attribute)
	{
		Vector dest = new Vector();
		for (int i = 0; i < attrRels.size(); i++)
		{
			OCAttributeRelationship relationship = (OCAttributeRelationship)attrRels.elementAt(i);
			// Matches on the left attribute only and skips relationships without one; an empty
			// vector comes back when none match.
			if ((relationship.getLeftAttribute() != null) && relationship.getLeftAttribute().equals(attribute))
				dest.add(relationship);
		}
		return dest;
	}

	public void add(OCAttribute attribute)
	{
		// Like adding a cube level, this observes the attribute, notifies listeners and calls
		// updated.
		this.attributes.add(attribute);
		attribute.addOCObjectActionListener(this);
		this.notifyActionListenersOfAdd(attribute);
		this.updated("Add Attribute to Cube Hierarchy.");
	}

	public void add(OCAttributeRelationship relationship)
	{
		this.attrRels.add(relationship);
		relationship.addOCObjectActionListener(this);
		this.notifyActionListenersOfAdd(relationship);
		this.updated("Add Attribute Relationship to Cube Hierarchy.");
	}
}
