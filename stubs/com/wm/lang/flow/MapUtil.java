// Stand-in for the host integration server's MapUtil.
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class MapUtil
{
  /** A new document holding the same elements (a shallow copy); null stays null. */
  public static IData cloneIDataObject(IData data)
  {
    if (data == null) {
      return null;
    }
    IData copy = IDataFactory.create();
    IDataUtil.merge(data, copy);
    return copy;
  }
}
