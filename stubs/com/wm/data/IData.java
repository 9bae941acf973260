// Stand-in for the host integration server's IData: an ordered key/value document.
package com.wm.data;

public interface IData
{
  IDataCursor getCursor();
}
