// Stand-in for the host integration server's resources. The packages directory is the setting
// wm.server.packages (default target/packages).
package com.wm.app.b2b.server;

import java.io.File;

public class Resources
{
  /** Host: the directory that holds the packages. */
  public File getPackagesDir()
  {
    return new File(System.getProperty("wm.server.packages", "target/packages"));
  }

  public File getPackageConfigDir(String pkg)
  {
    return new File(new File(getPackagesDir(), pkg), "config");
  }
}
