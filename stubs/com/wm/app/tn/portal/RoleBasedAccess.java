// Stand-in for the document manager's functional privileges: the current user holds those named
// in the setting wm.server.privileges (a comma-separated list; none by default).
package com.wm.app.tn.portal;

import java.util.Arrays;

public class RoleBasedAccess
{
  public static boolean testFunctionalPrivilege(String privilege)
  {
    return Arrays.asList(System.getProperty("wm.server.privileges", "").split("\\s*,\\s*")).contains(privilege);
  }
}
