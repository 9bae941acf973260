// Stand-in for the document manager's document store, in memory: saved documents and the
// relationships between them.
package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.util.tspace.Reservation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BizDocStore
{
  private static final Map<String, BizDocEnvelope> documents = new ConcurrentHashMap<String, BizDocEnvelope>();
  private static final List<String[]> relations = new CopyOnWriteArrayList<String[]>();

  /** Host: saves the document; it is persisted from then on. */
  public static void save(BizDocEnvelope doc)
  {
    doc.setPersisted(true);
    documents.put(doc.getInternalId(), doc);
  }

  /** Host: every saved document. */
  public static Collection<BizDocEnvelope> getDocuments()
  {
    return documents.values();
  }

  /**
   * withContent is ignored in this stub, which returns the stored envelope with its content parts
   * either way. Trading Networks leaves the content out when it is false.
   */
  public static BizDocEnvelope getDocument(String internalId, boolean withContent) throws DatastoreException
  {
    return documents.get(internalId);
  }

  public static void relateDocuments(BizDocEnvelope from, BizDocEnvelope to, String relationship) throws DatastoreException
  {
    relateDocuments(from.getInternalId(), to.getInternalId(), relationship);
  }

  public static void relateDocuments(String fromId, String toId, String relationship) throws DatastoreException
  {
    for (String id : new String[] { fromId, toId }) {
      if (!documents.containsKey(id)) {
        throw new DatastoreException("Document " + id + " is not saved");
      }
    }
    relations.add(new String[] { fromId, toId, relationship });
  }

  /** Host: the ids of the documents related to a document under a relationship. */
  public static List<String> getRelatedDocuments(String fromId, String relationship)
  {
    List<String> ids = new ArrayList<String>();
    for (String[] r : relations) {
      if (r[0].equals(fromId) && r[2].equals(relationship)) {
        ids.add(r[1]);
      }
    }
    return ids;
  }

  public static Reservation retrieveContentPartFromDB(String internalId, String partName) throws DatastoreException
  {
    BizDocEnvelope doc = documents.get(internalId);
    BizDocContentPart part = doc == null ? null : doc.getContentPart(partName);
    if (part == null || !(part.getStorageRef() instanceof Reservation)) {
      throw new DatastoreException("No stored content part " + partName + " for document " + internalId);
    }
    return (Reservation)part.getStorageRef();
  }

  public static void updateConversationID(BizDocEnvelope doc) throws DatastoreException
  {
    if (!documents.containsKey(doc.getInternalId())) {
      throw new DatastoreException("Document " + doc.getInternalId() + " is not saved");
    }
    documents.put(doc.getInternalId(), doc);
  }
}
