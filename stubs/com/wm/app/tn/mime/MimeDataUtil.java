// Stand-in for the document manager's MIME error helper.
package com.wm.app.tn.mime;

import com.wm.app.b2b.server.ServiceException;

public class MimeDataUtil
{
  /** Always throws: a ServiceException naming the error code and the cause's message. */
  public static void wrapException(Exception e, int major, String code) throws ServiceException
  {
    throw new ServiceException("[" + major + "." + code + "] " + e.getMessage());
  }
}
