package com.norvavo.android.common;

import com.norvavo.android.util.Strings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A JSON object built from slash paths: setValue("os/name", "Android") gives
 * {"os": {"name": "Android"}}. Members keep the order in which they were first set.
 */
public class Tree {

  private final Map<String, TreeValue> items = new LinkedHashMap<String, TreeValue>();

  /**
   * Sets the value at the path, making the objects on the way. Setting a path again replaces the
   * value in place; a member on the way that holds no object is replaced by a new object. Values
   * are written as TreeValue writes them, so a string comes out exactly as set, escaped and
   * quoted.
   */
  public void setValue(String path, Object value) {
    if (path == null || path.length() == 0) {
      throw new IllegalArgumentException("Path must not be empty");
    }
    String[] parts = path.split("/");
    Tree node = this;
    for (int i = 0; i < parts.length - 1; i++) {
      node = node.child(parts[i]);
    }
    node.put(parts[parts.length - 1], value);
  }

  /**
   * Puts a whole tree at the path; it is written as a nested object.
   */
  public void attachTree(String path, Tree tree) {
    setValue(path, tree);
  }

  private Tree child(String name) {
    TreeValue item = items.get(name);
    if (item != null && item.getValue() instanceof Tree) {
      return (Tree) item.getValue();
    }
    Tree tree = new Tree();
    put(name, tree);
    return tree;
  }

  private void put(String name, Object value) {
    TreeValue item = items.get(name);
    if (item != null) {
      item.value = value;
    } else {
      items.put(name, new TreeValue(name, value));
    }
  }

  /**
   * The object with one member per line.
   */
  public String toJSON() {
    List<String> members = new ArrayList<String>();
    for (TreeValue item : items.values()) {
      members.add(item.toJSON());
    }
    return members.isEmpty() ? "{}" : "{\n" + Strings.join(members, ",\n") + "\n}";
  }

  /**
   * The object without added whitespace, e.g. {"a":{"b":1},"c":"d"}.
   */
  public String toMinifiedJSON() {
    List<String> members = new ArrayList<String>();
    for (TreeValue item : items.values()) {
      members.add(item.toMinifiedJSON());
    }
    return "{" + Strings.join(members, ",") + "}";
  }
}
