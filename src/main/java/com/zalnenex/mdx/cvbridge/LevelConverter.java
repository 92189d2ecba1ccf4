/*
 * Converts one level of a cube hierarchy, chosen by its position, into a CubeDefinition.Level.
 * init() must run first. It collects the level attribute, key attributes, related attributes and
 * order attributes. When isDB2Version81 is set, it reads them from the hierarchy's direct
 * attributes and attribute relationships; otherwise it reads them from the cube level at that
 * position. It logs and throws if no level attribute is found. convert() then builds the level's
 * name, type, expression, keys, uniquely named attributes and order expressions from those fields,
 * logging the outcome through the message manager.
 */
package com.zalnenex.mdx.cvbridge;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.ibm.zalnenex.olap.api.OCAttribute;
import com.ibm.zalnenex.olap.api.OCAttributeRelationship;
import com.ibm.zalnenex.olap.api.OCCubeHierarchy;
import com.ibm.zalnenex.olap.api.OCCubeLevel;
import com.ibm.zalnenex.olap.api.OCHierarchy;
import com.ibm.zalnenex.olap.api.OCOrderAttribute;

import java.util.HashSet;
import java.util.Vector;

public class LevelConverter
{
    private OCCubeHierarchy 			    cvCubeHierarchy;
    /**
     * Zero-based position of the level. init() reads the element at this index and, for
     * non-recursive non-network hierarchies in isDB2Version81 mode, every element before it as
     * well.
     */
    private int 					        indexInHierarchy;
    private boolean					        isDB2Version81 = false;

    /**
     * Each row pairs a level type name taken from the cube level with the matching
     * CubeDefinition.LevelTypeNames entry; convertLevelType() scans these rows in order.
     */
    private static String[][] 				mLevelTypeMappings = {
    { "regular", 			CubeDefinition.LevelTypeNames[1] },
    { "unknown", 				CubeDefinition.LevelTypeNames[0] },
    { "time", 			CubeDefinition.LevelTypeNames[2] },
    { "time_years", 		CubeDefinition.LevelTypeNames[4] },
    { "time_half_years", 			CubeDefinition.LevelTypeNames[5] },
    { "time_quarters",	CubeDefinition.LevelTypeNames[6] },
    { "time_months", 			CubeDefinition.LevelTypeNames[7] },
    { "time_weeks", 			CubeDefinition.LevelTypeNames[8] },
    { "time_days", 			CubeDefinition.LevelTypeNames[9] },
    { "time_hours", 				CubeDefinition.LevelTypeNames[10] },
    { "time_minutes", 				CubeDefinition.LevelTypeNames[11] },
    { "time_seconds", 				CubeDefinition.LevelTypeNames[12] },
    { "time_undefined",			CubeDefinition.LevelTypeNames[3] },
   };

    /**
     * Set by init(); convert() turns each OCAttribute in it, in order, into a level key and skips
     * other entries.
     */
    private Vector 						    cvLevelKeyAttributes;
    IBridgeMessageManager                   messageMgr;
    private Vector 						    cvRelatedAttributes;
    private OCCubeLevel 					cvCubeLevel;
    private OCAttribute 					cvLevelAttribute;
    private Vector 							cvOrderAttributes;
    /**
     * Set true at the start of init() and false only when no level attribute is found; before
     * init() runs it holds false, so convert() refuses the level.
     */
    boolean 								cvLevelCanMap;


    public LevelConverter(OCCubeHierarchy cvCubeHierarchy, int indexInHierarchy, boolean isDB2Version81, IBridgeMessageManager messageMgr)
    {
        this.cvCubeHierarchy =	cvCubeHierarchy;
        this.indexInHierarchy =	indexInHierarchy;
        this.isDB2Version81 = isDB2Version81;
        this.messageMgr =  messageMgr;

        // Empty vectors mean convert() adds nothing for these unless init() fills or replaces
        // them; in isDB2Version81 mode the order attributes are never filled, so no order
        // expressions are produced.
        this.cvRelatedAttributes = new Vector();
        this.cvOrderAttributes = new Vector();
    }

    /**
     * Must run before convert(). When the index is past the end of the levels, or the element
     * there is not the expected type, cvLevelAttribute stays null and the method logs and throws
     * CubeViewsLevelAttrIsNullException.
     */
    public void init()
        throws CubeException
    {
        cvLevelCanMap	=	true;

        if (isDB2Version81)
        {
            Vector cvLevels = cvCubeHierarchy.getDirectAttributes();

            if(indexInHierarchy < cvLevels.size())
            {

                //non-recursive, non-network hierarchies use all levels up to this one as keys
                cvLevelKeyAttributes = new Vector();
                // Example: at index 2 of a regular hierarchy the keys are the elements at 0, 1 and
                // 2; in a recursive or network hierarchy only the element at 2 is used.
                if ((cvCubeHierarchy.getHierarchy().getDeployment() !=  OCHierarchy.Deployment.RECURSIVE)
                      && (cvCubeHierarchy.getHierarchy().getType() != OCHierarchy.Type.NETWORK))
                {
                    for (int k=0;  k <= indexInHierarchy; k++)
                    {
                      cvLevelKeyAttributes.add(cvLevels.elementAt(k));
                    }
                }
                else
                    //otherwise just use this level
                    cvLevelKeyAttributes.add(cvLevels.elementAt(indexInHierarchy));

                Object cvObject = cvLevels.elementAt(indexInHierarchy);
                if (cvObject instanceof OCAttribute)
                {
                    cvLevelAttribute = (OCAttribute)cvObject;

                    //also gather the related attributes for this attribute ref
                    Vector cvRelatedAttrs = cvCubeHierarchy.getAttributeRelationshipsFor(cvLevelAttribute);

                    // Only the right-hand attribute of each relationship is kept, and entries that
                    // are not OCAttributeRelationship are skipped.
                    for ( int i=0; i<cvRelatedAttrs.size(); i++)
                    {
                        Object obj = cvRelatedAttrs.elementAt(i);
                        if ( obj instanceof OCAttributeRelationship)
                            this.cvRelatedAttributes.add(((OCAttributeRelationship)obj).getRightAttribute());
                    }
                }
            }
        } //if version 81
        else
        {
            // Here the level's own metadata supplies the default attribute, keys, order attributes
            // and related attributes, replacing the empty vectors set by the constructor.
            Vector levelRefs = cvCubeHierarchy.getCubeLevels();

            if(indexInHierarchy < levelRefs.size())
            {
                Object lref_obj = levelRefs.elementAt(indexInHierarchy);

                if (lref_obj instanceof OCCubeLevel)
                {
                    cvCubeLevel = (OCCubeLevel) lref_obj;
                    cvLevelAttribute = cvCubeLevel.getLevel().getDefaultAttribute();
                    cvLevelKeyAttributes = cvCubeLevel.getLevel().getLevelKeyAttributes();
                    cvRelatedAttributes = cvCubeLevel.getRelatedAttributes();
                    cvOrderAttributes = cvCubeLevel.getLevel().getLevelOrderAttributes();
                }
            }

        }

        if(cvLevelAttribute == null)
        {
            /* no level attribute defined for level */
            cvLevelCanMap = false;

            messageMgr.logMessage ("CVB_HIER_LEVEL_ATTR_NOT_DEFINED", // Level has no level attribute defined
                                 new Object[] { cvCubeHierarchy.getName(), new Integer(indexInHierarchy)},
                                 6,
                                 null);

            throw new CubeException.CubeViewsLevelAttrIsNullException (cvCubeHierarchy.getName(), indexInHierarchy);
        }

    }

    public boolean cvLevelCanBeMapped()
    {
        return cvLevelCanMap;
    }

    /**
     * In isDB2Version81 mode cvCubeLevel is never set, so the level attribute's name is printed
     * instead.
     */
    public void dump()
    {
        if (isDB2Version81)
            System.out.println("LevelConverter.dump() cube level ATTRIBUTE name: " + cvLevelAttribute.getName());
        else
            System.out.println("LevelConverter.dump() cube level name: " + cvCubeLevel.getName());
    }


    /**
     * Builds the level from the state init() left behind; useBusinessName picks business names
     * over plain names for the level and its attributes. The level type is set only outside
     * isDB2Version81 mode, since only there is a cube level with a type held.
     */
    public CubeDefinition.Level convert(boolean useBusinessName)
        throws CubeException
    {
        if(cvLevelCanMap != true)
        {
            messageMgr.logMessage(  "CVB_CANNOT_CONVERT", 				//CubeViews Bridge cannot convert object.
                                  new Object[] { cvLevelAttribute.getName(), "Level" },
                                  6,
                                  null);

            throw new CubeException.CubeViewsBridgeCannotConvertException (cvLevelAttribute.getName(), "Level");
        }

        CubeDefinition.Level	level	= new CubeDefinition.Level();

        if (isDB2Version81)
        {
            if(useBusinessName)
            {
                level.setLevelName(cvLevelAttribute.getBusinessName());
            }
            else
            {
                level.setLevelName(cvLevelAttribute.getName());
            }
        }
        else
        {
            if(useBusinessName)
            {
                level.setLevelName(cvCubeLevel.getBusinessName());
            }
            else
            {
                level.setLevelName(cvCubeLevel.getName());
            }
            level.setLevelType(convertLevelType(cvCubeLevel.getLevel().getLevelType()));
        }


        // setting level expression
        Vector cvColumns = new java.util.Vector();
        // expandTemplateToColumnRefs fills cvColumns with the columns the template refers to, and
        // those columns are passed along with the returned expression.
        level.setExpression(cvLevelAttribute.expandTemplateToColumnRefs(cvColumns, false), CubeConverter.toCubeDefTableColumn(cvColumns));

        for(int i = 0; i < cvLevelKeyAttributes.size(); i++)
        {
            Object cvObject = cvLevelKeyAttributes.elementAt(i);
            if (cvObject  instanceof OCAttribute)
            {
                OCAttribute cvAttribute = (OCAttribute)cvObject;
                // Cleared before each expansion so that the columns handed on belong only to this
                // attribute and not to earlier expressions.
                cvColumns.clear();
                level.addLevelKey(cvAttribute.expandTemplateToColumnRefs(cvColumns, false), CubeConverter.toCubeDefTableColumn(cvColumns));
            }
        }


        /** for storing unique names that have been processed so far */
        HashSet attrNameHash = new HashSet();

        for(int i = 0; i < cvRelatedAttributes.size(); i++)
        {
            Object cvObject = cvRelatedAttributes.elementAt(i);

            if(cvObject instanceof OCAttribute)
            {
                String attrName;
                OCAttribute cvDimAttribute = (OCAttribute)cvObject;
                if(useBusinessName)
                {
                    attrName = cvDimAttribute.getBusinessName();
                }
                else
                {
                    attrName = cvDimAttribute.getName();
                }

                // make the name unique among those processed so far
                String newName = CubeConverter.getUniqueName(attrName, attrNameHash);
                // The final name is recorded, so later attributes are checked against names as
                // actually stored, including renamed ones.
                attrNameHash.add(newName);
                // A rename is logged with both the original and new names, and the level stores
                // the new name.
                if (!newName.equals(attrName))
                {
                    messageMgr.logMessage("CVB_INFO_OBJ_RENAME",
                                          new Object[] { "LEVEL ATTRIBUTE", attrName, newName },
                                          2,
                                          null);
                    attrName = newName;
                }

                cvColumns.clear();
                level.addAttribute(attrName, cvDimAttribute.expandTemplateToColumnRefs(cvColumns, false), CubeConverter.toCubeDefTableColumn(cvColumns));
            }
        }

        for(int i = 0; i < cvOrderAttributes.size(); i++)
        {
            Object cvObject = cvOrderAttributes.elementAt(i);

            if(cvObject instanceof OCOrderAttribute)
            {
                OCOrderAttribute cvOrderAttribute = (OCOrderAttribute) cvObject;
                cvColumns.clear();

                // Only an order of exactly "DESC" gives descending; any other value, including
                // lower-case "desc", becomes "asc".
                level.addOrderExpression(
                cvOrderAttribute.getAttribute().expandTemplateToColumnRefs(cvColumns, false),
                CubeConverter.toCubeDefTableColumn(cvColumns),
                cvOrderAttribute.getOrder().equals("DESC") ? "desc" : "asc"
                );
            }
        }

        // The original name reported is taken from the same object the level name came from: the
        // attribute in isDB2Version81 mode, the cube level otherwise.
        String origName	= null;
        if (isDB2Version81)  origName = cvLevelAttribute.getName();
        else origName = cvCubeLevel.getName();

        messageMgr.logMessage("CVB_INFO_MISC_MAPPED",	//Issuing message for successfully mapped object
                              new Object[] {origName, "LEVEL",level.getLevelName()},  //levelObj Mapped to level
                              2,
                              null);

        return level;
    }

    /**
     * Returns the vector set by init(), or null if init() has not run or the index was out of
     * range.
     */
    public Vector getCvLevelKeyAttributes() {
        return cvLevelKeyAttributes;
    }
    /**
     * This methods converts cube views level type name to
     * the CubeDefinition level type name
     */
    public String convertLevelType(String cvLevelTypeName)
    {
        // Fallback for names not in the table, including null. The loop does not stop at a match,
        // so the last matching row wins; the keys here are all distinct. Example: "time_months"
        // gives LevelTypeNames[7], while "fiscal" gives LevelTypeNames[0].
        String ivLevelTypeName  = CubeDefinition.LevelTypeNames[0];

        for (int i = 0 ; i <  mLevelTypeMappings.length ; i++)
        {
            if (mLevelTypeMappings[i][0].equals(cvLevelTypeName))
            {
                ivLevelTypeName  = mLevelTypeMappings[i][1];
            }

         }

         return ivLevelTypeName;

    }

}
