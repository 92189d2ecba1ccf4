package com.ibm.zalnenex.olap.api;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * An OCAggregation is a helper class that holds onto the aggregation rules
 * for an OCMeasure object.
 * @see com.ibm.zalnenex.olap.api.OCMeasure
 */
class OCAggregation
  {
  /**
   * Element and attribute names below are written by writeXML and read back by the XML
   * constructor, so changing one breaks round-tripping of saved models.
   */
  static final String         XML_AGGREGATION_TAG                      = "aggregation"; // XML tag for this object. NOI18N
  static final String         XML_DIM_REF_TAG                          = "dimensionRef"; // XML tag for the dimension references. NOI18N
  static final String XML_FUNCTION_TAG                                 = "function";

  // ************************************************************************************
  // Private Variables
  // ************************************************************************************
  private String              function                                 = null;
  private Vector              dimensions                               = null;
  private OCMeasure           owningMeasure                            = null;

  /**
   * Starts with an empty dimension list and no owning measure, so add and remove notify no one
   * until setOwningMeasure is called.
   */
  OCAggregation(String function)
    {
    this.function = function;
    dimensions = new Vector();
    }

  /**
   * Keeps the given Vector itself rather than a copy, so the caller and this aggregation share it.
   */
  OCAggregation(String function, Vector dimensions)
    {
    this.function = function;
    this.dimensions = dimensions;
    }

  // Constructor from parsing the XML.
  OCAggregation(Attributes attributes)
    {
    // Only the function is read here; the dimension list starts empty and no owning measure is
    // set.
    function = attributes.getValue(XML_FUNCTION_TAG);
    dimensions = new Vector();
    }

  // ************************************************************************************
  // API Methods
  // ************************************************************************************
  /**
   * Returns the function for this aggregation object.
   * @return String
   */
  public String getFunction()
    {
    return function;
    }

  /**
   * Returns the dimensions for this aggregation object.
   * @return Vector
   */
  public Vector getDimensions()
    {
    // Callers get a shallow copy, so changing it does not change this aggregation. Changes must go
    // through add or remove so the owning measure hears about them.
    return (Vector) dimensions.clone();
    }

  /**
   * Set the function for this aggregation object.
   * @param function java.lang.String
   */
  public void setFunction(String function)
    {
    this.function = function;

    if (owningMeasure != null)
      {
      owningMeasure.updated("Function set in aggregation.");
      }
    }

  

  // ************************************************************************************
  // Public Package Methods
  // ************************************************************************************

  // removes all the elements of the aggregation
  public void removeAllDimensions()
    {
    if (null != dimensions)
      {
      // Listeners are detached before the vector is cleared. Once it is empty, the dimensions the
      // owning measure listens to can no longer be found.
      removeActionListeners();
      dimensions.removeAllElements();
      if (owningMeasure != null)
        {
        owningMeasure.updated("Remove all dimensions from aggregation.");
        }
      }
    }

  // removes the element of the aggregation
  public void remove(OCDimension dimension)
    {
    if (null != dimensions)
      {
      // The owning measure is detached from the dimension and told of the removal before the
      // general update is sent.
      dimensions.remove(dimension);
      if (owningMeasure != null)
        {
        dimension.removeOCObjectActionListener(owningMeasure);

        owningMeasure.notifyActionListenersOfRemove(dimension);
        }
      if (owningMeasure != null)
        {
        owningMeasure.updated("Remove dimension from aggregation.");
        }
      }
    }

  // Adds a dimension to this aggregation.  
  public void add(OCDimension dimension)
    {
    dimensions.add(dimension);
    // A null dimension is still stored in the vector, but no listener is attached to it.
    if (owningMeasure != null && dimension != null)
      {
      owningMeasure.notifyActionListenersOfAdd(dimension);
      dimension.addOCObjectActionListener(owningMeasure);
      }
    
    if (owningMeasure != null)
      {
      owningMeasure.updated("Add dimension to aggregation.");
      }
    
    }

  // Debug info
  public void print()
    {
    if (function != null)
      OCLog.trace("Function = " + function);

    if (dimensions != null)
      {
      OCLog.trace("Dimensions");
      for (int i = 0; i < dimensions.size(); i++)
        {
        OCDimension dim = (OCDimension) dimensions.elementAt(i);
        OCLog.trace("Dim name    " + dim.getName());
        OCLog.trace("Dim schemae " + dim.getSchema());
        }
      }
    }

  public Object clone()
    {
    // The copy shares the dimension objects and has no owning measure, so changes to it notify no
    // measure.
    OCAggregation item = new OCAggregation(function, (Vector) dimensions.clone());
    return item;
    }

  public boolean equals(Object object)
    {
    if (object == null)
      return false;

    if (object instanceof OCAggregation)
      {
      OCAggregation aggregation = (OCAggregation) object;

      // The functions must be equal and the dimension lists must match element by element, in
      // order.
      if (!(aggregation.getFunction().equals(function) && compareDims(aggregation.getDimensions())))
        {
        return false;
        }
      }
    else
      return false;

    return true;
    }

private boolean compareDims(Vector otherDimensions)
  {
  if(otherDimensions == null && dimensions == null)
    {
     return true; 
    }
  if(otherDimensions == null || dimensions == null)
    {
     return false; 
    }
    
  if(otherDimensions.size() != dimensions.size())
    {
     return false; 
    }
    
  for(int i = 0; i < otherDimensions.size(); i++)
    {
    Object otherDimension = otherDimensions.elementAt(i);
    Object thisDimension = dimensions.elementAt(i);
    // Elements that are not OCDimension on both sides are skipped, so they never cause a mismatch.
    if(otherDimension instanceof OCDimension && thisDimension instanceof OCDimension)
      {
      if(!(((OCDimension)otherDimension).equals((OCDimension)thisDimension)))
        {
        return false; 
        }  
      }  
    }
  
  return true;
  }

  // Set the measure that this agg. is a part of.  This is necessary as part of thie aggregation object
  // holds onto dimensions for it, an OCMEasure holds onto them as well.
  void setOwningMeasure(OCMeasure owningMeasure)
    {
    // This only records the measure; call addActionListeners to attach it to dimensions already
    // held.
    this.owningMeasure = owningMeasure;
    }

  // ************************************************************************************
  // XML Methods
  // ************************************************************************************

  // get XML Tag that identifies this object.
  String getXMLTag()
    {
    return XML_AGGREGATION_TAG;
    }

  // write the xml for this object out.
  void writeXML(OCXMLWriter writer)
    {
    writer.writeOpenElement(OCAggregation.XML_AGGREGATION_TAG);
    // A reference is written for each dimension under the dimensionRef tag, so every element must
    // be an OCDimension.
    writer.writeAttr(OCAggregation.XML_FUNCTION_TAG, function);
    writer.writeCloseElementln();

    // write out the dimension refs.                
    for (int i = 0; i < dimensions.size(); i++)
      ((OCDimension) dimensions.elementAt(i)).writeXMLasReference(writer, OCAggregation.XML_DIM_REF_TAG);

    writer.writeEndTagln(OCAggregation.XML_AGGREGATION_TAG);
    }

  // Adds the owning measure as an action listener to the dimensions
  // to hear when they are modified.
  void addActionListeners()
    {
    for (int i = 0; i < dimensions.size(); i++)
      {
      if (dimensions.elementAt(i) instanceof OCDimension)
        ((OCObject) dimensions.elementAt(i)).addOCObjectActionListener(owningMeasure);
      }
    }
  // Stop listening for changes in the dimensions.
  // @see addActionListeners
  void removeActionListeners()
    {
    // With no owning measure nothing was ever registered, so there is nothing to remove.
    if (owningMeasure != null)
      {
      for (int i = 0; i < dimensions.size(); i++)
        {
        if (dimensions.elementAt(i) instanceof OCDimension)
          ((OCObject) dimensions.elementAt(i)).removeOCObjectActionListener(owningMeasure);
        }
      }
    }
}
