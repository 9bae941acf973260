// Stand-in for the host integration server's NSName: a "folder:service" name.
package com.wm.lang.ns;

public class NSName
{
  private final String folder;
  private final String service;

  private NSName(String folder, String service)
  {
    this.folder = folder;
    this.service = service;
  }

  public static NSName create(String name)
  {
    int x = name.indexOf(':');
    return x < 0 ? new NSName(name, "") : new NSName(name.substring(0, x), name.substring(x + 1));
  }

  public String getInterfaceName()
  {
    return folder;
  }

  public String getNodeName()
  {
    return service;
  }

  public String toString()
  {
    return folder + ":" + service;
  }
}
