/*
 * Pairs an attribute with a sort direction stored as the text "ASC" or "DESC", chosen by a boolean
 * when constructed and switchable later through the two setters.
 */
package com.ibm.zalnenex.olap.api;

public class OCOrderAttribute {
    OCAttribute attribute = null;
    String order = null;
    public OCOrderAttribute(OCAttribute attr, boolean asc) {
        attribute = attr;
        if (asc) {
            order = "ASC";
        }
        else {
            order = "DESC";
        }
    }
    
    public OCAttribute getAttribute() {
        return attribute;
    }
    
    public String getOrder() {
        return order;
    }
    
    public void setOrderASC() {
        order = "ASC";
    }
    
    public void setOrderDESC() {
        order = "DESC";
    }
    
    public boolean equals(Object obj) {
        if ((obj == null) || (!(obj instanceof OCOrderAttribute))) {
            return false;
        }
        OCOrderAttribute ord = (OCOrderAttribute)obj;
        // Two instances match only when both the attribute and the direction text agree, so the
        // same attribute held once as ASC and once as DESC compares unequal.
        if (attribute.equals(ord.getAttribute()) && order.equals(ord.getOrder())) {
            return true;
        }
        else {
            return false;
        }
    }
}
