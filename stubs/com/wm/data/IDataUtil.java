// Stand-in for the host integration server's IDataUtil.
package com.wm.data;

public class IDataUtil
{
  /** Puts every element of from into to, replacing elements of the same name. */
  public static void merge(IData from, IData to)
  {
    if (from == null || to == null) {
      return;
    }
    IDataCursor c = from.getCursor();
    while (c.next()) {
      ValuesEmulator.put(to, c.getKey(), c.getValue());
    }
    c.destroy();
  }
}
