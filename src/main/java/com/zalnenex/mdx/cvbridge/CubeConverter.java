package com.zalnenex.mdx.cvbridge;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.datamodel.StringValue;
import com.ibm.zalnenex.olap.api.OCColumn;
import com.ibm.zalnenex.olap.api.OCCube;
import com.ibm.zalnenex.olap.api.OCCubeDimension;
import com.ibm.zalnenex.olap.api.OCMeasure;
import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.UTF16;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

public class CubeConverter {
	
	
	/*
	 * CubeViews cube to be converted into a CubeDefinition.
	 */
	private OCCube cvCube;
	// An option to say this DB2 is version 8.1
	private boolean isDB2Version81 = false;
	String fullyQualifiedCubeViewsCubeName = null;
	IBridgeMessageManager messageMgr;
	
	private ArrayList measureConverters;	// contains MeasureConverter
	private ArrayList dimensionConverters;	// contains DimensionConverter
	private boolean cubeCanMap;
	
	/**
	 * CubeConverter constructor
	 * @param inCube		CubeViews cube to be converted.
	 * @param is81			true if the database is DB2 version 8.1.
	 * @param mgr			Message manager used for logging.
	 */
	public CubeConverter(OCCube inCube, boolean is81, IBridgeMessageManager mgr) {
		cvCube = inCube;
		isDB2Version81 = is81;
		fullyQualifiedCubeViewsCubeName = getSchemaQualifiedName(cvCube.getSchema(), cvCube.getName());
		messageMgr = mgr;
		measureConverters = new ArrayList();
		dimensionConverters = new ArrayList();
		cubeCanMap = false;
	}
	
	/**
	 * Collects the measures and dimensions of the cube that can be mapped.
	 * Measures that cannot be mapped are logged and skipped.
	 * @throws CubeException if the cube has more than one fact table, or
	 *		if no measures or no dimensions can be mapped.
	 */
	public void init() throws CubeException {
		// Set before the checks and cleared on each failure, so convert() refuses a cube whose
		// init() threw or was never called.
		cubeCanMap = true;
		
		Vector effectiveJoins = cvCube.getCubeFacts().getFacts().getJoins();
		
		// Joins within the facts mean more than one fact table, which is not supported.
		if (null != effectiveJoins && (effectiveJoins.size() > 0)){
			cubeCanMap = false;
			messageMgr.logMessage("CVB_CUBE_NOT_SUPPORTED_FACT_TABLE", new Object[] { fullyQualifiedCubeViewsCubeName }, 6, null);
			throw new CubeException.MultipleFactTablesNotSupportedException(fullyQualifiedCubeViewsCubeName);
		}
		Object o = null;
		// Elements that are not OCMeasure are skipped without logging.
		for (Iterator measures = cvCube.getCubeFacts().getMeasures().iterator(); measures.hasNext(); ) {
			o = measures.next();
			if (o instanceof OCMeasure){
				MeasureConverter measureconvert = new MeasureConverter((OCMeasure) o, messageMgr);
				measureconvert.init();
				if (measureconvert.cvMeasureCanBeMapped() == true){
					measureConverters.add(measureconvert);
				}
				else {
					messageMgr.logMessage("CVB_MEASURE_NOT_SUPPORTED_COMPLEX", 
						new Object[] { ((OCMeasure) o).getName(), cvCube.getName() }, 5, null);
				}
			}
			
		}
		if (measureConverters.size() == 0) {
			cubeCanMap = false;
			messageMgr.logMessage("CVB_CUBE_NOT_SUPPORTED_NO_MEAS", 
				new Object[] { fullyQualifiedCubeViewsCubeName }, 6, null);
		
			throw new CubeException.NoMeasuresMappedException(fullyQualifiedCubeViewsCubeName);
		}
		Object o1 = null;
		for (Iterator dimensions = cvCube.getCubeDimensions().iterator(); dimensions.hasNext(); ) {
			o1 = dimensions.next();
			if (o1 instanceof OCCubeDimension) {
				DimensionConverter dimconvert = new DimensionConverter( (OCCubeDimension) o1, cvCube, isDB2Version81, messageMgr);
				dimconvert.init();
				
				// Only dimensions that can be mapped are kept, so it is possible
				// to have no dimensions to map; this is checked below.
				if (dimconvert.cvDimensionCanBeMapped()) dimensionConverters.add(dimconvert);
				
			}
		}
		if (dimensionConverters.size() == 0) {
			// If no dimensions can be mapped, the cube cannot be mapped.
			cubeCanMap = false;
			messageMgr.logMessage("CVB_CUBE_NOT_SUPPORTED_NO_DIM", new Object[] { fullyQualifiedCubeViewsCubeName }, 6, null);
			throw new CubeException.NoDimensionsMappedException(fullyQualifiedCubeViewsCubeName);
		}
		
	}
	
	public boolean cvCubeCanBeMapped() {
		return cubeCanMap;
	}
	
	/**
	 * Converts the cube's measures and dimensions into the given CubeDefinition,
	 * replacing any measures and dimensions it already has.
	 * All objects use their internal names unless useBusinessName is true.
	 *
	 * @param cube	The CubeDefinition object to which the cube will be mapped.
	 * @param useBusinessName	Set to true to use business names
	 * @param setCubeName		Set to true to set the cubeName to a value based on the useBusinessName value.
	 * @throws CubeException thrown due to cube validation problems.
	 */
	public void convert(CubeDefinition cube, boolean useBusinessName, boolean setCubeName) 
		throws CubeException {
		MeasureConverter measureconvert;
		if (cubeCanMap == true) {
			// Remove all measures & dimensions prior to adding new ones.
			int num = cube.getNumMeasures();
			// Index 0 is removed each time because the remaining entries shift down; the count is
			// taken once before the loop.
			for (int i = 0; i < num; i++) {
				cube.removeMeasure(0);
			}
			// The count is checked again so a removal that did not take effect stops the
			// conversion before new measures are added.
			if (cube.getNumMeasures() > 0) {
				messageMgr.logMessage("CVB_CANNOT_REMOVE_MEASURE", new Object[] { }, 6, null);
				throw new CubeException.CannotRemoveMeasureException();
			}
			num = cube.getNumDimensions();
			for (int i = 0; i < num; i++) {
				cube.removeDimension(0);
			}
			if (cube.getNumDimensions() > 0)  {
				messageMgr.logMessage("CVB_CANNOT_REMOVE_DIMENSION", new Object[] { }, 6, null);
				throw new CubeException.CannotRemoveDimensionException();
			}
			// The cube name is left unchanged unless setCubeName is true.
			if (setCubeName == true) {
				if (useBusinessName == true) {
					cube.setCubeName(cvCube.getBusinessName());
				} else {
					cube.setCubeName(cvCube.getName());
				}
			}
			OCMeasure defaultMeasure = cvCube.getCubeFacts().getDefaultMeasure();
			
			HashSet objlist = new HashSet();
			java.lang.String factTable = null;
			CubeDefinition.Measure targetMeasure = null;
			String msName;
			String objectName;
			for (int i = 0; i < measureConverters.size(); i++) {
				Object o = measureConverters.get(i);
				if (o instanceof MeasureConverter) {
					measureconvert = (MeasureConverter)o;
					targetMeasure = measureconvert.convert(useBusinessName);
					// Make the measure name unique among the converted measures.
					msName = targetMeasure.getMeasureName();
					objectName = getUniqueName(msName, objlist);
					objlist.add(objectName);
					if (!objectName.equals(targetMeasure.getMeasureName())) {
						messageMgr.logMessage("CVB_INFO_OBJ_RENAME", new Object[] {"MEASURE", targetMeasure.getMeasureName(), objectName}, 2, null);
						targetMeasure.setMeasureName(objectName);
					}
					// Add measure to cube
					try {
						cube.addMeasure(targetMeasure);
						// Check the measure to verify all TableColumns come from the same Table
						CubeDefinition.TableColumn[] cols = targetMeasure.getExpression().getColumns();
						// A measure with no columns neither sets nor checks the fact table. Only
						// the first column of each measure is compared with the fact table, which
						// comes from the first measure that has columns.
						if (cols.length > 0) {
							if (null == factTable) {
								factTable = cols[0].getTable();
							} else {
								// All measures must reference only one table.
								// Subsequent measures must reference the same table.
								if (!StringValue.equalsIgnoreCase(factTable, cols[0].getTable())) {
									messageMgr.logMessage("CDC_MEASURE_TABLE_NOT_FACT_TABLE", new Object[] { targetMeasure.getMeasureName()}, 6, null);
									throw new CubeException.MeasureTableNotFactTableException(targetMeasure.getMeasureName());
								}
							}
						}
						// The default measure is set by its final name, which may carry a suffix
						// from the rename above.
						if (measureconvert.isSameMeasure(defaultMeasure)) {
							cube.setDefaultMeasure(objectName);
						}
					} catch(CubeException ce) {
						throw ce;
					} catch (Exception e) {
						messageMgr.logMessage("CVB_MISC_EXCEPTION", new Object[] { "Exception", "CubeConverter.convert()", e.getMessage() }, 6, null);
						throw new CubeException.CubeViewsBridgeMiscException("Exception", "CubeConverter.convert()", e.getMessage());
					}
				}
			} // for
			// Thrown when measures were converted but none of them references any column.
			if (null == factTable) {
				// Cube contains no measures that reference fact table
				messageMgr.logMessage("CVB_CUBE_NOT_SUPPORTED_NO_FACTTABLE", new Object[] {fullyQualifiedCubeViewsCubeName }, 6, null);
				throw new CubeException.NoMeasuresReferenceFactTableException(fullyQualifiedCubeViewsCubeName);
			}
			// Set measureTableName to table where measures reside
			cube.setMeasureTableName(factTable);
			// Names are unique only within measures and within dimensions; clearing the set lets a
			// dimension reuse a measure name.
			objlist.clear();
			
			String dimName = null;
			CubeDefinition.Dimension targetDimension = null;
			for (int i = 0; i < dimensionConverters.size(); i++) {
				Object o = dimensionConverters.get(i);

				if (o instanceof DimensionConverter) {
					targetDimension = ((DimensionConverter)o).convert(useBusinessName);
					// Make the dimension name unique among the converted dimensions.
					dimName = targetDimension.getDimensionName();
					objectName = getUniqueName(dimName, objlist);
					objlist.add(objectName);
					if (!objectName.equals(targetDimension.getDimensionName())) {
						messageMgr.logMessage("CVB_INFO_OBJ_RENAME", new Object[] {"DIMENSION", targetDimension.getDimensionName(), objectName}, 2, null);
						targetDimension.setDimensionName(objectName);
					}
					// Add dimension to cube
					try {
						cube.addDimension(targetDimension);
					} catch (Exception e) {
						messageMgr.logMessage("CVB_MISC_EXCEPTION", new Object[] { "Exception", "CubeConverter.convert()", e.getMessage() }, 6, null);
						throw new CubeException.CubeViewsBridgeMiscException("Exception", "CubeConverter.convert()", e.getMessage());
					}
				}
			} // for
			
			messageMgr.logMessage("CVB_INFO_MISC_MAPPED", 
				new Object[] { cvCube.getName(), "CUBE", cube.getCubeName() }, 2, null);
			messageMgr.logMessage("CVB_INFO_MAPPED_CUBE_SUMMARY", 
				new Object[] { new Integer(cube.getNumMeasures()), new Integer(cube.getNumDimensions()) }, 4, null);
		} else {
			// Cannot convert because the cube could not be mapped.
			messageMgr.logMessage("CVB_CANNOT_CONVERT", 
				new Object[] {fullyQualifiedCubeViewsCubeName, "Cube"}, 6, null);
			throw new CubeException.CubeViewsBridgeCannotConvertException(fullyQualifiedCubeViewsCubeName, "Cube");		
		}
	}
	
	/**
	 * Dumps info about this cube
	 */
	public void dump() {
		MeasureConverter mc;
		DimensionConverter dc;
		System.out.println("CubeConverter.dump(), cube:" + cvCube.getName());
		
		for (int i = 0; i < measureConverters.size(); i++) {
			Object o = measureConverters.get(i);
			if (o instanceof MeasureConverter) {
				mc = (MeasureConverter)o;
				mc.dump();
			}
		}
		for (int i = 0; i < dimensionConverters.size(); i++) {
			Object o = dimensionConverters.get(i);
			if (o instanceof DimensionConverter) {
				dc = (DimensionConverter)o;
				dc.dump();
			}
		}
		
	}
	
	
	/**
	 * Converts a Vector of OCColumn objects to an array of TableColumn
	 * objects. Elements that are not OCColumn objects are skipped.
	 * <p>
	 * Fully qualified names are used for tables -- that is, schema-qualified table names.
	 *  
	 * @param columns	objects to be converted.
	 * @return the array of TableColumn objects.
	 */
	public static CubeDefinition.TableColumn[] toCubeDefTableColumn(Vector columns) {
		ArrayList result = new ArrayList();
		String tablename;
		String columnname;
		for (int i=0; i < columns.size(); i++) {
			Object o = columns.elementAt(i);
			// Elements that are not OCColumn are skipped, so the array can be shorter than the
			// Vector; the order of the kept columns is preserved.
			if (o instanceof OCColumn) {
				tablename = getSchemaQualifiedName(((OCColumn) o).getTable().getSchema().getName(), 
							((OCColumn) o).getTable().getName());
				columnname = delimitIfNecessary(
						((OCColumn) o).getName());
				result.add(new CubeDefinition.TableColumn(columnname, tablename));
			}
				
		} /* for */
		// Convert the ArrayList to an array and return it.
		CubeDefinition.TableColumn[] columnNames = new CubeDefinition.TableColumn[result.size()];
		result.toArray(columnNames);
		return columnNames;
	}
	
	/**
	 * Appends an integer value to make a name unique among the supplied set.
	 * @param name
	 * @param names
	 * @return the (possibly altered) unique name.
	 */
	public static String getUniqueName(String name, HashSet names) {
		// The counter starts at 1 and grows until the candidate is free. Example: with "Sales" and
		// "Sales1" taken, "Sales" becomes "Sales2". The caller must add the result to the set
		// itself.
		String newName = name;
		int i = 0;
		boolean contained = names.contains(name);
		while (contained) {
			newName = name + Integer.toString(++i);
			contained = names.contains(newName);
		}
		return newName;
	}

	/**
	 * Only a name that starts with an uppercase letter and continues with uppercase letters,
	 * digits, '_', '@' or '#' is left bare; anything else, including a lowercase letter, needs
	 * quotes. An empty name is never delimited. Code points are read with UTF16, so surrogate
	 * pairs count as one character.
	 */
	private static boolean needsToBeDelimited(String nameStr) {
		boolean delimit = false;
		int codepoint;
		for (int i=0, strLen=nameStr.length(); ((i<strLen) && !delimit); i+= UTF16.getCharCount(codepoint)) {
			codepoint = UTF16.charAt(nameStr, i);
			if (0 == i) {
				// first letter
				if (!UCharacter.isUpperCase(codepoint)) {
					delimit = true;
					break;
				}
			} else {
				// Any location after first letter
				if (!(UCharacter.isUpperCase(codepoint) || UCharacter.isDigit(codepoint)
					|| codepoint == '_' || codepoint == '@'
					|| codepoint == '#'))
				{
					delimit = true;
					break;
				}
			} // else
		}
		return delimit;
	}
	
	protected static String delimitIfNecessary(String nameStr) {
		String returnStr = nameStr;
		if (needsToBeDelimited(nameStr)) {
			StringBuffer myString = new StringBuffer(returnStr);
			int i=0, codepoint;
			for (; i<myString.length(); i+=UTF16.getCharCount(codepoint)) {
				codepoint = UTF16.charAt(myString, i);
            	// Each embedded double quote is doubled; the skip past the inserted quote plus the
            	// loop step moves past the original one too, so it is not doubled again. Example:
            	// ab"c becomes "ab""c".
            	if (codepoint == (int)'\"') {		// escape quotes
                	myString.insert(i,'\"');
                	i+=UTF16.getCharCount((int)'\"');
            	}
			}
			returnStr = ("\"" + myString.toString() + "\"");

		}
		return returnStr;
	}
	
	public static String getSchemaQualifiedName(String schemaName, String tableName) {
		if (null != schemaName && null != tableName) {
			// Build the delimited schema name
			String delimitedSchemaName = delimitIfNecessary(schemaName);
			// Build delimited table name
			String delimitedTableName = delimitIfNecessary(tableName);
			// Concatinate the delimited strings
			return (delimitedSchemaName + "." + delimitedTableName);
		}
		// Null when either part is null, so the constructor's cube name can be null.
		return null;
	}
	
	
	
	

}
