// Stand-in for the host integration server's Server: its resources (the packages directory).
package com.wm.app.b2b.server;

public class Server
{
  private static final Resources resources = new Resources();

  public static Resources getResources()
  {
    return resources;
  }
}
