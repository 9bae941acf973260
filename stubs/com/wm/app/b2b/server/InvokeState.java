// Stand-in for the host integration server's invoke state. The current user is the setting
// wm.server.user (default "Default").
package com.wm.app.b2b.server;

public class InvokeState
{
  private final ProtocolInfoIf protocolInfo;

  /** Host: the state of a request that came in with this protocol information. */
  public InvokeState(ProtocolInfoIf protocolInfo)
  {
    this.protocolInfo = protocolInfo;
  }

  public ProtocolInfoIf getProtocolInfoIf()
  {
    return protocolInfo;
  }

  public static User getCurrentUser()
  {
    return new User(System.getProperty("wm.server.user", "Default"));
  }
}
