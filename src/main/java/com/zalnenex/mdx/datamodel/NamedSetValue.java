/*
 * Wraps a compiled WITH specification as a value with type code 8192, printed as "<Named Set
 * Value: ...>".
 */
package com.zalnenex.mdx.datamodel;

import com.zalnenex.mdx.compiler.AbstractWithSpecification;

public class NamedSetValue extends AbstractWithValue {
  public NamedSetValue(AbstractWithSpecification sp) {
    super(sp);
  }

  public String toString() {
    return "<Named Set Value: " + mWithSpec.toString() + ">";
  }

  public int getValueType() {
    return 8192;
  }
}
