// Stand-in for the host integration server's protocol information of a request: named properties
// such as "transport" (an IData per protocol) and "Res_Header" (the HTTP response header).
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Map;

public class ProtocolInfoIf
{
  private final Map<String, Object> properties = new HashMap<String, Object>();

  public Object getProtocolProperty(String name)
  {
    return properties.get(name);
  }

  public void setProtocolProperty(String name, Object value)
  {
    properties.put(name, value);
  }
}
