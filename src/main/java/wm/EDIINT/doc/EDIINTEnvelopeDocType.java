/*
 * Trading Networks document type for EDIINT messages: it recognizes pipelines holding an
 * "EDIINT_message" record and builds a BizDocEnvelope from it. createEnvelope chooses AS2, AS3 or
 * AS1 from the record's protocol, maps the external sender and receiver to internal IDs through
 * getInternalID, copies message attributes, and adds content parts for the raw message,
 * attachments, payload and inputs. The raw message's content type is kept in _contentType, which
 * createEnvelope sets, getIData/setIData carry through persistence, and getContentType and
 * setContentBytes read. createPipeline hands the envelope and the ignore flag back for
 * resubmission.
 */
package wm.EDIINT.doc;

import com.wm.app.b2b.server.Service;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.doc.BizDocTypeException;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.tspace.Reservation;

import java.io.IOException;
import java.util.Vector;

import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;
import wm.EDIINT.utilImpl;

public class EDIINTEnvelopeDocType extends BizDocType
{
  /**
   * Log level used for every SystemLog2 call in this class.
   */
  private static final int debugLevel = 6;
  private static EDIINTRes res = new EDIINTRes();

  /**
   * Shared by all envelopes built by this instance; replaced whenever a content-type key is found
   * or setIData runs.
   */
  private String _contentType = "multipart/related";

  public EDIINTEnvelopeDocType()
  {
  }

  public EDIINTEnvelopeDocType(IData in)
  {
    setIData(in);
  }

  /**
   * Both isType and recognize test only whether the EDIINT_message key is present.
   */
  public boolean isType(IData in) {
    return (ValuesEmulator.get(in, "EDIINT_message") != null);
  }

  public boolean recognize(IData in)
    throws BizDocTypeException
  {
    IData ediintMsg = (IData)ValuesEmulator.get(in, "EDIINT_message");

    return (ediintMsg != null);
  }

  public BizDocEnvelope createEnvelope(IData in)
    throws BizDocTypeException
  {
    SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000015"));

    BizDocEnvelope bde = newEnvelope();

    IData ediintMsg = (IData)ValuesEmulator.get(in, "EDIINT_message");
    if (ediintMsg == null) {
      return null;
    }

    String protocol = ValuesEmulator.getString(ediintMsg, "protocol");

    IDataCursor c = ediintMsg.getCursor();

    String extSenderID = null;
    String extReceiverID = null;
    String internalSenderID = null;
    String internalReceiverID = null;

    String preferredIDType = "EDIINT AS1";

    // http means AS2 with AS2-From/AS2-To, ftp means AS3 with AS3-From/AS3-To, and any other
    // protocol is handled as AS1 email, whose From/To values are reduced with getEmailAddress.
    if (protocol.equalsIgnoreCase("http")) {
      preferredIDType = "EDIINT AS2";
      extSenderID = utilImpl.findKey(c, "AS2-From") ? 
        (String)c.getValue() : null;
      extReceiverID = utilImpl.findKey(c, "AS2-To") ? 
        (String)c.getValue() : null;
      bde.setStringValue("EDIINT Message Type", "AS2");
    } else if (protocol.equalsIgnoreCase("ftp")) {
      preferredIDType = "EDIINT AS3";
      extSenderID = utilImpl.findKey(c, "AS3-From") ? 
        (String)c.getValue() : null;
      extReceiverID = utilImpl.findKey(c, "AS3-To") ? 
        (String)c.getValue() : null;
      bde.setStringValue("EDIINT Message Type", "AS3");
    } else {
      preferredIDType = "EDIINT AS1";
      extSenderID = utilImpl.findKey(c, "From") ? 
        (String)c.getValue() : null;
      extReceiverID = utilImpl.findKey(c, "To") ? 
        (String)c.getValue() : null;
      extSenderID = utilImpl.getEmailAddress(extSenderID);
      extReceiverID = utilImpl.getEmailAddress(extReceiverID);
      bde.setStringValue("EDIINT Message Type", "AS1");
    }

    // Explicit internalFrom/internalTo values take precedence; the profile lookup below runs only
    // for a side still null.
    internalSenderID = utilImpl.findKey(c, "internalFrom") ? 
      (String)c.getValue() : null;
    internalReceiverID = utilImpl.findKey(c, "internalTo") ? 
      (String)c.getValue() : null;

    if (internalSenderID == null) {
      internalSenderID = getInternalID(extSenderID, preferredIDType);
    }
    if (internalReceiverID == null) {
      internalReceiverID = getInternalID(extReceiverID, preferredIDType);
    }

    bde.setSenderId(internalSenderID);
    bde.setReceiverId(internalReceiverID);

    // With no Message-ID no document ID is set and an error entry is added, but the envelope is
    // still built and returned.
    if (utilImpl.findKey(c, "Message-ID")) {
      String mid = (String)c.getValue();
      bde.setDocumentId(mid);
      bde.setStringValue("EDIINT Message ID", mid);
    }
    else {
      String shortmsg = EDIINTBundleUtil.format(res, "EDIINT.000002.000024");
      ActivityLogEntry entry = new ActivityLogEntry(0, "Processing", shortmsg, null);
      bde.getErrorSet().addError(entry);
    }

    if (utilImpl.findKey(c, "MessageDigest")) {
      bde.setStringValue("EDIINT Message Digest", 
        (String)c.getValue());
    }

    if (utilImpl.findKey(c, "deliveryURI")) {
      bde.setStringValue("EDIINT Delivery URI", 
        (String)c.getValue());
    }
    if (utilImpl.findKey(c, "ETag")) {
      bde.setStringValue("EDIINT ETag", 
        (String)c.getValue());
    }

    if (utilImpl.findKey(c, "ConversationID")) {
      bde.setConversationId((String)c.getValue());
    }

    // When getSepIndex returns an index above zero, only the trimmed text before it is kept; if
    // that index pointed at the semicolon in "multipart/signed; micalg=sha1", "multipart/signed"
    // would remain. Otherwise the whole value is used.
    if (utilImpl.findKey(c, "content-type")) {
      String ct = (String)c.getValue();
      int idx = utilImpl.getSepIndex(ct, 0);
      if (idx > 0)
        _contentType = ct.substring(0, idx).trim();
      else {
        _contentType = ct;
      }
    }

    // The raw message becomes part 0, taken from a tspace reservation when present, else from a
    // byte[]; with neither, no raw part is added.
    Object ediintObj = ValuesEmulator.get(ediintMsg, "ediintdata_reservation");
    if ((ediintObj != null) && (ediintObj instanceof Reservation)) {
      Reservation r = (Reservation)ediintObj;
      SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000017", new String[] { "EDIINT message", 
        r.toString() }));
      bde.addContentPart("ediintdata", _contentType, 
        0, -1, "tspace", r);
    }
    else {
      ediintObj = ValuesEmulator.get(ediintMsg, "ediintdata");
      if ((ediintObj instanceof byte[])) {
        bde.addContentPart("ediintdata", _contentType, (byte[])ediintObj, 0);
      }

    }

    // The system property defaults to True: True stores each attachment's body and its headers,
    // HeaderOnly stores only the headers, and any other value stores nothing. Part names count
    // from 1, as in Attachment_1 and Attachment_1_Header.
    String persistMA = System.getProperty("wm.EDIINT.persistSentAttachments", "True");
    if (("True".equalsIgnoreCase(persistMA)) || ("HeaderOnly".equalsIgnoreCase(persistMA))) {
      IData[] attachments = (IData[])ValuesEmulator.get(ediintMsg, "Attachments");
      if (attachments != null) {
        for (int i = 0; i < attachments.length; i++) {
          if ("True".equalsIgnoreCase(persistMA)) {
            String contentType = ValuesEmulator.getString(attachments[i], "contentType");
            Object att = ValuesEmulator.get(attachments[i], "reservation");
            if ((att != null) && (att instanceof Reservation)) {
              Reservation r = (Reservation)att;
              SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000017", new String[] { "EDIINT message", 
                r.toString() }));
              bde.addContentPart("Attachment_" + (i + 1), contentType, i + 3, -1, "tspace", r);
            }
            else {
              att = ValuesEmulator.get(attachments[i], "bytes");
              if ((att instanceof byte[])) {
                bde.addContentPart("Attachment_" + (i + 1), contentType, (byte[])att, i + 3);
              }
            }

          }

          IData attachmentHeader = (IData)ValuesEmulator.get(attachments[i], "otherHeaders");
          // The attachment's otherHeaders are stored as XML; an encoding failure aborts envelope
          // creation as a BizDocTypeException.
          IDataXMLCoder coder = new IDataXMLCoder();
          try {
            byte[] b = coder.encodeToBytes(attachmentHeader);
            if (b != null)
              bde.addContentPart("Attachment_" + (i + 1) + "_Header", "text/xml; charset=UTF8", b, i + 4);
          }
          catch (IOException e) {
            throw new BizDocTypeException(e.getLocalizedMessage());
          }
        }

      }

    }

    // Payload type defaults to text/plain when no payload_content_type is given.
    String cType = utilImpl.findKey(c, "payload_content_type") ? 
      (String)c.getValue() : "text/plain";

    // The payload is part 1, preferring a tspace reservation over payload_content bytes.
    Object payloadObj = ValuesEmulator.get(ediintMsg, "payload_content_reservation");
    if ((payloadObj != null) && (payloadObj instanceof Reservation)) {
      Reservation r = (Reservation)payloadObj;
      SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000017", new String[] { "EDIINT payload", 
        r.toString() }));
      bde.addContentPart("payload", cType, 1, -1, "tspace", r);
    }
    else {
      byte[] cBytes = utilImpl.findKey(c, "payload_content") ? 
        (byte[])c.getValue() : null;
      if (cBytes != null) {
        bde.addContentPart("payload", cType, cBytes, 1);
      }

    }

    byte[] inputs = utilImpl.findKey(c, "inputs") ? 
      (byte[])c.getValue() : null;
    if (inputs != null) {
      bde.addContentPart("inputs", "text/xml; charset=UTF8", inputs, 1);
    }

    // Last use of the cursor; the values read below come from ValuesEmulator lookups.
    c.destroy();

    bde.setUserStatus(ValuesEmulator.getString(ediintMsg, "processingType"));

    SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000018"));

    // The ignore flag is stored as an attribute; if the envelope is already persisted,
    // updateAttributes saves it. Any exception is swallowed, so this step never stops envelope
    // creation.
    String ignorePrtDocument = ValuesEmulator.getString(in, "prtIgnoreDocument");
    if (ignorePrtDocument != null) {
      try {
        bde.setStringValue("Ignore PRT Document", ignorePrtDocument);
        if (bde.isPersisted()) {
          IData pipe = IDataFactory.create(new Object[][] { { "bizdoc", bde } });
          Service.doInvoke("wm.tn.doc", "updateAttributes", pipe);
        }
      }
      catch (Exception ignored) {
      }
    }
    // Resubmitted documents are routed to the EDIINT resubmit service.
    bde.setReceiveSvc("wm.EDIINT.doc:resubmit");

    return bde;
  }

  /**
   * Returns the instance's current _contentType; the bizdoc argument is not consulted.
   */
  public String getContentType(BizDocEnvelope bizdoc)
  {
    return this._contentType;
  }

  public void compare(BizDocType oldType, BizDocType newType, Vector<ActivityLogEntry> logs)
  {
  }

  public String toString()
  {
    return "Type: " + getName();
  }

  /**
   * Copies through the IData form, so _contentType travels with the copy.
   */
  public BizDocType copy() {
    EDIINTEnvelopeDocType edt = new EDIINTEnvelopeDocType();
    edt.setIData(getIData());
    return edt;
  }

  /**
   * Adds _contentType to the superclass record so it survives storage; setIData reads the same key
   * back.
   */
  public IData getIData() {
    IData idata = super.getIData();
    ValuesEmulator.put(idata, "_contentType", this._contentType);

    return idata;
  }

  public static IData create()
  {
    return new EDIINTEnvelopeDocType();
  }

  public void setIData(IData idata) {
    super.setIData(idata);
    this._contentType = ValuesEmulator.getString(idata, "_contentType");
  }

  /**
   * Replaces the bytes of an existing ediintdata part, otherwise adds one as part 0 with the
   * current _contentType.
   */
  public void setContentBytes(BizDocEnvelope env, byte[] data) {
    BizDocContentPart part = env.getContentPart("ediintdata");
    if (part != null)
      part.setBytes(data);
    else
      env.addContentPart("ediintdata", this._contentType, data, 0);
  }

  /**
   * Null when the envelope has no ediintdata part.
   */
  public byte[] getContentBytes(BizDocEnvelope bizdoc)
  {
    BizDocContentPart part = bizdoc.getContentPart("ediintdata");
    if (part != null)
    {
      return part.getBytes();
    }

    return null;
  }

  /**
   * prtIgnoreDocument is the key createEnvelope reads, so the ignore flag round-trips through
   * resubmission.
   */
  public IData createPipeline(BizDocEnvelope bizdoc)
    throws BizDocTypeException
  {
    IData pipeline = IDataFactory.create();
    ValuesEmulator.put(pipeline, "originalDoc", bizdoc);

    String prtIgnore = bizdoc.getStringValue("Ignore PRT Document");
    if (prtIgnore != null) {
      ValuesEmulator.put(pipeline, "prtIgnoreDocument", prtIgnore);
    }
    return pipeline;
  }

  /**
   * Looks up the profile through getProfileFromTN with the ID as a TNExternalID, asking for the ID
   * only and no security data. A null or empty extID, a failed call (logged) or a result without
   * TNInternalID all return the initial intID unchanged.
   */
  public static String getInternalID(String extID, String preferredIDType) {
    // Returned unchanged when no profile matches the external ID
    String intID = "000000000000000000000000";
    if ((extID == null) || (extID.length() == 0)) {
      return intID;
    }

    IData in = IDataFactory.create();
    IDataCursor c = in.getCursor();

    c.insertAfter("ID", extID);
    c.insertAfter("IDType", "TNExternalID");
    c.insertAfter("preferredIDType", preferredIDType);
    c.insertAfter("getIDOnly", "true");
    c.insertAfter("getSecurity", "false");
    c.destroy();
    try
    {
      Service.doInvoke(NSName.create("wm.EDIINT.util:getProfileFromTN"), in);
    } catch (Exception e) {
      SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000020", new String[] { extID, 
        e.getMessage() }));
    }

    // A new cursor is needed because the first was destroyed; the service writes its TNInternalID
    // output into the same in record.
    c = in.getCursor();

    if (c.first("TNInternalID")) {
      intID = (String)c.getValue();
    }
    c.destroy();

    return intID;
  }
}
