// Stand-in for the host integration server's ServiceException.
package com.wm.app.b2b.server;

public class ServiceException extends Exception
{
  public ServiceException(String message)
  {
    super(message);
  }

  public ServiceException(Throwable cause)
  {
    super(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause);
  }
}
