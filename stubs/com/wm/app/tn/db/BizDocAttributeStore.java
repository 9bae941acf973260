// Stand-in for the document manager's attribute store, in memory.
package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocAttribute;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BizDocAttributeStore
{
  private static final Map<String, BizDocAttribute> attributes = new ConcurrentHashMap<String, BizDocAttribute>();

  public static BizDocAttribute getByName(String name, boolean ignoreCache)
  {
    return attributes.get(name);
  }

  /** Host: adds the attribute, or replaces the attribute of the same name. */
  public static void save(BizDocAttribute attribute)
  {
    attributes.put(attribute.getName(), attribute);
  }
}
