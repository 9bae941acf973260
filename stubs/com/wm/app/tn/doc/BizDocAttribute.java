// Stand-in for the document manager's document attribute definition; only its name is kept.
package com.wm.app.tn.doc;

public class BizDocAttribute
{
  private final String name;

  public BizDocAttribute(String id, String name, String description, String type, boolean deleted)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
