// Stand-in for the document manager's logs: log() prints to standard error when the level is at
// or under the setting wm.server.logLevel (default 4); dbLog() keeps the entry in the activity log.
package com.wm.app.tn.err;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemLog2
{
  private static final List<ActivityLogEntry> activityLog = new CopyOnWriteArrayList<ActivityLogEntry>();

  public static void log(int level, String message)
  {
    if (level <= Integer.getInteger("wm.server.logLevel", 4)) {
      System.err.println("[" + level + "] " + message);
    }
  }

  public static void dbLog(ActivityLogEntry entry)
  {
    activityLog.add(entry);
  }

  /** Host: the activity log entries written so far. */
  public static List<ActivityLogEntry> getActivityLog()
  {
    return activityLog;
  }
}
