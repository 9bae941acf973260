// Stand-in for the host integration server's default content handling: the body is handed to
// the service unread, as "contentStream".
package com.wm.app.b2b.server;

import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;

public abstract class ContentHandler_Default implements ContentHandler
{
  public Values getInputValues(InputStream is, InvokeState state) throws IOException
  {
    Values values = Values.use(IDataFactory.create());
    ValuesEmulator.put(values, "contentStream", is);
    return values;
  }
}
