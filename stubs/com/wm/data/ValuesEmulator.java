// Stand-in for the host integration server's ValuesEmulator: keyed access to an IData.
package com.wm.data;

import java.util.ArrayList;
import java.util.List;

public class ValuesEmulator
{
  public static Object get(IData data, String key)
  {
    if (data == null) {
      return null;
    }
    IDataCursor c = data.getCursor();
    Object value = c.first(key) ? c.getValue() : null;
    c.destroy();
    return value;
  }

  public static String getString(IData data, String key)
  {
    Object value = get(data, key);
    return value == null ? null : value.toString();
  }

  public static String[] getStringArray(IData data, String key)
  {
    Object value = get(data, key);
    return value instanceof String[] ? (String[])value : null;
  }

  /** Replaces the value of the first element named key, or appends a new element. */
  public static void put(IData data, String key, Object value)
  {
    IDataCursor c = data.getCursor();
    if (c.first(key)) {
      c.setValue(value);
    } else {
      c.last();
      c.insertAfter(key, value);
    }
    c.destroy();
  }

  public static void remove(IData data, String key)
  {
    IDataCursor c = data.getCursor();
    if (c.first(key)) {
      c.delete();
    }
    c.destroy();
  }

  public static String[] getKeys(IData data)
  {
    List<String> keys = new ArrayList<String>();
    if (data == null) {
      return new String[0];
    }
    IDataCursor c = data.getCursor();
    while (c.next()) {
      keys.add(c.getKey());
    }
    c.destroy();
    return keys.toArray(new String[keys.size()]);
  }
}
