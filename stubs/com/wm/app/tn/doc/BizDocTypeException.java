// Stand-in for the document manager's document type exception.
package com.wm.app.tn.doc;

public class BizDocTypeException extends Exception
{
  public BizDocTypeException(String message)
  {
    super(message);
  }
}
