// Stand-in for the host integration server's IDataCursor. A new cursor stands before the first
// element; getKey() is null when it stands on no element.
package com.wm.data;

public interface IDataCursor
{
  boolean first();

  boolean first(String key);

  boolean next();

  boolean last();

  String getKey();

  Object getValue();

  void setValue(Object value);

  void insertAfter(String key, Object value);

  /** Host: removes the current element (ValuesEmulator.remove). */
  boolean delete();

  void destroy();
}
