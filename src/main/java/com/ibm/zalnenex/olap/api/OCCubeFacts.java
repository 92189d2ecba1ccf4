/*
 * Models cube facts as a metadata object that groups a list of measures, one facts object and an
 * optional default measure, and registers itself as an action listener on the measures and the
 * facts it holds. Changes to the measure list go through add, remove or replaceMeasures, which
 * keep those registrations in step, tell this object's own listeners about the added or removed
 * child and then call updated. Its own listeners decide droppability: while any listener is a
 * cube, the cube facts count as attached and canBeDropped refuses. drop detaches from measures and
 * facts before the base drop runs, and writeXML emits the parts as reference elements only.
 */
package com.ibm.zalnenex.olap.api;

import java.util.Vector;

import org.xml.sax.Attributes;

public class OCCubeFacts extends OCMetaObject implements OCObjectActionListener
{
	static final String XML_CUBE_FACTS_TAG = "cubeFacts";
	static final String XML_MEASURE_REF_TAG = "measureRef";
	static final String XML_FACTS_REF_TAG = "factsRef";
	static final String XML_DEFAULT_MEASURE_REF_TAG = "defaultMeasureRef";

	// fields
	private Vector				measures = null;				// composition data
	private OCFacts				facts = null;					// composition data
	/**
	 * Never registered as a listener target here; it is only returned and written to XML, and
	 * nothing checks that it is one of the measures.
	 */
	private OCMeasure			defaultMeasure = null;

	OCCubeFacts(String name, String uniqueName, String displayName,
				String description, Vector measureList, OCFacts facts,
				OCMeasure defaultMeasure ,OCDatabase database)
	{
		super(name, uniqueName, displayName, description, database);

		if (measureList == null)
		{
			this.measures = new Vector();
		}
		else
		{
			// The caller's list is cloned so later changes to it do not alter this object's
			// measures; each measure then gets this object as listener so a drop of that measure
			// reaches objectDropped.
			this.measures = (Vector) measureList.clone();
			for (int i = 0; i < measures.size(); i++)
			{
				((OCMeasure) measures.elementAt(i)).addOCObjectActionListener(this);
			}
		}

		this.facts = facts;
		if (this.facts != null)
		{
			this.facts.addOCObjectActionListener(this);
		}
		this.defaultMeasure = defaultMeasure;
	}

	/**
	 * Facts and default measure stay null here until setFacts and setDefaultMeasure are called.
	 */
	OCCubeFacts(Attributes attributes, OCDatabase database)
	{
		super(attributes, database);
		this.measures = new Vector();
	}


	// methods
	public OCFacts getFacts()
	{
		return this.facts;
	}

	public Vector getMeasures()
	{
		// Returns a shallow copy, so callers can reorder or edit the list without touching this
		// object; the measures inside are the same objects.
		return (Vector) this.measures.clone();
	}

	public void add(OCMeasure measure)
	{
		this.measures.add(measure);
		measure.addOCObjectActionListener(this);
		this.notifyActionListenersOfAdd(measure);
		this.updated("Add Measure to Cube Facts.");
	}

	public void replaceMeasures(Vector measures)
	{
		// Nothing happens when the new list is null or equal element by element to the current
		// one, so in that case no notifications are sent and updated is not called.
		if ( measures != null && ! measures.equals(this.measures) )
		{
			// remove myself as listener for observed objects
			for (int i = 0; i < this.measures.size(); i++)
			{
				OCMeasure m = (OCMeasure) this.measures.elementAt(i);
				this.notifyActionListenersOfRemove(m);
				m.removeOCObjectActionListener(this);
			}
			// add new observees
			this.measures = measures;
			// The given vector itself becomes the measure list without a clone, and each of its
			// measures is announced and observed.
			for (int i = 0; i < this.measures.size(); i++)
			{
				OCMeasure m = (OCMeasure) this.measures.elementAt(i);
				this.notifyActionListenersOfAdd(m);
				m.addOCObjectActionListener(this);
			}
			this.updated("Replace Measures in Cube Facts.");
		}	
	}

	public void remove(OCMeasure measure)
	{
		// The listener is removed first so this object gets no more events from the measure once
		// it leaves the list.
		measure.removeOCObjectActionListener(this);
		this.measures.remove(measure);
		this.notifyActionListenersOfRemove(measure);
		this.updated("Remove Measure from Cube Facts.");
	}

	public void canBeDropped() throws OCException
	{
		// Any cube among the listeners means these facts are still in use; the first one found is
		// named in the error as {facts name, cube name, cube type display name}.
		for (int i = 0; i < this.actionListeners.size(); i++)
		{
			if (this.actionListeners.elementAt(i) instanceof OCCube)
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
		if ( obj instanceof OCMeasure ) 
		{
			// Removing a measure is refused while one or fewer remain, so a cube facts keeps at
			// least one measure; other object types always pass.
			if ( this.measures.size() <= 1 ) 
				throw new OCException("OC_ERR_COM_CANT_DROP_LAST_CF_MEASURE");
		}
	}
	
	public boolean isAttached()
	{
		for (int i = 0; i < this.actionListeners.size(); i++)
		{
			if (this.actionListeners.elementAt(i) instanceof OCCube) return true;
		}

		return false;
	}

	public void objectDropped(OCObject obj)
	{
		if (obj instanceof OCMeasure)
		{
			this.remove((OCMeasure) obj);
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
		OCLog.trace("Cube Facts = " + this.getName());

		if (this.measures.size() > 0)
		{
			OCLog.trace("Measures");
			for (int i = 0; i < this.measures.size(); i++)
			{
				((OCMeasure) this.measures.elementAt(i)).print();
			}
		}

		if (this.facts != null)
		{
			OCLog.trace("Facts");
			this.facts.print();
		}
	}

	/**
	 * Unregisters from facts and measures first, then super.drop notifies and clears this object's
	 * listeners; the measures and facts themselves are not dropped.
	 */
	void drop() throws OCException
	{
		// remove myself as listener for observed objects
		if (this.facts != null)
		{
			this.facts.removeOCObjectActionListener(this);
		}

		for (int i = 0; i < this.measures.size(); i++)
		{
			((OCMeasure) this.measures.elementAt(i)).removeOCObjectActionListener(this);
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
		return XML_CUBE_FACTS_TAG;
	}

	// write out this cube facts with its measures and facts as references
	void writeXML(OCXMLWriter writer)
	{
		// start own data
		writer.writeOpenElement(XML_CUBE_FACTS_TAG);
		// The body lists measures, then facts, then the default measure, each as a reference
		// element under the tag given here.
		this.writeXMLCommonFields(writer);
		writer.writeCloseElementln();

		// 2. write component definitions in buffer
		for (int i = 0; i < this.measures.size(); i++)
		{
			((OCMeasure) this.measures.elementAt(i)).writeXMLasReference(writer, XML_MEASURE_REF_TAG);
		}
		if (this.facts != null)
		{
			this.facts.writeXMLasReference(writer, XML_FACTS_REF_TAG);
		}
		if (this.defaultMeasure != null)
		{
			this.defaultMeasure.writeXMLasReference(writer, XML_DEFAULT_MEASURE_REF_TAG);
		}

		// 3. write my own end tag in buffer
		writer.writeEndTagln(XML_CUBE_FACTS_TAG);
	}

	// set composition data
	void setFacts(OCFacts facts)
	{
		this.facts = facts;
		// Precondition: facts is non-null, since the listener is registered on it right away.
		this.facts.addOCObjectActionListener(this);
	}

	public void setDefaultMeasure(OCMeasure defaultMeasure)
	{
		// Unlike setFacts, this registers no listener and does not call updated.
		this.defaultMeasure =defaultMeasure;
	}
	
	public OCMeasure getDefaultMeasure()
	{
		return defaultMeasure;
	}
}
