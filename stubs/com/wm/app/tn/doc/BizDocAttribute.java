// Stand-in for the document manager's document attribute definition.
package com.wm.app.tn.doc;

public class BizDocAttribute
{
  private final String id;
  private final String name;
  private final String description;
  private final String type;
  private final boolean deleted;

  public BizDocAttribute(String id, String name, String description, String type, boolean deleted)
  {
    this.id = id;
    this.name = name;
    this.description = description;
    this.type = type;
    this.deleted = deleted;
  }

  public String getName()
  {
    return name;
  }
}
