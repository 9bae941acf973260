// Stand-in for the document manager's datastore exception.
package com.wm.app.tn.db;

public class DatastoreException extends Exception
{
  public DatastoreException(String message)
  {
    super(message);
  }
}
