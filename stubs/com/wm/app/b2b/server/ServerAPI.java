// Stand-in for the host integration server's ServerAPI: the content handler registry and the
// FTP users' root directory (the setting wm.server.ftpRoot, default target/ftproot).
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerAPI
{
  private static final Map<String, ContentHandlerFactory> handlers = new ConcurrentHashMap<String, ContentHandlerFactory>();

  public static void registerContentHandler(String contentType, ContentHandlerFactory factory)
  {
    handlers.put(contentType.toLowerCase(), factory);
  }

  public static void removeContentHandler(String contentType)
  {
    handlers.remove(contentType.toLowerCase());
  }

  /** Host: the factory registered for the base type of a request's content type, or null. */
  public static ContentHandlerFactory getContentHandlerFactory(String contentType)
  {
    return handlers.get(contentType.split(";")[0].trim().toLowerCase());
  }

  public static String getUserFtpRootDir()
  {
    return System.getProperty("wm.server.ftpRoot", "target/ftproot");
  }
}
