package com.norvavo.android.common;

import android.os.Parcelable;

/**
 * A named entry of a {@link Tree}. Subclasses write themselves as a JSON member, "name": value.
 */
public abstract class TreeItem implements Parcelable {

  String name = null;

  /**
   * For de-serialization: the name is read from the parcel afterwards.
   */
  TreeItem() {
  }

  TreeItem(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * The member in readable form, with a space after the colon and arrays spread over lines.
   */
  public abstract String toJSON();

  /**
   * The member with no whitespace added.
   */
  public abstract String toMinifiedJSON();

  /**
   * Items are equal when they are of the same class and have the same name; subclasses add their
   * own content.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    TreeItem that = (TreeItem) o;
    return name == null ? that.name == null : name.equals(that.name);
  }

  @Override
  public int hashCode() {
    return name != null ? name.hashCode() : 0;
  }
}
