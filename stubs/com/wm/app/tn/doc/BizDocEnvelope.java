// Stand-in for the document manager's document (envelope): ids, attributes, content parts and
// errors. A new envelope gets a 24-character internal id.
package com.wm.app.tn.doc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BizDocEnvelope
{
  private final BizDocType docType;
  private final String internalId = UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase();
  private final Map<String, String> attributes = new LinkedHashMap<String, String>();
  private final List<BizDocContentPart> parts = new ArrayList<BizDocContentPart>();
  private final BizDocErrorSet errorSet = new BizDocErrorSet();
  private String senderId;
  private String receiverId;
  private String documentId;
  private String conversationId;
  private String userStatus;
  private String receiveSvc;
  private boolean persisted;

  BizDocEnvelope(BizDocType docType)
  {
    this.docType = docType;
  }

  public String getInternalId()
  {
    return internalId;
  }

  public BizDocType getDocType()
  {
    return docType;
  }

  public void setStringValue(String attribute, String value)
  {
    attributes.put(attribute, value);
  }

  public String getStringValue(String attribute)
  {
    return attributes.get(attribute);
  }

  public void setSenderId(String senderId)
  {
    this.senderId = senderId;
  }

  public void setReceiverId(String receiverId)
  {
    this.receiverId = receiverId;
  }

  public void setDocumentId(String documentId)
  {
    this.documentId = documentId;
  }

  public void setConversationId(String conversationId)
  {
    this.conversationId = conversationId;
  }

  public String getUserStatus()
  {
    return userStatus;
  }

  public void setUserStatus(String userStatus)
  {
    this.userStatus = userStatus;
  }

  public void setReceiveSvc(String receiveSvc)
  {
    this.receiveSvc = receiveSvc;
  }

  public boolean isPersisted()
  {
    return persisted;
  }

  public BizDocErrorSet getErrorSet()
  {
    return errorSet;
  }

  public void addContentPart(String name, String contentType, byte[] bytes, int index)
  {
    BizDocContentPart part = new BizDocContentPart(name, contentType);
    part.setBytes(bytes);
    parts.add(part);
  }

  public void addContentPart(String name, String contentType, int index, long length, String storageType, Object storageRef)
  {
    BizDocContentPart part = new BizDocContentPart(name, contentType);
    part.setStorage(storageType, storageRef);
    parts.add(part);
  }

  public BizDocContentPart getContentPart(String name)
  {
    for (BizDocContentPart part : parts) {
      if (part.getPartName().equals(name)) {
        return part;
      }
    }
    return null;
  }

  /** The content parts, or null when there are none. */
  public BizDocContentPart[] getContentParts()
  {
    return parts.isEmpty() ? null : parts.toArray(new BizDocContentPart[parts.size()]);
  }

  /** Host: the envelope's routing fields, and the mark the document store sets when it saves it. */
  public String getSenderId()
  {
    return senderId;
  }

  public String getReceiverId()
  {
    return receiverId;
  }

  public String getDocumentId()
  {
    return documentId;
  }

  public String getConversationId()
  {
    return conversationId;
  }

  public void setPersisted(boolean persisted)
  {
    this.persisted = persisted;
  }
}
