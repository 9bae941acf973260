// Stand-in for the document manager's processing rule: an id, a name, the document type it
// matches and its place (1 first) in the rule list.
package com.wm.app.tn.route;

public class RoutingRule
{
  private String id;
  private String name;
  private String docTypeID;
  private int index;

  public void setID(String id)
  {
    this.id = id;
  }

  public void setIndex(int index)
  {
    this.index = index;
  }

  /** Host: the rule's other fields. */
  public String getID()
  {
    return id;
  }

  public int getIndex()
  {
    return index;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getDocTypeID()
  {
    return docTypeID;
  }

  public void setDocTypeID(String docTypeID)
  {
    this.docTypeID = docTypeID;
  }
}
