// Stand-in for the document manager's settings: the large-document threshold in bytes is the
// setting wm.tn.largeDocThreshold (default 1048576; zero or a negative value keeps every document in memory).
package com.wm.app.tn.util;

public class Config
{
  public static long getLargeDocThreshold()
  {
    return Long.getLong("wm.tn.largeDocThreshold", 1048576L);
  }
}
