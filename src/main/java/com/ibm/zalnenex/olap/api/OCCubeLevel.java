package com.ibm.zalnenex.olap.api;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Links one level to a list of related attributes and listens to both. It counts as attached while
 * an OCCubeHierarchy listens to it.
 */
public class OCCubeLevel extends OCMetaObject implements OCObjectActionListener
{
	static final String XML_CUBE_LEVEL_TAG = "cubeLevel";
	static final String XML_REL_ATTR_REF_TAG = "relatedAttributeRef";
	static final String XML_LEVEL_REF_TAG = "levelRef";

	// fields
	private Vector			relatedAttributes = null;			// composition data
	private OCLevel			level = null;						// composition data

	private Vector			oldRelatedAttributes = null;		// cache of relatedAttributes before txn started

	OCCubeLevel(String name, String uniqueName, String displayName,
				String description, Vector relatedAttributeList, OCLevel level,
				OCDatabase database)
	{
		super(name, uniqueName, displayName, description, database);

		if (relatedAttributeList == null)
		{
			this.relatedAttributes = new Vector();
		}
		else
		{
			// The caller's list is copied and each attribute gets this as a listener, so
			// objectDropped can remove it.
			this.relatedAttributes = (Vector) relatedAttributeList.clone();
			for (int i = 0; i < relatedAttributes.size(); i++)
			{
				((OCAttribute) relatedAttributes.elementAt(i)).addOCObjectActionListener(this);
			}
		}

		this.level = level;
		if (this.level != null)
		{
			this.level.addOCObjectActionListener(this);
		}
	}

	OCCubeLevel(Attributes attributes, OCDatabase database)
	{
		super(attributes, database);
		this.relatedAttributes = new Vector();
	}


	// methods
	public OCLevel getLevel()
	{
		return this.level;
	}

	public Vector getRelatedAttributes()
	{
		return (Vector) this.relatedAttributes.clone();
	}

	// get list of the level key, default and related attributes, without duplicates
	public Vector getAttributes()
	{
		Vector    list = new Vector();
		
		// level must be non-null. Key attributes come first, as given, then the default attribute
		// if not already present, then any related attributes not yet listed.
		list.addAll(level.getLevelKeyAttributes());
		
		if (!list.contains(level.getDefaultAttribute())) {
			list.add(level.getDefaultAttribute());
		}
		for (int i = 0; i < this.relatedAttributes.size(); i++)
		{
			OCAttribute relAttr = (OCAttribute) this.relatedAttributes.elementAt(i);
			if ( !list.contains(relAttr) )
				list.add(relAttr);
		}

		return list;
	}

	public void replaceContents(Vector relatedAttributes, OCLevel level) 
	{
		// A null argument keeps that part unchanged. The given attribute vector itself becomes the
		// list, with no copy.
		if ( (level != null && !level.equals(this.level)) 
			|| ( relatedAttributes != null 
					&& !relatedAttributes.equals(this.relatedAttributes) ) )
		{
			// this.level
			if (level != null)
			{
			// remove myself as listener for observed objects
			this.notifyActionListenersOfRemove(this.level);
			// Replacing the level needs a non-null current level, since it is called here.
			this.level.removeOCObjectActionListener(this);
			// add new observee
			this.level = level;
			// add new observees
			this.notifyActionListenersOfAdd(this.level);
			this.level.addOCObjectActionListener(this);
			}
			// this.relatedAttributes
			if (relatedAttributes != null)
			{
			// All old attributes are reported removed and all new ones added. An attribute in both
			// lists gets both events.
			for (int i = 0; i < this.relatedAttributes.size(); i++)
			{
				OCAttribute a = (OCAttribute) this.relatedAttributes.elementAt(i);
				this.notifyActionListenersOfRemove(a);
				a.removeOCObjectActionListener(this);
			}
			// add new observees
			this.relatedAttributes = relatedAttributes;
			for (int i = 0; i < this.relatedAttributes.size(); i++)
			{
				OCAttribute a = (OCAttribute) this.relatedAttributes.elementAt(i);
				this.notifyActionListenersOfAdd(a);
				a.addOCObjectActionListener(this);
			}
			}
			this.updated("Replace contents of Cube Level.");
		}
	}


	public void add(OCAttribute relatedAttribute)
	{
		this.relatedAttributes.add(relatedAttribute);
		relatedAttribute.addOCObjectActionListener(this);
		this.notifyActionListenersOfAdd(relatedAttribute);
		this.updated("Add Attribute to Cube Level.");
	}

	public void remove(OCAttribute relatedAttribute)
	{
		relatedAttribute.removeOCObjectActionListener(this);
		this.relatedAttributes.remove(relatedAttribute);
		this.notifyActionListenersOfRemove(relatedAttribute);
		this.updated("Remove Attribute from Cube Level.");
	}


	public void canBeDropped() throws OCException
	{
		for (int i = 0; i < this.actionListeners.size(); i++)
		{
			if (this.actionListeners.elementAt(i) instanceof OCCubeHierarchy)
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
		// any object can always be removed
	}


	public boolean hasReferenceTo(OCAttribute attribute)
	{
		return this.relatedAttributes.contains(attribute);
	}
	/**
	 * level must be non-null. Only equals() against the current level is used.
	 */
	public boolean hasReferenceTo(OCLevel level)
	{
		if ( level.equals(this.level) )
			return true;
		else
			return false;
	}

	public boolean isAttached()
	{
		for (int i = 0; i < this.actionListeners.size(); i++)
		{
			if (this.actionListeners.elementAt(i) instanceof OCCubeHierarchy) return true;
		}

		return false;
	}

	public void objectDropped(OCObject obj)
	{
		if (obj instanceof OCAttribute)
		{
			this.remove((OCAttribute) obj);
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
		OCLog.trace("Cube Level = " + this.getName());

		if (this.relatedAttributes.size() > 0)
		{
			OCLog.trace("Related Attributes");
			for (int i = 0; i < this.relatedAttributes.size(); i++)
			{
				((OCAttribute) this.relatedAttributes.elementAt(i)).print();
			}
		}

		if (this.level != null)
		{
			OCLog.trace("Level");
			this.level.print();
		}
	}


/**
 * Start a transaction for this Cube Level.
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
		// A repeated call overwrites the snapshot, so rollback only returns to the latest start.
		this.oldRelatedAttributes = (Vector) this.relatedAttributes.clone();

	}

/**
 * Commit all changes for this Cube Level since the last startTransaction call.
 *
 *
 * @see #startTransaction
 * @see #rollback
 *
 * @exception	OCException
 */
	public void commit() throws OCException
	{
		// Commit only discards the snapshot; unlike OCCubeHierarchy.commit, nothing is dropped.
		if (this.oldRelatedAttributes == null) return;
		this.oldRelatedAttributes = null;

	}

/**
 *
 * Rollback the changes that have been made to this Cube Level since the last commit.
 *
 * @see #commit
 * @see #startTransaction
 *
 * @exception	OCException
 */
		public void rollback() throws OCException
	{
		if (this.oldRelatedAttributes == null) return;
		// The level is passed unchanged, so only the attribute list is compared. If it still
		// equals the snapshot, no events or update are sent.
		this.replaceContents(this.oldRelatedAttributes,this.level);
		this.oldRelatedAttributes = null;
	}
	/**
	 * level must be non-null here, although print and writeXML check for null.
	 */
	void drop() throws OCException
	{
		// remove myself as listener for observed objects
		this.level.removeOCObjectActionListener(this);
		for (int i = 0; i < this.relatedAttributes.size(); i++)
		{
			((OCAttribute) this.relatedAttributes.elementAt(i)).removeOCObjectActionListener(this);
		}

		// notify all listeners of drop & remove all listeners of object
		super.drop();
	}

	/**
	 * XML methods
	 */
	// get XML node tag
	String getXMLTag()
	{
		return XML_CUBE_LEVEL_TAG;
	}

	// write out this cube level with its level and related attributes as references
	void writeXML(OCXMLWriter writer)
	{
		// start own data
		writer.writeOpenElement(XML_CUBE_LEVEL_TAG);
		this.writeXMLCommonFields(writer);
		writer.writeCloseElementln();

		// write component definitions in buffer
		if (this.level != null)
		{
			// The level reference is written before the related attribute references.
			this.level.writeXMLasReference(writer, XML_LEVEL_REF_TAG);
		}
		for (int i = 0; i < this.relatedAttributes.size(); i++)
		{
			((OCAttribute) this.relatedAttributes.elementAt(i)).writeXMLasReference(writer, XML_REL_ATTR_REF_TAG);
		}

		// write my own end tag in buffer
		writer.writeEndTagln(XML_CUBE_LEVEL_TAG);
	}

	void setLevel(OCLevel level)
	{
		// level must be non-null, since the next line calls it.
		this.level = level;
		this.level.addOCObjectActionListener(this);
	}
}
