package com.zalnenex.mdx;

import com.zalnenex.mdx.datamodel.DimLevel;

/**
 * Pairs a property name with its dimension level; both are stored as given.
 */
public class PropertyName {

    private String mName;
    private DimLevel mLevel;
    
    public PropertyName(DimLevel l, String s){
        mLevel=l;
        mName=s;
    }
    
    /** Returns the dimension level associated with the property name. */
    public DimLevel getLevel(){
        return mLevel;
    }
    
    /** Returns the name of the property. */
    public String getName(){
        return mName;
    }
}
