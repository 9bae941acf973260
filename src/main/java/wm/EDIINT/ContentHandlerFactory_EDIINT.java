/*
 * Returns a new ContentHandler_EDIINT on each create call, so no handler instance is reused.
 */
package wm.EDIINT;

import com.wm.app.b2b.server.ContentHandler;
import com.wm.app.b2b.server.ContentHandlerFactory;

public class ContentHandlerFactory_EDIINT extends ContentHandlerFactory
{
  public ContentHandler create()
  {
    return new ContentHandler_EDIINT();
  }
}
