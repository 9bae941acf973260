// Stand-in for the host integration server's user.
package com.wm.app.b2b.server;

public class User
{
  private final String name;

  User(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
