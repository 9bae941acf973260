// Stand-in for the host integration server's content handler factory.
package com.wm.app.b2b.server;

public abstract class ContentHandlerFactory
{
  public abstract ContentHandler create();
}
