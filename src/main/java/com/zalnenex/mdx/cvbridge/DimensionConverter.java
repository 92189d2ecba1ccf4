/*
 * Converts one cube dimension of the OC OLAP model into a CubeDefinition.Dimension, using
 * JoinConverter and LevelConverter for the joins and levels. init() must run first: it builds
 * converters for the dimension's joins and for each hierarchy level, applies the
 * recursive-hierarchy rules, converts the fact-to-dimension join and sets cvDimCanMap, logging
 * messages when it rejects the dimension. convert() reads the converter lists that init() filled.
 * It throws when the flag is false, and otherwise fills in the name, description, hierarchy,
 * all-level and type settings and the joins. It then hands off to the standard or recursive level
 * conversion, depending on the hierarchy's deployment.
 */
package com.zalnenex.mdx.cvbridge;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeDefinition.Dimension;
import com.zalnenex.mdx.CubeDefinition.Expression;
import com.zalnenex.mdx.CubeDefinition.Level;
import com.zalnenex.mdx.CubeDefinition.LevelAttribute;
import com.zalnenex.mdx.CubeDefinition.OrderExpression;
import com.zalnenex.mdx.CubeException;
import com.ibm.zalnenex.olap.api.OCCube;
import com.ibm.zalnenex.olap.api.OCCubeDimension;
import com.ibm.zalnenex.olap.api.OCDimension;
import com.ibm.zalnenex.olap.api.OCHierarchy;
import com.ibm.zalnenex.olap.api.OCJoin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class DimensionConverter
{
   private OCCubeDimension cvCubeDimension;
   private OCCube cvCube;
   /**
    * Chooses how levels are counted in init(): the cube hierarchy's direct attributes when true,
    * its cube levels when false. It is also passed on to each LevelConverter.
    */
   private boolean       isDB2Version81 = false;
   IBridgeMessageManager       messageMgr;
   /**
    * Stays false until init() runs, so calling convert() before init() always throws.
    */
   boolean               cvDimCanMap;
   /**
    * Holds only the JoinConverter objects whose joins passed cvJoinCanBeMapped().
    */
   private ArrayList joinConverters;
   /**
    * Holds only the LevelConverter objects that passed cvLevelCanBeMapped(), in hierarchy level
    * order.
    */
   private ArrayList levelConverters;
   /**
    * Stays null when the cube model has no join for this dimension, or when init() returned before
    * reaching that step.
    */
   private JoinConverter factJoinConverter; 
   
   public DimensionConverter(OCCubeDimension cvCubeDimension, OCCube cvCube, boolean isDB2Version81, IBridgeMessageManager messageMgr)
   {
      this.cvCubeDimension = cvCubeDimension;
      this.cvCube = cvCube;
      this.isDB2Version81 = isDB2Version81;
      this.messageMgr = messageMgr;
      this.cvDimCanMap = false;
      this.joinConverters = new ArrayList();
      this.levelConverters = new ArrayList();
   }
    
   public void init() throws CubeException 
   {
      // Starts as true. Every failed check below clears it, and nothing sets it back to true.
      cvDimCanMap = true;      
      int numberOfLevels = 0;  
      Iterator i;
      
      // Convert the dimension joins
      i = cvCubeDimension.getDimension().getJoins().iterator();
      while (i.hasNext())
      {
         Object j = i.next();
         // Entries that are not OCJoin are skipped without a message.
         if( j instanceof OCJoin )
         {
            JoinConverter jc = new JoinConverter( (OCJoin) j, false, messageMgr );
            jc.init();
            // A join that cannot be mapped is left out of the list. The loop still goes on, so
            // every such join is logged before the dimension-level message.
            if( jc.cvJoinCanBeMapped() )
               this.joinConverters.add(jc);
            else
            {
            	 cvDimCanMap = false;
            	 messageMgr.logMessage( "CVB_JOIN_NOT_SUPPORTED_OTHER", new Object[] {((OCJoin)j).getName(), cvCube.getName() }, 5, null ); 
            }
            }
     }
      
      if( !cvDimCanMap )
      {
         messageMgr.logMessage( "CVB_DIMENSION_NOT_SUPPORTED_OTHER", new Object[] {cvCubeDimension.getName(), cvCube.getName() }, 5, null );
         // Returning here leaves levelConverters empty and factJoinConverter null.
         return;
      }
      
      // Now look at the cube hierarchy to verify that its OK to map
      OCHierarchy cvHier = cvCubeDimension.getCubeHierarchy().getHierarchy();
      if (isDB2Version81)
         numberOfLevels = cvCubeDimension.getCubeHierarchy().getDirectAttributes().size();
      else
         numberOfLevels = cvCubeDimension.getCubeHierarchy().getCubeLevels().size();

      // Convert each of those levels to a LevelConverter
      for (int levelIndex = 0; levelIndex < numberOfLevels; levelIndex++)
      {
         LevelConverter lc = new LevelConverter( cvCubeDimension.getCubeHierarchy(), levelIndex, isDB2Version81, messageMgr);
         lc.init();
         // A level that cannot be mapped clears the flag, but the loop goes on. No message for
         // that level is logged here; only the general dimension message at the check further
         // down.
         if( lc.cvLevelCanBeMapped() )
            levelConverters.add(lc);
         else
            cvDimCanMap = false;
      }
      /** 
       * RECURSIVE hierarchies are identical to STANDARD hierarchies in most respects except that:
       * 1. there must be exactly 2 levels defined
       * 2. the first level (prnt) must have only a single level key
       * 3. the 2nd level (mbrs) must also have only a single level key
       * if these rules are violated recursive hiearchy must not be mapped
       */
	    	  
      if( cvHier.getDeployment() == OCHierarchy.Deployment.RECURSIVE )
      {
    	  // Don't map this dimension unless it has exactly 2 levels
    	  if( numberOfLevels != 2 ) 
    	  {
              // For example, a recursive hierarchy with 3 levels is rejected here. It logs only
              // this specific message and returns before the general dimension message.
              cvDimCanMap = false;
              messageMgr.logMessage( "CVB_RECURSIVE_HIER_NOT_2LEVELS", new Object[] { cvCubeDimension.getName(), cvCube.getName(), cvCubeDimension.getCubeHierarchy().getName()  }, 5, null);
              return;
    	  }
    	  
    	  // Levels that could not be mapped are missing here; they are reported below
    	  if( levelConverters.size() == 2 )
    	  {
    	  LevelConverter prnt = (LevelConverter)levelConverters.get(0);
    	  LevelConverter mbrs = (LevelConverter)levelConverters.get(1);

		  // Both levels must have exactly one key attribute. A parent level keyed on two columns
		  // fails here. convertRecursiveHierarchy depends on this check because it reads only key
		  // 0 of each level.
		  if (prnt.getCvLevelKeyAttributes().size() != 1 || mbrs.getCvLevelKeyAttributes().size() != 1)
		  {
              cvDimCanMap = false;
              messageMgr.logMessage( "CVB_RECURSIVE_HIER_MULTIPLE_LEVEL_KEYS", new Object[] { cvCubeDimension.getName(), cvCube.getName(), cvCubeDimension.getCubeHierarchy().getName() }, 5, null);
              return;
		  }    				// don't map this dimension
    	  }
      }

      // The flag can be false here only because some level could not be mapped. This includes a
      // recursive hierarchy where fewer than 2 levels mapped.
      if( !cvDimCanMap )
      {
         messageMgr.logMessage( "CVB_DIMENSION_NOT_SUPPORTED_OTHER", new Object[] {cvCubeDimension.getName(), cvCube.getName() }, 5, null );
         return;
      }
      else
      {
    	  // Map the fact-->dimension join, if there is one
    	  OCJoin factJoin = cvCube.getCubeModel().getJoinFor(cvCubeDimension.getDimension());
    	  if( factJoin != null )
    	  {
    		  // true marks this as the fact-to-dimension join; the dimension's own joins above are
    		  // built with false.
    		  factJoinConverter = new JoinConverter( factJoin, true, messageMgr );
    		  factJoinConverter.init();
              // A failed fact join logs both the join message and the dimension message.
              // factJoinConverter keeps its value, but convert() will not use it because the flag
              // is now false.
              if( !factJoinConverter.cvJoinCanBeMapped() )
              {
            	 cvDimCanMap = false;    		  
           	     messageMgr.logMessage( "CVB_JOIN_NOT_SUPPORTED_OTHER", new Object[] {factJoin.getName(), cvCube.getName() }, 5, null); 
            	 messageMgr.logMessage( "CVB_DIMENSION_NOT_SUPPORTED_OTHER", new Object[] {cvCubeDimension.getName(), cvCube.getName() }, 5, null ); 
              }
    	  }

          // Still mapping.  If hierarchy type is network then log a message that it is being mapped anyway
          if (cvDimCanMap) 
          {
             // A network hierarchy is still mapped. The message names the dimension and the type's
             // XML string.
             if (cvHier.getType() == OCHierarchy.Type.NETWORK)
                messageMgr.logMessage("CVB_MAPPED_HIERARCHY_TYPE", new Object[] {cvCubeDimension.getName(), cvHier.getType().toXMLString() }, 5, null);
    	  }
      }
   }
   
   /**
    * Meaningful only after init(). Before that it returns false.
    */
   public boolean cvDimensionCanBeMapped()
   {
      return cvDimCanMap;
   }
   
   /**
    * Debug output to standard out: the dimension name, then each join, each level and the fact
    * join, in that order.
    */
   public void dump()
   {
      System.out.println("DimensionConverter.dump(), cubeDimName: " + cvCubeDimension.getName());
      for( int i = 0; i < joinConverters.size(); i++ )
      {
         Object j = joinConverters.get(i);
         if( j instanceof JoinConverter )
            ((JoinConverter)j).dump();
      }
      for( int i = 0; i < levelConverters.size(); i++ )
      {
         Object l = levelConverters.get(i);
         if( l instanceof LevelConverter )
            ((LevelConverter)l).dump();
      }

      if( factJoinConverter != null )
      {
    	  System.out.println("DimensionConverter.dump(), factJoin:");
    	  factJoinConverter.dump();
      }
   }
   
   public Dimension convert(boolean useBusinessName) throws CubeException 
   {
      if( !cvDimCanMap )
      {
         // Logged at severity 6, compared with 5 for the rejection messages in init().
         messageMgr.logMessage( "CVB_CANNOT_CONVERT", new Object[] { cvCubeDimension.getName(), "Dimension"}, 6, null );
         throw new CubeException.CubeViewsBridgeCannotConvertException(cvCubeDimension.getName(), "Dimension");
      }
      
      // Create the dimension instance
      CubeDefinition.Dimension dim = new CubeDefinition.Dimension();

      if( useBusinessName )
    	  dim.setDimensionName( cvCubeDimension.getBusinessName() );
      else
    	  dim.setDimensionName( cvCubeDimension.getName() );
      
      // An empty string counts as missing. Comments fall back from the cube dimension to the
      // dimension, then to the business name.
      String dimComments = cvCubeDimension.getComments(); 
      if( dimComments.length() == 0 )
    	  dimComments = cvCubeDimension.getDimension().getComments();
      if( dimComments.length() == 0 )
    	  dimComments = cvCubeDimension.getBusinessName();

      dim.setDimensionDesc( dimComments );

      // fill in the hierarchy properties
      OCHierarchy cvHier = cvCubeDimension.getCubeHierarchy().getHierarchy();
      OCHierarchy.Type cvHierType = cvHier.getType();
      // Any other type, NETWORK included, is written as "balanced".
      if( cvHierType == OCHierarchy.Type.UNBALANCED )
         dim.setHierarchyType( "unbalanced" ); 
      else if( cvHierType == OCHierarchy.Type.RAGGED )
         dim.setHierarchyType( "ragged" ); 
      else
         dim.setHierarchyType( "balanced" ); 
      
      // fill in ALL level attributes
      if( cvHier.hasAllLevel() )
      {
         dim.setHasAllLevel( true );
    	 // A null all-member name is stored as an empty string.
    	 dim.setAllMemberName( cvHier.getAllMemberName() == null ? "" : cvHier.getAllMemberName() );
      }
      else
      {
         dim.setHasAllLevel( false );
         dim.setAllMemberName( "" );
      }

      // fill in dimension type property
      if (OCDimension.Type.TIME.equals(cvCubeDimension.getDimension().getType()))
         dim.setDimensionType( "time" ); 
 	  else
         dim.setDimensionType( "regular" ); 

      // Use the default SQL
      dim.setUseDefaultSQL( true );

      // convert dimension joins 
      for( int i = 0; i < joinConverters.size(); i++ ) 
      {
         // Dimension joins are written into dim first, then the fact join.
         Object j = joinConverters.get(i);
         if( j instanceof JoinConverter )
            ((JoinConverter)j).convert(dim);
      }
      
      // Convert the fact to dim join
      if( factJoinConverter != null )
      {
    	  factJoinConverter.convert(dim);
      }
      
      // For a recursive hierarchy, the method called here overwrites the hierarchy type set above
      // with "unbalanced".
      if( cvCubeDimension.getCubeHierarchy().getHierarchy().getDeployment() == OCHierarchy.Deployment.RECURSIVE )
    	  convertRecursiveHierarchy( useBusinessName, dim );
      else
          // convert each level to a Level
    	  convertStandardHierarchy( useBusinessName, dim );
      
	  // Logged at severity 2, with the source name and the name actually given to the dimension.
	  messageMgr.logMessage( "CVB_INFO_MISC_MAPPED", new Object[] { cvCubeDimension.getName(), "DIMENSION", dim.getDimensionName() }, 2, null );
      return dim;
   }
    
   /**
    * Converts each level in list order and adds it to dim. Level names are made unique along the
    * way. For example, if two levels are both named "Year", the second gets whatever name
    * CubeConverter.getUniqueName returns that is not yet in levelNames, and a rename message is
    * logged.
    */
   public void convertStandardHierarchy( boolean useBusinessName, Dimension dim ) throws CubeException 
   {
      dim.setHierarchyDeployment("standard");

      HashSet levelNames = new HashSet();    // used to calculate the uniq nm for a mapped object
      for( int i = 0; i < levelConverters.size(); i++ )
      {
         Object l = levelConverters.get(i);
         if( l instanceof LevelConverter )
         {
            Level level = ((LevelConverter)l).convert(useBusinessName);

            String levelName = level.getLevelName();
            String uniqLevelName = CubeConverter.getUniqueName( levelName, levelNames );
            // The unique name is stored, not the original, so later levels are checked against the
            // names actually used.
            levelNames.add( uniqLevelName );
            if( !uniqLevelName.equals(levelName) ) 
            {
       	        messageMgr.logMessage( "CVB_INFO_OBJ_RENAME", new Object[] { "LEVEL", levelName, uniqLevelName }, 2, null );
            	level.setLevelName( uniqLevelName );
            }
   
            dim.addLevel( level );
          }
       }
    }
    
   /**
    * Only the parent key is taken from the first level. The member key, expression, attributes and
    * order expressions come from the second level. Level names are not checked for uniqueness
    * here.
    */
   public void convertRecursiveHierarchy( boolean useBusinessName, Dimension dim ) throws CubeException 
   {
      dim.setHierarchyDeployment( "recursive" );
      dim.setHierarchyType( "unbalanced" );

      // This requires that the previous check ensured these will be single-column keys
      Object l;
      // init() leaves the flag true for a recursive hierarchy only when both levels were mapped,
      // so indexes 0 and 1 exist here.
      l = levelConverters.get(0);
      if( l instanceof LevelConverter )
      {
         Level level = ((LevelConverter)l).convert(useBusinessName);
         Expression key = level.getLevelKey(0);
         dim.setParentKey( key.getExpression(), key.getColumns() );
      } 
      
      l = levelConverters.get(1);
      if( l instanceof LevelConverter )
      {
         Level level = ((LevelConverter)l).convert(useBusinessName);
         Expression key = level.getLevelKey(0);
         dim.setMemberKey( key.getExpression(), key.getColumns() );

         // The second level's expression becomes the dimension's member expression.
         Expression expr = level.getExpression();
         dim.setMemberExpression( expr.getExpression(), expr.getColumns() );
         
         LevelAttribute[] attrs = level.getAttributes();
         for( int i = 0; i < attrs.length; i++ )
         {
        	Expression attrexpr = attrs[i].getExpression();
        	// Each attribute of the second level is added as a member attribute, keeping its name
        	// and expression.
        	dim.addMemberAttribute( attrs[i].getName(), attrexpr.getExpression(), attrexpr.getColumns() );
         }

         // Order expressions are copied in their original order, each with its sort direction.
         int numOrderExprs = level.getNumOrderExpressions();
         for( int i = 0; i < numOrderExprs; i++ )
         {
        	 OrderExpression ordexpr = level.getOrderExpression(i);
        	 dim.addMemberOrderExpression( ordexpr.getExpression(), ordexpr.getColumns(), ordexpr.getOrder() );
         }
      }    		  
   }
}
