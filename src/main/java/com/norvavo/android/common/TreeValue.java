package com.norvavo.android.common;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Internal class to represent single Tree value. Tree stores a valid JSON tree format as a set of strings. Each string
 * is represented by this class.
 */
final class TreeValue extends TreeItem {

  /**
   * Rebuilds values written by writeToParcel.
   */
  public static final Parcelable.Creator<TreeValue> CREATOR = new Parcelable.Creator<TreeValue>() {
    @Override
    public TreeValue createFromParcel(Parcel source) {
      return new TreeValue(source);
    }

    @Override
    public TreeValue[] newArray(int size) {
      return new TreeValue[size];
    }
  };

  Object value = null;

  /**
   * De-serialization constructor
   */
  public TreeValue(Parcel src) {
    readFromParcel(src);
  }

  public TreeValue(String name, Object value) {
    super(name);
    this.value = value;
  }

  public Object getValue() {
    return value;
  }

  @Override
  public String toJSON() {
    return "\"" + name + "\": " + valueToJSON(this.value, false);
  }

  @Override
  public String toMinifiedJSON() {
    return "\"" + name + "\":" + valueToJSON(this.value, true);
  }

  /*
   * The value or items in a JSON array can be either strings, numbers, objects, arrays, true, false, or null. However,
   * if we want to log enumeration objects we will convert them using toString() so they can then be properly represented
   * in JSON.
   */
  private String valueToJSON(Object value, boolean minified) {

    // Turns a value into JSON text. Strings are escaped and quoted; arrays and collections become
    // JSON arrays, recursing per item; Trees write themselves; anything else, such as an enum,
    // uses toString().
    String val;
    if (value == null) {
      val = "null";
    } else if (value instanceof String) {
      // Backslashes are doubled before quotes and newlines are escaped, so the backslashes added
      // by those steps are not doubled again. Example: a"b becomes "a\"b".
      String val1 = value.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
        .replace("\r", "\\r");
      val = '"' + val1 + '"';
    } else if (value.getClass().isArray() || value instanceof Collection<?>) {
      Collection<Object> col;
      if (value.getClass().isArray()) {
        col = new ArrayList<Object>();
        for (Object obj : (Object[]) value) {
          col.add(obj);
        }
      } else {
        col = (Collection<Object>) value;
      }

      StringBuilder sb = new StringBuilder();
      sb.append("[");
      if (!minified) sb.append("\n");
      // A comma goes after every item except the last. In non-minified form each item sits on its
      // own line.
      for (Iterator<?> it = col.iterator(); it.hasNext(); ) {
        sb.append(valueToJSON(it.next(), minified));

        if (it.hasNext()) {
          sb.append(",");
        }
        if (!minified) sb.append("\n");

      }
      sb.append("]");
      val = sb.toString();
    } else if (value instanceof Tree) {
      Tree tree = (Tree) value;
      if (minified)
        val = tree.toMinifiedJSON();
      else
        val = tree.toJSON();
    } else {
      val = value.toString();
      // Minified output trims surrounding whitespace from toString() results.
      if (minified) val = val.trim();
    }
    return val;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Must stay in the same order as readFromParcel: name, then value.
    dest.writeString(name);
    dest.writeValue(value);
  }

  public void readFromParcel(Parcel src) {
    name = src.readString();
    value = src.readValue(null);
  }

  @Override
  public boolean equals(Object o) {
    boolean b = super.equals(o);
    if (b && o instanceof TreeValue) {
      TreeValue tv = (TreeValue) o;
      return (this.value == tv.value) || (value == null ? tv.value.equals(value) : value.equals(tv.value));
    }
    return false;
  }
}
