// Stand-in for the document manager's document queries: the two named queries of the EDIINT
// document query run over the saved documents and answer DocID (internal id) and UserStatus.
//   edint.query2 (documentId): documents with that document id
//   edint.query1 (attributeName, documentId, attributeValue): those whose attribute has that value
package com.wm.app.tn.db;

import com.wm.app.tn.doc.BizDocEnvelope;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

public class BDDocAttributeOperations
{
  public static ResultSet getDocumentQueryResults(String queryName, List<Object> parameters) throws SQLException
  {
    String documentId;
    String attributeName = null;
    Object attributeValue = null;
    if ("edint.query2".equals(queryName) && parameters.size() == 1) {
      documentId = (String)parameters.get(0);
    } else if ("edint.query1".equals(queryName) && parameters.size() == 3) {
      attributeName = (String)parameters.get(0);
      documentId = (String)parameters.get(1);
      attributeValue = parameters.get(2);
    } else {
      throw new SQLException("Unknown query " + queryName + " with " + parameters.size() + " parameters");
    }

    RowSetMetaDataImpl meta = new RowSetMetaDataImpl();
    meta.setColumnCount(2);
    meta.setColumnName(1, "DocID");
    meta.setColumnType(1, Types.VARCHAR);
    meta.setColumnName(2, "UserStatus");
    meta.setColumnType(2, Types.VARCHAR);
    CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
    rows.setMetaData(meta);
    for (BizDocEnvelope doc : BizDocStore.getDocuments()) {
      if (documentId.equals(doc.getDocumentId())
        && (attributeName == null || String.valueOf(attributeValue).equals(doc.getStringValue(attributeName)))) {
        rows.moveToInsertRow();
        rows.updateString(1, doc.getInternalId());
        rows.updateString(2, doc.getUserStatus());
        rows.insertRow();
        rows.moveToCurrentRow();
      }
    }
    rows.beforeFirst();
    return rows;
  }
}
