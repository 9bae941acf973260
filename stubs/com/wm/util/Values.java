// Stand-in for the host integration server's Values: an IData view used by old-style services.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

public class Values implements IData
{
  private final IData data;

  public Values()
  {
    this(IDataFactory.create());
  }

  private Values(IData data)
  {
    this.data = data;
  }

  public static Values use(IData data)
  {
    return data instanceof Values ? (Values)data : new Values(data);
  }

  public IData getIData()
  {
    return data;
  }

  public IDataCursor getCursor()
  {
    return data.getCursor();
  }

  public String toString()
  {
    return data.toString();
  }
}
