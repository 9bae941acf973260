// Stand-in for the host integration server's ACL manager: the groups are kept in a map.
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ACLManager
{
  private static final Map<String, String> groups = new ConcurrentHashMap<String, String>();

  public static void setAclGroup(String ns, String group)
  {
    groups.put("execute:" + ns, group);
  }

  public static void setReadAclGroup(String ns, String group)
  {
    groups.put("read:" + ns, group);
  }

  public static void setWriteAclGroup(String ns, String group)
  {
    groups.put("write:" + ns, group);
  }

  public static void setBrowseAclGroup(String ns, String group)
  {
    groups.put("browse:" + ns, group);
  }
}
