package wm.EDIINT.doc;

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

import java.util.Vector;

import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;
import wm.EDIINT.utilImpl;

public class EDIINTMDNEnvelopeDocType extends BizDocType {
	private static final int debugLevel = 6;
	private static EDIINTRes res = new EDIINTRes();
    private String _contentType = "multipart/related";

	/**
	 * Default constructor.
	 */
    public EDIINTMDNEnvelopeDocType() {}

	/*
	 *  Constructor.
	 *
	 *@param  in  IData
	 */
	public EDIINTMDNEnvelopeDocType(IData in) {
		setIData(in);
	}

	/**
	 *Is this IData an EDIINT message MDN?
	 *
	 *@param  in  IData
	 *@return     true if this is an EDIINT message MDN
	 */
	public boolean isType(IData in) {
		return ValuesEmulator.get(in, "EDIINTMDN_message") != null;
	}

	/**
	 * Recognize a EDIINT message MDN.

	 @param  in                           IData
	 @return                              true if recognized
	 @exception  BizDocTypeException      thrown by toolkit
	 */
	public boolean recognize(IData in) throws BizDocTypeException {
		IData   ediintMDNMsg = (IData)ValuesEmulator.get(in, "EDIINTMDN_message");

		return ediintMDNMsg != null;
	}

	/**
	 * Create an EDIINT message MDN BizDocEnvelope from an IData tree.

	 @param  in                         IData
	 @return                            BizDocEnvelope
	 @exception  BizDocTypeException    thrown by toolkit
	 */
	public BizDocEnvelope createEnvelope(IData in)
		throws BizDocTypeException {
		
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000016"));

		BizDocEnvelope   bde = newEnvelope();
		IData            ediintMDNMsg = (IData) ValuesEmulator.get(in, "EDIINTMDN_message");

		// Mirrors recognize: without EDIINTMDN_message no envelope is returned.
		if (ediintMDNMsg == null)
			return null;
		
		String			protocol = ValuesEmulator.getString(ediintMDNMsg, "protocol");
		IDataCursor		c = ediintMDNMsg.getCursor();
		String			extSenderID = null;
		String			extReceiverID = null;
		String			internalSenderID = null;
		String			internalReceiverID = null;
		String			preferredIDType;

		// protocol is read with no default, so a message tree without "protocol" fails here before
		// any envelope field beyond the new envelope is set.
		if (protocol.equalsIgnoreCase("http")) {
			preferredIDType = "EDIINT AS2";
			extSenderID = utilImpl.findKey(c, "AS2-From") ? (String) c.getValue() : null;
			extReceiverID = utilImpl.findKey(c, "AS2-To") ? (String) c.getValue() : null;

			bde.setStringValue("EDIINT Message Type", "AS2");
		} else if (protocol.equalsIgnoreCase("ftp")) {
			preferredIDType = "EDIINT AS3";
			extSenderID = utilImpl.findKey(c, "AS3-From") ? (String) c.getValue() : null;
			extReceiverID = utilImpl.findKey(c, "AS3-To") ? (String) c.getValue() : null;

			bde.setStringValue("EDIINT Message Type", "AS3");
		} else {
			preferredIDType = "EDIINT AS1";
			extSenderID = utilImpl.findKey(c, "From") ? (String) c.getValue() : null;
			extReceiverID = utilImpl.findKey(c, "To") ? (String) c.getValue() : null;
			// In the non-HTTP, non-FTP branch the From and To headers are reduced through
			// getEmailAddress before being used as external IDs.
			extSenderID = utilImpl.getEmailAddress(extSenderID);
			extReceiverID = utilImpl.getEmailAddress(extReceiverID);

			bde.setStringValue("EDIINT Message Type", "AS1");
		}

		internalSenderID = utilImpl.findKey(c, "internalFrom") ? (String) c.getValue() : null;
		internalReceiverID = utilImpl.findKey(c, "internalTo") ? (String) c.getValue() : null;

		// An explicit internalFrom or internalTo wins; only when absent is the external ID looked
		// up under the ID type chosen by protocol above.
		if (internalSenderID == null)
			internalSenderID = EDIINTEnvelopeDocType.getInternalID(extSenderID, preferredIDType);
		if (internalReceiverID == null)
			internalReceiverID = EDIINTEnvelopeDocType.getInternalID(extReceiverID, preferredIDType);

		bde.setSenderId(internalSenderID);
		bde.setReceiverId(internalReceiverID);


		// these are the same in the case of EDIINT
		if (utilImpl.findKey(c, "Message-ID")) {
			String    mid = (String) c.getValue();
			bde.setDocumentId(mid);
			bde.setStringValue("EDIINT Message ID", mid);
		}
		if (utilImpl.findKey(c, "MessageDigest"))
			bde.setStringValue("EDIINT Message Digest", (String) c.getValue());
		if (utilImpl.findKey(c, "deliveryURI"))
			bde.setStringValue("EDIINT Delivery URI", (String) c.getValue());

		if (utilImpl.findKey(c, "ConversationID"))
			bde.setConversationId((String) c.getValue());

		// _contentType is an instance field, so the value set here carries over to later
		// createEnvelope calls and to getContentType on this doc type; a message without
		// content-type reuses the previous one.
		if (utilImpl.findKey(c, "content-type")) {
			String   ct = (String) c.getValue();
			// Only the part before the separator is kept, so "multipart/report; boundary=x" is
			// stored as "multipart/report" if the separator is the semicolon; an index of 0 or
			// none keeps the whole string.
			int      idx = utilImpl.getSepIndex(ct, 0);
			if (idx > 0)
				_contentType = ct.substring(0, idx).trim();
			else
				_contentType = ct;
		}

		Object   o = ValuesEmulator.get(ediintMDNMsg, "ediintMDNdata");
		// Content is attached only when ediintMDNdata is a byte array; any other type leaves the
		// envelope with no content part.
		if (o instanceof byte[])
			bde.addContentPart("ediintMDNdata", _contentType, (byte []) o, 0);
		// The cursor is released only after the last findKey lookup on it.
		c.destroy();
		
		bde.setUserStatus(ValuesEmulator.getString(ediintMDNMsg, "processingType"));
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000019"));
		// Envelopes from this type are routed back through the resubmit service.
		bde.setReceiveSvc("wm.EDIINT.doc:resubmit");
		
		return bde;
	}

	/**
	 * Get the EDIINT MIME content type.

	 @param  bizdoc  BizDocEnvelope
	 @return         Content type
	 */
	public String getContentType(BizDocEnvelope bizdoc) {
		return _contentType;
	}

	/**
	 * Create a string representation

	 @return    String representation
	 */
	public String toString() {
		return "Type: " + getName();
	}

	/**
	 * Create a copy of this EDIINT message MDN BizDocType.

	 @return    new copy of this BizDocType
	 */
	public BizDocType copy() {
		// The copy carries the same content type through the getIData and setIData round trip.
		EDIINTMDNEnvelopeDocType   edt = new EDIINTMDNEnvelopeDocType();
		edt.setIData(getIData());
		return edt;
	}

	/**
	 * Get the IData tree.

	 @return    IData.
	 */
	public IData getIData() {
		// _contentType is written into the tree on every read so setIData and copy can restore it.
		IData   idata = super.getIData();
		ValuesEmulator.put(idata, "_contentType", _contentType);
		return idata;
	}

	/**
	 * Create a new BizDocType

	 @return    new BizDocType
	 */
	public static IData create() {
		return new EDIINTMDNEnvelopeDocType();
	}

	/**
	 * Populate from an IData tree.

	 @param  idata  IData
	 */
	public void setIData(IData idata) {
		super.setIData(idata);
		// A tree without "_contentType" leaves the field null, replacing the "multipart/related"
		// default.
		_contentType = ValuesEmulator.getString(idata, "_contentType");
	}

	/**
	 * Set the content of an EDIINT MDN BizDocEnvelope.

	 @param  env     BizDocEnvelope
	 @param  data    byte[]. The EDIINT MDN content
	 */
	public void setContentBytes(BizDocEnvelope env, byte[] data) {
		// An existing ediintMDNdata part keeps its own content type; only a newly added part takes
		// the current _contentType.
		BizDocContentPart   part = env.getContentPart("ediintMDNdata");
		if (part != null)
			part.setBytes(data);
		else
			env.addContentPart("ediintMDNdata", _contentType, data, 0);
	}

	/**
	 * Get the content of an EDIINT MDN BizDocEnvelope as unparsed bytes.

	 @param  bizdoc  EDIINT MDN BizDocEnvelope
	 @return         EDIINT MDN content
	 */
	public byte[] getContentBytes(BizDocEnvelope bizdoc) {
		BizDocContentPart   part = bizdoc.getContentPart("ediintMDNdata");

		if (part != null)
			return part.getBytes();
		// Null means the envelope holds no ediintMDNdata part.
		return null;
	}

	/**
	 * Create an EDIINT MDN pipeline.

	 @param  bizdoc                         BizDocEnvelope incoming EDIINT message MDN
	 @return                                IData pipeline
	 @exception  BizDocTypeException        thrown by toolkit
	 */
	public IData createPipeline(BizDocEnvelope bizdoc)
			throws BizDocTypeException {
		IData   pipeline = IDataFactory.create();

		// The envelope is passed whole under originalDoc; no content is parsed into the pipeline.
		ValuesEmulator.put(pipeline, "originalDoc", bizdoc);

		return (pipeline);
	}

	/**
	 * Compare two BizDocTypes for difference. Does nothing for this type.

	 @param  oldType  the old biz doc type
	 @param  newType  the new biz doc type
	 @param  logs     the vector receiving the log entries
	 */
	public void compare(BizDocType oldType, BizDocType newType, Vector<ActivityLogEntry> logs) {
	}
}
