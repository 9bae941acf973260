// Stand-in for the document manager's activity log entry (type 0 error, 1 warning, 2 message).
package com.wm.app.tn.err;

public class ActivityLogEntry
{
  private final int entryType;
  private final String entryClass;
  private final String briefMessage;
  private final String fullMessage;
  private String relatedDocId;

  public ActivityLogEntry(int entryType, String entryClass, String briefMessage, String fullMessage)
  {
    this.entryType = entryType;
    this.entryClass = entryClass;
    this.briefMessage = briefMessage;
    this.fullMessage = fullMessage;
  }

  public void setRelatedDocId(String relatedDocId)
  {
    this.relatedDocId = relatedDocId;
  }

  /** Host: the entry's parts, for the activity log's readers. */
  public int getEntryType()
  {
    return entryType;
  }

  public String getEntryClass()
  {
    return entryClass;
  }

  public String getBriefMessage()
  {
    return briefMessage;
  }

  public String getFullMessage()
  {
    return fullMessage;
  }

  public String getRelatedDocId()
  {
    return relatedDocId;
  }
}
