// Stand-in for the host integration server's HTTP response header: an ordered field list.
package com.wm.net;

import java.util.ArrayList;
import java.util.List;

public class HttpHeader
{
  private final List<String[]> fields = new ArrayList<String[]>();

  public void addField(String name, String value)
  {
    fields.add(new String[] { name, value });
  }

  public void clearField(String name)
  {
    fields.removeIf(f -> f[0].equalsIgnoreCase(name));
  }

  /** Host: the value of the first field of that name, or null. */
  public String getFieldValue(String name)
  {
    for (String[] f : fields) {
      if (f[0].equalsIgnoreCase(name)) {
        return f[1];
      }
    }
    return null;
  }
}
