/*
 * DimLevel models one level of a dimension hierarchy: its name, generation, level type, property
 * names and types, key types, and a key map from member keys to a property array, a DimMember or a
 * CubeCacheUnit. Key operations go to the cube cache index when the cube model has one and this
 * level is partially cacheable; otherwise they use mMemberKeyMap. Loading stores properties by key
 * first, then swaps them for a member or cache unit, and duplicate keys raise a CubeException.
 * Default serialization writes only this class's non-transient fields: the member count, property
 * types, key types, key map and partial-caching flag.
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.CubeDefinition;
import com.zalnenex.mdx.CubeException;
import com.zalnenex.mdx.CubeMessage;
import com.zalnenex.mdx.compiler.ScopedMetadata;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class DimLevel
  extends AbstractCubeSymbol
  implements ILevel, Serializable
{
  private transient String name;
  /**
   * Depth in the hierarchy; generation 0 always takes the localized All-level name, whatever name
   * is passed in.
   */
  private transient int generation;
  private transient int levelType;
  private transient DimHierarchy hierarchy;

  private transient AbstractCubeSymbol[] parentSymbols;

  private transient CubeDefinition.Level levelDef;
  private transient int sqlDatatype;

  /**
   * Serialized, and restored from a persistent copy by updateInfoFromPersistent.
   */
  private int numMembers;

  private transient HashMap<String, CubeDefinition.LevelAttribute> mDimProperties;

  private transient String[] mDimPropNames;

  /**
   * Stays null until setPropertyTypes is called, and getPropertyTypes then returns null.
   */
  private int[] mDimPropTypes;

  private int[] mKeyTypes;

  // Member keys mapped to a property array, a DimMember or a CubeCacheUnit
  private HashMap mMemberKeyMap;

  /**
   * Decides, together with whether a cache index exists, whether keys go to the index or to the
   * local map.
   */
  private boolean mPartialCaching = false;

  public String toString()
  {
    return getUniqueName();
  }

  public String getDisplayString()
  {
    return getName() + " --- " + getUniqueName() + "\n";
  }

  /**
   * The hierarchy is assigned before setLevelType runs, because that method's assertion queries
   * it.
   */
  public DimLevel(CubeDefinition.Level levelDef, DimHierarchy hierarchy, int generation)
    throws CubeException
  {
    this.hierarchy = hierarchy;
    this.parentSymbols = new AbstractCubeSymbol[] { this.hierarchy };
    String allLevelName = CubeMessage.getString("CDM_DEFAULT_ALL_LEVEL_NAME");
    this.name = (generation == 0 ? allLevelName : levelDef.getLevelName());
    this.levelDef = levelDef;
    this.generation = generation;
    this.numMembers = 0;
    int numAttributes = this.levelDef.getNumAttributes();
    this.mDimProperties = new HashMap();
    this.mDimPropNames = new String[numAttributes];
    this.mDimPropTypes = null;
    // If two attributes share a name, the map keeps the later one while mDimPropNames lists both.
    setLevelType(this.levelDef.getLevelTypeInt(hierarchy.getCDDim()));
    CubeDefinition.LevelAttribute[] attributes = this.levelDef.getAttributes();
    for (int i = 0; i < numAttributes; i++)
    {
      String name = attributes[i].getName();
      this.mDimProperties.put(name, attributes[i]);
      this.mDimPropNames[i] = name;
    }

    this.mMemberKeyMap = new HashMap();
  }

  /**
   * Without a level definition, levelDef, mDimProperties and mDimPropNames stay null and the level
   * type stays 0.
   */
  public DimLevel(String levelName, int generation, DimHierarchy hierarchy)
  {
    String allLevelName = CubeMessage.getString("CDM_DEFAULT_ALL_LEVEL_NAME");
    this.name = (generation == 0 ? allLevelName : levelName);
    this.generation = generation;
    this.hierarchy = hierarchy;
    this.parentSymbols = new AbstractCubeSymbol[] { this.hierarchy };

    this.levelDef = null;
    this.numMembers = 0;
    this.mMemberKeyMap = new HashMap();
  }

  private void writeObject(ObjectOutputStream os) throws IOException
  {
    os.defaultWriteObject();
  }

  private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
  {
    // After reading, the transient fields such as name and hierarchy hold null or 0.
    is.defaultReadObject();
  }

  public int getOrdinal()
  {
    return getGeneration(true);
  }

  // Without the flag, generations are counted from the first real level when the hierarchy has no All level
  public int getGeneration(boolean flag)
  {
    // With a hierarchy that has no All level, generation 2 gives 1 when the flag is false and 2
    // when it is true.
    if ((flag) || (!getHierarchy().getHasNoAllLevel())) {
      return this.generation;
    }
    return this.generation - 1;
  }

  public int getGeneration()
  {
    return getGeneration(true);
  }

  public int getLevelType()
  {
    return this.levelType;
  }

  public void setLevelType(int levelType)
  {
    // Level types above 3 must be unique within the hierarchy, which is checked only when
    // assertions are enabled.
    if (levelType > 3)
    {
      assert (getHierarchy().getLevelByType(levelType) == null);
    }
    this.levelType = levelType;
  }

  public DimHierarchy getHierarchy()
  {
    return this.hierarchy;
  }

  public int getDimNumber()
  {
    return this.hierarchy.getDimNumber();
  }

  public CubeDefinition.Level getLevelDefinition() {
    return this.levelDef;
  }

  public String getName() {
    return this.name;
  }

  public String getUniqueName()
  {
    StringBuffer sb = new StringBuffer(40);
    getUniqueName(sb);
    return sb.toString();
  }

  public void getUniqueName(StringBuffer buf)
  {
    // Produces the hierarchy's unique name, a dot, then the quoted level name.
    this.hierarchy.getUniqueName(buf);

    buf.append(".");

    CubeMessage.QuoteIdentifier(this.name, buf);
  }

  public AbstractCubeSymbol[] getParentSymbols(boolean flag)
  {
    return this.parentSymbols;
  }

  public void setSQLDataType(int sqlDatatype)
  {
    this.sqlDatatype = sqlDatatype;
  }

  public int getSQLDataType()
  {
    return this.sqlDatatype;
  }

  public int getValueType()
  {
    return 8;
  }

  public DimLevel getDimLevel() {
    return this;
  }

  public void incNumMembers(int i) {
    this.numMembers += i;
  }

  protected void setNumMembers(int numMembers) {
    this.numMembers = numMembers;
  }

  public int getNumMembers() {
    return this.numMembers;
  }

  public String[] getPropertyNames()
  {
    // Returns a copy, so callers cannot change the stored names.
    return this.mDimPropNames.clone();
  }

  public void setPropertyNames(String[] propNames)
  {
    this.mDimPropNames = propNames.clone();
  }

  public CubeDefinition.LevelAttribute lookupProperty(String name)
  {
    return this.mDimProperties.get(name);
  }

  public int[] getPropertyTypes()
  {
    return this.mDimPropTypes != null ? this.mDimPropTypes.clone() : null;
  }

  protected void setPropertyTypes(int[] propTypes)
  {
    this.mDimPropTypes = propTypes.clone();
  }

  public int[] getKeyTypes()
  {
    return this.mKeyTypes != null ? this.mKeyTypes.clone() : null;
  }

  public void setKeyTypes(int[] keyTypes)
  {
    this.mKeyTypes = keyTypes.clone();
  }


  protected void addPropertyToKeyMap(DimMember.MemberKeys keys, Object[] props)
    throws CubeException
  {
    // In index mode, the properties are stored in the cache index under this dimension number and
    // generation.
    if (useCubeIndex()) {
      getCubeCacheIndex().addKeyAndProperties(getDimNumber(), 
        getGeneration(), keys, props);
    } else {
      // The map entry has already been overwritten by the time a duplicate is reported.
      Object oldValue = this.mMemberKeyMap.put(keys, props);
      if (oldValue != null)
        reportDuplicateKeys(keys);
    } 
  }

  protected Object[] getPropertyFromKeyMap(DimMember.MemberKeys keys)
    throws CubeException
  {
    Object result = null;
    if (useCubeIndex()) {
      result = getCubeCacheIndex().getPropertiesForKey(this, keys, null);
    } else {
      Object oldValue = this.mMemberKeyMap.get(keys);
      // A CubeCacheUnit under the key when partially cached, or a DimMember otherwise, means the
      // key is already taken. Any other value is returned as the property array, or null if the
      // key is absent.
      if (isPartiallyCacheable()) {
        if ((oldValue instanceof CubeCacheUnit))
          reportDuplicateKeys(keys);
      }
      else if ((oldValue instanceof DimMember))
        reportDuplicateKeys(keys);
      result = (Object[])oldValue;
    }
    return (Object[])result;
  }

  protected void replacePropertyOnKeyMap(DimMember.MemberKeys keys, DimMember mbr, boolean cacheable)
    throws CubeException
  {
    // This always writes the local map, even in index mode.
    Object oldValue = this.mMemberKeyMap.put(keys, mbr);
    if (cacheable)
    {
      // When cacheable, the key must already hold a property array or cache unit. When not
      // cacheable, it must be empty.
      if ((oldValue == null) || ((oldValue instanceof DimMember))) {
        reportDuplicateKeys(mbr);
      }
    }
    else if (oldValue != null)
      reportDuplicateKeys(mbr);
  }

  protected void replacePropertyOnKeyMap(DimMember.MemberKeys keys, CubeCacheUnit unit, boolean cacheable)
    throws CubeException
  {
    // In index mode nothing is stored here.
    if (!useCubeIndex()) {
      Object oldValue = this.mMemberKeyMap.put(keys, unit);
      if (cacheable)
      {
        // When cacheable, the key must already hold a non-null value that is not a cache unit.
        if ((oldValue == null) || ((oldValue instanceof CubeCacheUnit))) {
          reportDuplicateKeys(keys);
        }
      }
      else if (oldValue != null)
        reportDuplicateKeys(keys);
    }
  }

  private void reportDuplicateKeys(DimMember mbr)
    throws CubeException
  {
    throw new CubeException.DimLevel_AddMember_DuplicateMemberKeysException(new Object[] { CubeMessage.QuoteIdentifier(mbr.getMemberKeys().getStringValues()), getUniqueName() });
  }

  private void reportDuplicateKeys(DimMember.MemberKeys keys)
    throws CubeException
  {
    throw new CubeException.DimLevel_AddMember_DuplicateMemberKeysException(new Object[] { CubeMessage.QuoteIdentifier(keys.getStringValues()), getUniqueName() });
  }

  protected void addMemberToKeyMap(DimMember mbr)
    throws CubeException
  {
    // Any earlier entry for the same keys counts as a duplicate.
    Object oldValue = this.mMemberKeyMap.put(mbr.getMemberKeys(), mbr);
    if (oldValue != null)
      reportDuplicateKeys(mbr);
  }

  protected void addMemberToKeyMap(DimMember mbr, CubeCacheUnit unit)
    throws CubeException
  {
    Object oldValue = this.mMemberKeyMap.put(mbr.getMemberKeys(), unit);
    if (oldValue != null)
      reportDuplicateKeys(mbr);
  }

  public DimMember lookupMemberByKeys(CubeCacheContext context, DimMember.MemberKeys keys)
    throws CubeException
  {
    Object value = null;
    // Index mode reads context.getCubeCacheIdxEntry(), so it needs a non-null context.
    if (useCubeIndex())
      value = getCubeCacheIndex().getCacheUnitForKey(this, keys, context.getCubeCacheIdxEntry());
    else {
      value = this.mMemberKeyMap.get(keys);
    }
    // Null, a resolved member, or a missing context are returned as is. Otherwise the cache unit
    // resolves the member by key.
    if ((value == null) || (context == null) || ((value instanceof DimMember)))
    {
      return (DimMember)value;
    }

    DimMember mbr = ((CubeCacheUnit)value).resolveMbrByKey(context, keys);

    assert (mbr != null);

    return mbr;
  }

  public int lookupMbrIdByKeys(CubeCacheContext context, DimMember.MemberKeys keys)
    throws CubeException
  {
    Object value = null;
    if (useCubeIndex())
      return getCubeCacheIndex().getMemberIdForKey(this, keys, context.getCubeCacheIdxEntry());
    value = this.mMemberKeyMap.get(keys);
    if (value == null)
    {
      // -1 signals that the key is unknown in the local map.
      return -1;
    }

    if ((context == null) || ((value instanceof DimMember)))
    {
      return ((DimMember)value).getMemberID();
    }
    DimMember mbr = ((CubeCacheUnit)value).resolveMbrByKey(context, keys);
    assert (mbr != null);

    return mbr.getMemberID();
  }

  public DimMember getFirstOrLastLevelMember(CubeCacheContext context, int flagFilter, boolean first)
    throws CubeException
  {
    DimMember dimMemTree = getHierarchy().getMemberTree();
    // Starts at the first or last member at this generation in the hierarchy's member tree, then
    // steps forward or backward until a member passes the filter. Returns null if none does.
    DimMember firstMbr = DimMember.getNextAtDepth(context, dimMemTree, first, getGeneration());
    while ((firstMbr != null) && (!(firstMbr.checkFlagFilter(flagFilter))))
    {
      if (first) {
        firstMbr = firstMbr.getNextLevelMember(context, flagFilter);
      }
      else
        firstMbr = firstMbr.getPrevLevelMember(context, flagFilter);
    }
    return firstMbr;
  }

  public int appendMembers(boolean childMemberFlag, ScopedMetadata scopedMetadata, ArrayList members)
    throws CubeException
  {
    // Uses the cube model's default cache context.
    return appendMembers(getHierarchy().getCubeModel().getDefaultCacheContext(), childMemberFlag, scopedMetadata, members);
  }

  public int appendMembers(CubeCacheContext context, boolean childMemberFlag, ScopedMetadata scopedMetadata, ArrayList members)
    throws CubeException
  {
    int flagFilter = 8;
    DimMember curMbr = getFirstOrLastLevelMember(context, flagFilter, true);
    int count = 0;
    while (curMbr != null)
    {
      // Only members that pass the flag filter are collected and counted.
      if (curMbr.checkFlagFilter(flagFilter))
      {
        members.add(curMbr);
        count++;
      }
      DimMember prevMbr = curMbr;
      curMbr = curMbr.getNextSibling();
      // At the end of each sibling run, the parent's calculated children can be appended, and they
      // add to the count. The walk then continues at the next member on this level.
      if (curMbr == null)
      {
        DimMember parent = prevMbr.getParent();
        if (childMemberFlag)
        {
          if (parent != null) {
            count += parent.appendCalcMemberChildren(scopedMetadata, members);
          }
        }

        curMbr = prevMbr.getNextLevelMember(context);
      }
    }
    return count;
  }

  public void setPartialCaching(boolean enable) {
    this.mPartialCaching = enable;
  }

  public boolean isPartiallyCacheable() {
    return this.mPartialCaching;
  }

  public boolean isHighestPartialCacheLevel()
  {
    // Generation 0 has no level above it, so it is never the highest.
    int levelfilter = this.generation - 1;
    if (levelfilter < 0) return false;
    DimLevel level = this.hierarchy.getLevel(levelfilter);
    // True only at the boundary, for example generation 3 cached under an uncached generation 2.
    if ((this.mPartialCaching) && (!(level.isPartiallyCacheable())))
    {
      return true;
    }
    return false;
  }

  protected CubeCacheIndexHandle getCubeCacheIndex() {
    return getHierarchy().getCubeModel().getCubeCacheIndex();
  }

  protected boolean useCubeIndex() {
    // Index mode needs both a cache index on the cube model and partial caching on this level.
    return (getCubeCacheIndex() != null) && (isPartiallyCacheable());
  }

  protected void updateInfoFromPersistent(DimLevel level)
  {
    // Key and property types are copied only when the source has them. The member count is always
    // copied.
    if (level.getKeyTypes() != null)
      setKeyTypes(level.getKeyTypes());
    if (level.getPropertyTypes() != null)
      setPropertyTypes(level.getPropertyTypes());
    setNumMembers(level.getNumMembers());
  }
}
