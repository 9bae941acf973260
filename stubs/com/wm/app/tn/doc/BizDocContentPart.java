// Stand-in for the document manager's content part: bytes, or a reference to stored content
// (storage type "tspace": a Reservation).
package com.wm.app.tn.doc;

public class BizDocContentPart
{
  private final String partName;
  private final String contentType;
  private byte[] bytes;
  private String storageType;
  private Object storageRef;

  BizDocContentPart(String partName, String contentType)
  {
    this.partName = partName;
    this.contentType = contentType;
  }

  public String getPartName()
  {
    return partName;
  }

  public byte[] getBytes()
  {
    return bytes;
  }

  public void setBytes(byte[] bytes)
  {
    this.bytes = bytes;
  }

  public String getStorageType()
  {
    return storageType;
  }

  public Object getStorageRef()
  {
    return storageRef;
  }

  void setStorage(String storageType, Object storageRef)
  {
    this.storageType = storageType;
    this.storageRef = storageRef;
  }

  /** Host: the part's content type. */
  public String getContentType()
  {
    return contentType;
  }
}
