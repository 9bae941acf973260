// Stand-in for the document manager's error set of a document.
package com.wm.app.tn.doc;

import com.wm.app.tn.err.ActivityLogEntry;

import java.util.ArrayList;
import java.util.List;

public class BizDocErrorSet
{
  private final List<ActivityLogEntry> errors = new ArrayList<ActivityLogEntry>();

  public void addError(ActivityLogEntry entry)
  {
    errors.add(entry);
  }

  /** Host: the entries added so far. */
  public List<ActivityLogEntry> getErrors()
  {
    return errors;
  }
}
