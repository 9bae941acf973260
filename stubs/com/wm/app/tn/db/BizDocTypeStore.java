// Stand-in for the document manager's document type store, in memory.
package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BizDocTypeStore
{
  private static final Map<String, BizDocType> types = new ConcurrentHashMap<String, BizDocType>();

  public static BizDocType getByName(String name, boolean ignoreCache, boolean withAttributes)
  {
    for (BizDocType t : types.values()) {
      if (t.getName().equals(name)) {
        return t;
      }
    }
    return null;
  }

  /** Host: adds the type, or replaces the type of the same id. */
  public static void save(BizDocType type)
  {
    types.put(type.getId(), type);
  }
}
