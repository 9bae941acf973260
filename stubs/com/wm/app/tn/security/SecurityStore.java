// Stand-in for the document manager's partner keys and certificates, in memory: what each of the
// wm.tn.security services answers for a sender and receiver pair (the names of their outputs,
// such as cert, certChain and key, are the services' own).
package com.wm.app.tn.security;

import com.wm.data.IData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SecurityStore
{
  private static final Map<String, IData> keys = new ConcurrentHashMap<String, IData>();

  /** Stores the output of a wm.tn.security service for a pair of partners. */
  public static void put(String service, String senderID, String receiverID, IData output)
  {
    keys.put(service + "\n" + senderID + "\n" + receiverID, output);
  }

  /** The stored output, or null. */
  public static IData get(String service, String senderID, String receiverID)
  {
    return keys.get(service + "\n" + senderID + "\n" + receiverID);
  }
}
