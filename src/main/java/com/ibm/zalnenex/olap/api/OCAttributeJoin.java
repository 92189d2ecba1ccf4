package com.ibm.zalnenex.olap.api;

import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * An OCAttributeJoin is a helper class that is used to associate two
 * attributes with one another.
 * <p>
 * It is an element of OCJoin.
 *
 * @see com.ibm.zalnenex.olap.api.OCJoin
 */
public class OCAttributeJoin
{
    // ************************************************************************************
    // Class Variables
    // ************************************************************************************
    static final String XML_ATTR_JOIN_TAG = "attributeJoin"; // XML tag for this object. NOI18N

    /**
     * Holds the operator symbol; writeXML writes it and the XML constructor reads it back through
     * Operator.get.
     */
    private final static String XML_OPERATOR_TAG = "operator";
    static final String XML_LEFT_ATTR_REF_TAG = "leftAttributeRef";
    static final String XML_RIGHT_ATTR_REF_TAG = "rightAttributeRef";
    // The left hand attribute of the join                  
    private OCAttribute leftAttribute = null;
    // The right hand attribute of the join                  
    private OCAttribute rightAttribute = null;
    // The operator for the join                             
    private Operator operator = null;
    // The join that this object is a part of.               
    private OCJoin join = null;

    // ************************************************************************************
    // Public Variables
    // ************************************************************************************
    /*
     * This class enumerates the allowed operators in an oc join.
     */
    public static class Operator
        {
        /**
         * Each symbol is both the XML value and the SQL text produced by toString.
         */
        private final static String XML_EQUALS_TAG = "=";
        private final static String XML_LESS_THAN_TAG = "<";
        private final static String XML_GREATER_THAN_TAG = ">";
        private final static String XML_NOT_EQUAL_TAG = "<>";
        private final static String XML_LESS_EQUALS_TAG = "<=";
        private final static String XML_GREATER_EQUALS_TAG = ">=";
        /**
         * Only these six instances can exist because the constructor is private, which lets equals
         * compare operators with ==.
         */
        public static final Operator EQUALS = new Operator(XML_EQUALS_TAG);
        public static final Operator LESS_THAN = new Operator(XML_LESS_THAN_TAG);
        public static final Operator GREATER_THAN = new Operator(XML_GREATER_THAN_TAG);
        public static final Operator NOT_EQUAL = new Operator(XML_NOT_EQUAL_TAG);
        public static final Operator LESS_EQUALS = new Operator(XML_LESS_EQUALS_TAG);
        public static final Operator GREATER_EQUALS = new Operator(XML_GREATER_EQUALS_TAG);
        
        private final String operator;
        
        private Operator(String operator)
            {
            this.operator = operator;
            }
        
        public String toString()
            {
            return this.operator;
            }
        
        /**
         * Unknown symbols return null. A null argument throws NullPointerException, because equals
         * is called on it.
         */
        static Operator get(String operator)
            {
            if(operator.equals(XML_EQUALS_TAG))
                {
                return EQUALS;
                }
            else if(operator.equals(XML_LESS_THAN_TAG))
                {
                return LESS_THAN;
                }
            else if(operator.equals(XML_GREATER_THAN_TAG))
                {
                return GREATER_THAN;
                }
            else if(operator.equals(XML_NOT_EQUAL_TAG))
                {
                return NOT_EQUAL;
                }
            else if(operator.equals(XML_LESS_EQUALS_TAG))
                {
                return LESS_EQUALS;
                }
            else if(operator.equals(XML_GREATER_EQUALS_TAG))
                {
                return GREATER_EQUALS;
                }
            return null;
            }
        }
    // ************************************************************************************
    // Constructor Methods
    // ************************************************************************************

    // Constructor that is used when first creating this object.
    OCAttributeJoin(OCAttribute leftAttribute, OCAttribute rightAttribute, Operator operator)
    {
        this.leftAttribute = leftAttribute;
        this.rightAttribute = rightAttribute;
        this.operator = operator;
    }

    // Constructor that is used when recreating this object file from an XML file.             
    OCAttributeJoin(Attributes atts)
    {
        // Only the operator is set here; the attributes and the join stay null until they are set.
        operator = Operator.get(atts.getValue(XML_OPERATOR_TAG));
    }

    // ************************************************************************************
    // API Methods
    // ************************************************************************************
    /* ************************
     * Static Methods
     * ************************
     */
    /**
     * A Helper method to go through the joins and retrieve the attributes that are
     * in use in the joins.
     *
     * @param joins                     Vector containing the joins.
     * @param attributes                Vector holding the attributes.
     */
    public static void getAttributesForAttributeJoinsToVector(Vector joins, Vector attributes)
        {
        // A null join list adds nothing. Elements that are not OCAttributeJoin are skipped. Both
        // sides are appended without removing duplicates, so null attributes can be added too.
        if (joins == null) return;

        for (int i = 0; i < joins.size(); i++)
            {
            Object element = joins.elementAt(i);
            if (element instanceof OCAttributeJoin)
                {
                attributes.add(((OCAttributeJoin)element).getLeftAttribute());
                attributes.add(((OCAttributeJoin)element).getRightAttribute());
                }
            }
        }
    
    /* ********************************
     * Methods that are dependents.
     * ********************************/ 

    public OCAttribute getLeftAttribute()
    {
        return leftAttribute;
    }

    public OCAttribute getRightAttribute()
    {
        return rightAttribute;
    }

    /**
     * Returns the schemas in use in this attribute join. The items are added to the
     * vector supplied in the function parameter.
     *
     * @param schemas                   Vector where items are added for each schema in the attributes.
     */
     public void getSchemasInUse(Vector schemas)
        {

        // Appends to the caller's vector, right side first, with no deduplication.
        if (rightAttribute != null) rightAttribute.getSchemas(schemas);
        if (leftAttribute != null) leftAttribute.getSchemas(schemas);
        }
    /** 
     * Get the operator for the join.
     * @return Operator
     */
    public Operator getOperator()
        {
        return operator;
        }

    /**
     * Returns the join that this attribute join is a part of.
     * @return OCJoin
     */
    public OCJoin getJoin()
        {
        return join;
        }

    /**
     * Sets the operator for the join.
     * @param operator Operator
     */
    public void setOperator(Operator operator)
        {
        this.operator = operator;
        if (join != null)
            {
            join.updated("Set operator in AttributeJoin");
            } 
        }
    /**
     * Attribute joins are attached to joins.
     *
     * @param join                              The join that this join is attached to.     
     */
    public void setJoin(OCJoin join)
        {
        // The join is not registered as a listener on attributes already held; only later
        // setLeftAttribute and setRightAttribute calls register it.
        this.join = join;
        }
    /** 
     * Set the attribute for the left side of the operator.
     * @param leftAttribute OCAttribute
     */
    public void setLeftAttribute(OCAttribute leftAttribute)
        {
        // The old attribute is detached from the join before it is replaced, so the join's
        // listeners see a remove and then an add.
        if (join != null && this.leftAttribute != null)
            {
            join.notifyActionListenersOfRemove(this.leftAttribute);
            this.leftAttribute.removeOCObjectActionListener(join);
            }

        this.leftAttribute = leftAttribute;

        if (join != null && this.leftAttribute != null)
            {
            join.notifyActionListenersOfAdd(this.leftAttribute);
            this.leftAttribute.addOCObjectActionListener(join);
            }

        // The update is sent whenever there is a join, even when the new attribute is null or the
        // same as before.
        if (join != null)
            {
            join.updated("Set left attribute in AttributeJoin");
            }
        }

    /**
     * Mirrors setLeftAttribute: detach the old attribute, attach the new one, then send the
     * update.
     */
    public void setRightAttribute(OCAttribute rightAttribute)
        {
        if (join != null && this.rightAttribute != null)
            {
            join.notifyActionListenersOfRemove(this.rightAttribute);
            this.rightAttribute.removeOCObjectActionListener(join);
            }

        this.rightAttribute = rightAttribute;

        if (join != null && this.rightAttribute != null)
            {
            join.notifyActionListenersOfAdd(this.rightAttribute);
            this.rightAttribute.addOCObjectActionListener(join);
            }

        if (join != null)
            {
            join.updated("Set right attribute in AttributeJoin");
            }       
        }
    
    // ************************************************************************************
    // Public Package Methods
    // ************************************************************************************

    /**
     * This method is used to find out if this join is associated with the tables supplied in the argument.
     * If both the leftTable and rightTable of the join also exist in the list of tables, this
     * method returns true.
     *
     * @param tables                    The list of tables that are checked.
     * @return boolean                  Returns true if each of the attributes refers to a table in the list.
     */
    public boolean isForTables(Vector tables)
        {
        // Both attributes must be non-null here.
        if (!leftAttribute.refersToTables(tables)) return false;
        if (!rightAttribute.refersToTables(tables)) return false;

        // if we get here, then both tables in the join are in the list
        return true;
        }

    /**
     * This is an overloaded method of isForTables(tables). If the tables from the right and left attribute
     * of the join exist in the left and right list of tables in the argument, it returns true.
     * (see isForTables( Vector tables) for more information.
     *
     * @param leftTables                        The vector of left tables to test with.
     * @param rightTables                       The vector of right tables to test with.
     */
    public boolean isForTables(Vector leftTables, Vector rightTables)
        {
        // Either orientation counts. With left in tables A and right in tables B, the arguments
        // (A, B) and (B, A) both give true.
        if (leftAttribute.refersToTables(leftTables)
            && rightAttribute.refersToTables(rightTables)) return true;

        if (leftAttribute.refersToTables(rightTables)
            && rightAttribute.refersToTables(leftTables)) return true;

        return false;
        }
    /**
     * If the left or right table of this join are the same as the table in the argument,
     * this method returns true.
     *
     * @param table                                     The table to check.
     */
    public boolean refersToTable(OCTable table)
        {
        // Both attributes must be non-null, or this throws NullPointerException.
        if (leftAttribute.refersToTable(table) || rightAttribute.refersToTable(table)) return true;
        return false;
        }

    /**
     * Returns true if the left or right attribute in the join is the same as the attribute in the argument.
     *
     * @param attribute                     The attribute to check for.
     */
    public boolean hasReferenceTo(OCAttribute attribute)
        {
        // Null sides are tolerated here, unlike in the table checks.
        if (leftAttribute != null && leftAttribute.equals(attribute)) return true;
        if (rightAttribute != null && rightAttribute.equals(attribute)) return true;
        return false;
        }

    /**
     * This method is use to determine if the left side of the join is associated with the table in the argument.
     *
     * @param table                             The table to compare to the left side of the join.
     * @return boolean                          Returns true if there is a reference to the table on the left side of the join.
     */
    public boolean isLeftTable(OCTable table)
        {
        if (leftAttribute.refersToTable(table))
            {
            return true;
            }
        else
            {
            return false;
            }
        }
    /**
     * This method is use to determine if the right side of the join is associated with the table in the argument.
     *
     * @param table                             The table to compare to the right side of the join.
     * @return boolean                          Returns true if there is a reference to the table on the right side of the join.
     */
 
    public boolean isRightTable(OCTable table)
        {
        if (rightAttribute.refersToTable(table))
            {
            return true;
            }
        else
            {
            return false;
            }
        }
    
    /**
     * Returns the other table in the join. If the table passed in the argument is on the left side of the join,
     * this method returns the table on the right side of the join, and the other way round.
     *
     * @return OCTable                          Returns the table on the other side of the join, or null.
     */
    public OCTable getOtherTable(OCTable table)
        {
        Vector tables = new Vector();

        // If the table is on both sides, the left check wins and the right side's table is
        // returned.
        if (leftAttribute.refersToTable(table))
            {
            rightAttribute.getTablesInUse(tables);
            }
        else if (rightAttribute.refersToTable(table))     
            {
            leftAttribute.getTablesInUse(tables);
            }
        else
            {
            return null;
            }

        // The other side must refer to exactly one table; zero or several give null after a trace
        // message.
        if (tables.size() == 0)
            {
            OCLog.trace("Error an attribute in a attribute join must refer to a table.");
            return null;
            }

        if (tables.size() > 1)
            {
            OCLog.trace("Error an attribute in a attribute join must not refer to more than one table.");
            return null;
            }

        return (OCTable) tables.elementAt(0);
        }

    /**
     * Simple debug method that prints the values of this join.
     *
     */
    public void print()
        {
        if (leftAttribute != null)
            {
            OCLog.trace("Left Attribute");
            leftAttribute.print();
            }

        if (rightAttribute != null)
            {
            OCLog.trace("Right Attribute");
            rightAttribute.print();
            }
        }

    public boolean equals(Object object)
        {
        if (object != null && object instanceof OCAttributeJoin)
            {
            OCAttributeJoin aJoin = (OCAttributeJoin) object;
            // leftAttribute must be non-null. The operators are compared by identity, which is
            // valid because only the shared constants exist.
            if (leftAttribute.equals(aJoin.getLeftAttribute())
                && rightAttribute.equals(aJoin.getRightAttribute())
                && operator == aJoin.getOperator()) return true;
            }

        return false;
        }

    /**
     * This function generates the phrasing describing this attribute join for an sql statement.
     *
     * @return java.lang.String
     */
    public String getSqlString()
        {
        // Gives the left SQL, the operator symbol and the right SQL, separated by single spaces.
        // For attribute SQL X and Y with EQUALS, the result is "X = Y".
        return new String(
            leftAttribute.getSqlString()
            + " "
            + operator.toString()
            + " "
            + rightAttribute.getSqlString());
        }

    // ************************************************************************************
    // XML Methods
    // ************************************************************************************

    // get XML Tag that identifies this object.
    String getXMLTag()
    {
        return XML_ATTR_JOIN_TAG;
    }

    // The method is used to write out the xml for this object.
    void writeXML(OCXMLWriter writer)
    {

        writer.writeOpenElement(XML_ATTR_JOIN_TAG);
        // The operator must be set, since toString is called on it here.
        writer.writeAttr(XML_OPERATOR_TAG, operator.toString());
        writer.writeCloseElementln();

        // The left reference is written before the right, each under its own tag, so the sides can
        // be told apart when the file is read back.
        leftAttribute.writeXMLasReference(writer, XML_LEFT_ATTR_REF_TAG);
        rightAttribute.writeXMLasReference(writer, XML_RIGHT_ATTR_REF_TAG);

        writer.writeEndTagln(XML_ATTR_JOIN_TAG);
    }

}
