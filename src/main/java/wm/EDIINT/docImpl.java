package wm.EDIINT;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BDDocAttributeOperations;
import com.wm.app.tn.db.BizDocAttributeStore;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.db.BizDocTypeStore;
import com.wm.app.tn.db.DatastoreException;
import com.wm.app.tn.doc.BizDocAttribute;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.doc.BizDocType;
import com.wm.app.tn.err.ActivityLogEntry;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.profile.ProfileFieldMetaData;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.route.RoutingRuleStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSName;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import wm.EDIINT.doc.EDIINTEnvelopeDocType;
import wm.EDIINT.doc.EDIINTMDNEnvelopeDocType;
import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;

/** 
 * @exclude
 */
public final class docImpl {
 
	final static int debugLevel = 6;
	
	public final static void addActivityLog (IData pipeline) throws ServiceException {
		
		// get variables
		Object o = ValuesEmulator.get(pipeline, "bizdoc");
		if ((o == null) || !(o instanceof BizDocEnvelope)) {
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "bizdoc"));
		}
		// The entry codes are 0 for ERROR, 1 for WARNING and 2 for MESSAGE; any other value,
		// including null, is rejected.
		int entryType = -1;
		String entryTypeName = ValuesEmulator.getString(pipeline, "entryType");
		// 0 = error, 1 = warning, 2 = message
		if ("ERROR".equals(entryTypeName)) {
			entryType = 0;
		} else if ("WARNING".equals(entryTypeName)) {
			entryType = 1;
		} else if ("MESSAGE".equals(entryTypeName)){
			entryType = 2;
		} else {
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "entryType"));
		}
		String briefMessage = ValuesEmulator.getString(pipeline, "briefMessage");
		if (briefMessage == null) {
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "briefMessage"));
		}
		String fullMessage = ValuesEmulator.getString(pipeline, "fullMessage");
		String entryClass = ValuesEmulator.getString(pipeline, "entryClass");
		if (entryClass == null) {
			entryClass = "General";
		}
		ActivityLogEntry entry = new ActivityLogEntry(entryType, entryClass, briefMessage, fullMessage);
		BizDocEnvelope bde = (BizDocEnvelope)o;
		// The entry is attached to the envelope's error set, not written to the activity log
		// database, so it persists only if the envelope is saved later.
		bde.getErrorSet().addError(entry);
	}

	public final static void checkResubmit(IData pipeline) throws ServiceException {
		// Extract original BizDocEnvelope
		Object o = ValuesEmulator.get(pipeline, "originalDoc");
		if ((o == null) || !(o instanceof BizDocEnvelope)) {
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "originalDoc"));
		}
		BizDocEnvelope env = (BizDocEnvelope) o;
		// Verify the doctype is what we expect to see.
		String docTypeName = env.getDocType().getName();
		// A resubmit is accepted only for an EDIINT document whose user status starts with
		// "SendMsg:"; otherwise errorMessage is set and no exception is thrown.
		if (EDIINT_DOCTYPE.equals(docTypeName)) {
			// Verify the original BizDoc is an EDIINT doc and not an EDIINT MDN doc
			String userStatus = env.getUserStatus();
			if ((userStatus == null) || !userStatus.startsWith("SendMsg:")) {
				ValuesEmulator.put(pipeline, "errorMessage", EDIINTBundleUtil.format(res, "EDIINT.000002.000025"));
			}
		} else {
			ValuesEmulator.put(pipeline, "errorMessage", EDIINTBundleUtil.format(res, "EDIINT.000002.000025"));
		}
	}
	
	/**
	 * Create the EDIINT Document Type if it does not exist yet.
	 * 
	 * Input:
	 * 	BizDocAttribute - BizDocAttribute[] : the BizDocAttributes to add to the Document Type 
	 */
	public final static void createEDIINTDocType (IData pipeline) throws ServiceException {
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000005"));
		
		// The name is hardcoded because this is the name that
		// Enveloping and decoding methods will be looking up
		String typeName = EDIINT_DOCTYPE;
		
		// Try to look it up by name
		String typeId = null;
		BizDocAttribute[] bda = (BizDocAttribute[]) ValuesEmulator.get(pipeline, "BizDocAttribute");
		// Lookup errors are swallowed, so a store failure is handled as if the type did not exist
		// and a create is attempted.
		try {
			BizDocType t = BizDocTypeStore.getByName(typeName, true, true);
			if (t != null) {
				typeId = t.getId();
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000021", typeId));
				// An existing EDIINT type is left untouched, which makes the update branch below
				// unreachable here; the MDN variant, in contrast, updates an existing type.
				if (typeId != null) {
					return;
				}
			}
		} catch (Exception e) {
		}
		
		// create the new EDIINT Document Type.
		EDIINTEnvelopeDocType ediintDocType = new EDIINTEnvelopeDocType();
		ediintDocType.setName(typeName);
		// The id is derived from the name, so every install computes the same 24-character id for
		// this type.
		ediintDocType.setId(padToLen(typeName, 24));
		ediintDocType.setDescription(EDIINTBundleUtil.format(res, "EDIINT.000002.000050", false));
		// bda comes from the pipeline, normally from registerDocAttributes; if it is absent this
		// loop throws a NullPointerException.
		for (int i = 0; i < bda.length; i++) {
			ediintDocType.setAttributeTransform(bda[i], false, -1, null);	
		}
		IData in = IDataFactory.create();
		ValuesEmulator.put(in, "type", ediintDocType);
		ValuesEmulator.put(in, "$ip", "true");
		
		// add/update the Document Type.
		try {
			if (typeId == null) {
				Service.doInvoke(NSName.create("wm.tn.doctype:add"), in);
				typeId = ediintDocType.getId();
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000007", typeId));
			} else {
				// The stored id replaces the derived one, so the update targets the existing
				// record even if the ids differ.
				ediintDocType.setId(typeId);
				Service.doInvoke(NSName.create("wm.tn.doctype:update"), in);
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000009", typeId));
			}
		} catch (Exception e) {
			SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000011", e.getMessage()));
			// No sense continuing without this
			return;
		}
		// We should have a document type at this point
		try {
			// The input is built but no service is invoked with it, unlike in the MDN variant.
			if (typeId != null) {
				IData temp = IDataFactory.create();
				ValuesEmulator.put(temp, "docType", typeId);
				ValuesEmulator.put(temp, "reletedDocType", EDIINT_DOCTYPE);
			}
		} catch (Exception e) {
			SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000013", e.getMessage()));
		}
	}
	
	/**
	 * Create or update the EDIINT MDN Document Type and register its processing rules.
	 * 
	 * Input:
	 * 	BizDocAttribute - BizDocAttribute[] : the BizDocAttributes to add to the Document Type 
	 */
	public final static void createEDIINTMDNDocType (IData pipeline) throws ServiceException {
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000006"));
	
		// The name is hardcoded because this is the name that
		// Enveloping and decoding methods will be looking up
		String typeName = EDIINT_MDN_DOCTYPE;
		
		// Try to look it up by name
		String typeId = null;
		BizDocAttribute[] bda = (BizDocAttribute[]) ValuesEmulator.get(pipeline, "BizDocAttribute");
		try {
			BizDocType t = BizDocTypeStore.getByName(typeName, true, true);
			if (t != null) {
				typeId = t.getId();
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000022", typeId));
			}
		} catch (Exception e) {
		}
		
		// create the new EDIINT MDN Document Type.
		EDIINTMDNEnvelopeDocType ediintMDNDocType = new EDIINTMDNEnvelopeDocType();
		ediintMDNDocType.setName(typeName);
		ediintMDNDocType.setId(padToLen(typeName, 24));
		ediintMDNDocType.setDescription(EDIINTBundleUtil.format(res, "EDIINT.000002.000051", false));
		// bda is expected to be the MDN attribute array produced by registerMDNAttributes.
		for (int i = 0; i < bda.length; i++) {
			ediintMDNDocType.setAttributeTransform(bda[i], false, -1, null);	
		}
		IData in = IDataFactory.create();
		ValuesEmulator.put(in, "type", ediintMDNDocType);
		ValuesEmulator.put(in, "$ip", "true");
		
		// add/update the Document Type.
		try {
			if (typeId == null) {
				Service.doInvoke(NSName.create("wm.tn.doctype:add"), in);
				typeId = ediintMDNDocType.getId();
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000008", typeId));
			} else {
				ediintMDNDocType.setId(typeId);
				Service.doInvoke(NSName.create("wm.tn.doctype:update"), in);
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000010", typeId));
			}
		} catch (Exception e) {
			SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000012", e.getMessage()));
			// No sense continuing without this
			return;
		}
		// We should have a document type at this point
		try {
			if (typeId != null) {
				IData temp = IDataFactory.create();
				ValuesEmulator.put(temp, "docType", typeId);
				ValuesEmulator.put(temp, "reletedDocType", EDIINT_MDN_DOCTYPE);
				// Rule registration failures are only logged; the document type itself is already
				// saved at this point.
				Service.doInvoke(NSName.create("wm.EDIINT.doc:registerProcessingRules"), temp);
			}
		} catch (Exception e) {
			SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000014", e.getMessage()));
		}
	}

	
	public final static void isAS3InboundMessage(IData pipeline) throws ServiceException {
		String filename = ValuesEmulator.getString(pipeline, "filename");
		String username = ValuesEmulator.getString(pipeline, "username");
		if ((filename == null) || (username == null)) {
			ValuesEmulator.put(pipeline, "AS3InboundMessage", "false");
			return;
		}
		// The AS3 outbox is <ftp root>/<username>/AS3/outbox; files under it count as inbound AS3
		// messages.
		File inboundFile = new File(ServerAPI.getUserFtpRootDir(), username + File.separator + "AS3" + File.separator + "outbox");
		File f = new File(filename);
		try {
			// Canonical paths resolve ".." and links, so a filename that only appears to start
			// with the outbox path is rejected; only a path inside the outbox directory passes.
			if (f.getCanonicalPath().startsWith(inboundFile.getCanonicalPath() + File.separator)) {
				ValuesEmulator.put(pipeline, "AS3InboundMessage", "true");
			} else {
				ValuesEmulator.put(pipeline, "AS3InboundMessage", "false");	
			}
		} catch (Exception e) {
			ValuesEmulator.put(pipeline, "AS3InboundMessage", "false");
		}
	}
	
	
	
	/**
	 * Register the BizDocAttributes if they are not already registered
	 * 
	 * Returns:
	 * 	BizDocAttribute - BizDocAttribute[] : the BizDocAttributes built from the attribute table. 
	 */
	public final static void registerDocAttributes (IData pipeline) throws ServiceException {
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000001"));
		
		BizDocAttribute[] bda = new BizDocAttribute[EDIINT_ATTRIBUTES.length];
		for (int i = 0; i < EDIINT_ATTRIBUTES.length; i++) {
			String[] attr = EDIINT_ATTRIBUTES[i];
			// The attribute id is the name padded or cut to 24 characters, e.g. "EDIINT Message
			// ID" (17 chars) gets 7 trailing dashes. Two names sharing their first 24 characters
			// would map to the same id.
			bda[i] = new BizDocAttribute(padToLen(attr[0], 24), attr[0], attr[1], "STRING", false);			
			// Checks by name so that reruns skip attributes that are already registered.
			boolean found = BizDocAttributeStore.getByName(bda[i].getName(), true) != null;
			IData in = IDataFactory.create();
            ValuesEmulator.put(in, "attribute", bda[i]);
            try {
            	if (!found) {
            		Service.doInvoke(NSName.create("wm.tn.docattr:add"), in);
            		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000023", bda[i].getName()));
            	}
            } catch (Exception e) {
            	SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000003", bda[i].getName()));
            	// The first failed registration aborts the loop, so later attributes are not added
            	// and the pipeline output is not set.
            	throw new ServiceException(e.getMessage());
            }
		}
		ValuesEmulator.put(pipeline, "BizDocAttribute", bda);		
	}


	/**
	 * Register the MDN BizDocAttributes if they are not already registered
	 * 
	 * Returns:
	 * 	BizDocAttribute - BizDocAttribute[] : the BizDocAttributes built from the MDN attribute table. 
	 */
	public final static void registerMDNAttributes (IData pipeline) throws ServiceException {
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000002"));
		
		BizDocAttribute[] bda = new BizDocAttribute[EDIINT_MDN_ATTRIBUTES.length];
		for (int i = 0; i < EDIINT_MDN_ATTRIBUTES.length; i++) {
			String[] attr = EDIINT_MDN_ATTRIBUTES[i];
			// Same id rule as the document attributes, so names shared by both tables, such as
			// "EDIINT Message Type", produce identical ids and the existence check finds them
			// already registered.
			bda[i] = new BizDocAttribute(padToLen(attr[0], 24), attr[0], attr[1], "STRING", false);			
			boolean found = BizDocAttributeStore.getByName(bda[i].getName(), true) != null;
			IData in = IDataFactory.create();
            ValuesEmulator.put(in, "attribute", bda[i]);
            try {
            	if (!found) {
            		Service.doInvoke(NSName.create("wm.tn.docattr:add"), in);
            		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000023", bda[i].getName()));
            	}
            } catch (Exception e) {
            	SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000004", bda[i].getName()));
            	throw new ServiceException(e.getMessage());
            }
		}
		ValuesEmulator.put(pipeline, "BizDocAttribute", bda);		
	}
	
	
	/**
	 * Create a relationship between the outer envelope and the payload envelope(s)
	 * 
	 * Input:
	 * 	bizdoc            - BizDocEnvelope: the outer envelope
	 *  envelopeDocuments - IData[]           : Array of envelopeDocuments document document
	 *  payloadBizdoc     - BizDocEnvelope : the payload envelope
	 *  payloadType       - String : 'EDI' for EDI payloads
	 *  persistMultipleDocEnvelope true save multiple doc in payload or false save single doc payload
	 * Returns: none   
	 */
	public final static void relatePayload (IData pipeline) throws ServiceException {
	    Object o1 = ValuesEmulator.get(pipeline, "bizdoc");
		Object o2 = ValuesEmulator.get(pipeline, "payloadBizdoc");
	    Object o3 = ValuesEmulator.get(pipeline, "envelopeDocuments");
	    String persistMultipleDocEnvelope = ValuesEmulator.getString(pipeline, "persistMultipleDocEnvelope");
		String payloadType = ValuesEmulator.getString(pipeline, "payloadType");
		
	    if ((o1 == null) || !(o1 instanceof BizDocEnvelope)) {
			addErrorMessage(null, EDIINTBundleUtil.format(res, "EDIINT.000002.000026"), EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "bizdoc"));
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "bizdoc"));
	    }
	    
		
	    // A missing payloadBizdoc is only a warning; the single-document paths below, which relate
	    // that envelope, are then skipped.
	    if ((o2 == null) || !(o2 instanceof BizDocEnvelope)) {
			addWarningMessage(null, EDIINTBundleUtil.format(res, "EDIINT.000002.000026"), EDIINTBundleUtil.format(res, "EDIINT.000002.000027"));
			if (!"EDI".equals(payloadType) || persistMultipleDocEnvelope == null || "true".equals(persistMultipleDocEnvelope)) {
				return;
			}
	    }
	    
	    BizDocEnvelope bizdoc = (BizDocEnvelope)o1;
		BizDocEnvelope payloadBizdoc = (BizDocEnvelope)o2;

		// Non-EDI payloads are always related as a single document; EDI payloads take this path
		// only when persistMultipleDocEnvelope is "true" or absent.
		if (!"EDI".equals(payloadType)) {
			if (payloadBizdoc.isPersisted()) {
				try {
					BizDocStore.relateDocuments(bizdoc, payloadBizdoc, EDIINT_PAYLOAD);
				} catch (DatastoreException e) {
					addErrorMessage(null, EDIINTBundleUtil.format(res, "EDIINT.000002.000026"), e.getLocalizedMessage());
				}
			} else {
				addWarningMessage(bizdoc, EDIINTBundleUtil.format(res, "EDIINT.000002.000026"),  EDIINTBundleUtil.format(res, "EDIINT.000002.000028",""));
			}
		} else {
			
	    // Any value other than "true", for example "false", takes the multiple-envelope path and
	    // relates each docID listed in envelopeDocuments.
	    if((persistMultipleDocEnvelope != null && "true".equals(persistMultipleDocEnvelope)) || persistMultipleDocEnvelope == null) {
	    if (payloadBizdoc.isPersisted()) {
				try {
					BizDocStore.relateDocuments(bizdoc, payloadBizdoc, EDIINT_PAYLOAD);
				} catch (DatastoreException e) {
					addErrorMessage(null, EDIINTBundleUtil.format(res, "EDIINT.000002.000026"), e.getLocalizedMessage());
				}
			} else {
				addWarningMessage(bizdoc, EDIINTBundleUtil.format(res, "EDIINT.000002.000026"),  EDIINTBundleUtil.format(res, "EDIINT.000002.000028",""));
			}
		} else {
	   	if ( o3 == null || !(o3 instanceof IData[])) {
	  	  	addErrorMessage(bizdoc, EDIINTBundleUtil.format(res, "EDIINT.000002.000030"), EDIINTBundleUtil.format(res, "EDIINT.000002.000031"));
		   	return;
	    }
	   	IData[] envelopeDocuments = (IData[])o3;
	   	for (int i = 0; i < envelopeDocuments.length; i++) {
			// The index is 1-based so that logged messages number envelopes from 1.
			relateEDIEnvelopes(bizdoc, ValuesEmulator.getString(envelopeDocuments[i], "docID"), i+1);
		 	}
			}
		} 
		}
	    
	
	/**
	 *	Removes the payload file from the user's outbox. 
	 *	
	 *	Input:
	 *		filename : String : the name of the file to be deleted
	 *		username : String : the user for whom the file was uploaded
 	 *		
	 *	Returns: none  			 
	 */
	public final static void removeUserOutboxFile (IData pipeline) throws ServiceException {
			
		String filename = ValuesEmulator.getString(pipeline, "filename");
		String username = ValuesEmulator.getString(pipeline, "username");
		Object o = ValuesEmulator.get(pipeline, "stream");
		if (filename == null) {
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "filename"));
		}
		if (username == null) {
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "username"));
		}
		// The stream is closed before deleting, because an open handle can block the delete on
		// some platforms; close failures are ignored.
		if ((o != null) && (o instanceof InputStream)) {
			try {
				((InputStream)o).close();
			} catch (Exception e){
				
			}
		}
		try {
			File f = new File(filename);
			File userhome = new File(ServerAPI.getUserFtpRootDir(), username + File.separator + "AS3" + File.separator + "outbox");
			// The delete is only allowed for a file whose canonical path lies inside the user's AS3
			// outbox; the ServiceException thrown here goes out as it is.
			if (!f.getCanonicalPath().startsWith(userhome.getCanonicalPath() + File.separator)) {
				throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000002.000037", EDIINTBundleUtil.format(res, "EDIINT.000002.000038", new String[]{f.getCanonicalPath(), userhome.getCanonicalPath()})));
			}
			// A file that cannot be removed is reported; one that is already gone is not.
			if (!f.delete() && f.exists()) {
				throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000002.000037", f.getCanonicalPath()));
			}
		} catch (ServiceException e) {
			throw e;
		} catch (Exception e) {
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000002.000037", e.getMessage()));
		}
	}
	
	/**
	 * Save the undecoded message payload to the user's AS3 inbox folder.
	 * 
	 * Input:
	 * 	stream   - InputStream : the payload
	 * 	username - String      : the user for whom the message is intended.
	 * 	documentTypeName - String : the document type name
	 *  Returns: 
	 * 	filename - fully qualified filename for the file that was saved.
	 */
	public final static void saveFileToUserInbox (IData pipeline) throws ServiceException {

		// get the parameters 
		String username = ValuesEmulator.getString(pipeline, "username");
		String documentTypeName = ValuesEmulator.getString(pipeline, "documentTypeName");
		
		// Any type name other than exactly the EDIINT document type, including null, is saved with
		// the ".mdn" extension.
		String fileExtension = (EDIINT_DOCTYPE.equals(documentTypeName))?".ediint":".mdn";
		if ((username == null) || (username.trim().length() == 0)) {
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "username"));
		}
		Object o = ValuesEmulator.get(pipeline, "stream");
		if ((o == null) || !(o instanceof InputStream)) {
			throw new ServiceException(EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "stream"));
		}
		InputStream is = (InputStream) o;
		
		int c = 0;
		int count = 0;
		try {
			File f = new File(ServerAPI.getUserFtpRootDir(), username + File.separator + "AS3" + File.separator + "inbox");
			f.mkdirs();
			IData in = IDataFactory.create();
			// Two saves within the same millisecond produce the same name and the later one
			// overwrites the earlier.
			ValuesEmulator.put(in, "pattern", "yyyyMMddHHmmSSss");
			try {
				Service.doInvoke(NSName.create("pub.date:getCurrentDateString"), in);
				String s = ValuesEmulator.getString(in, "value");
				f = new File(f, s + fileExtension);
			} catch (Exception e) {
				// Falls back to a uniquely named temp file in the inbox if the date service fails.
				f = File.createTempFile("AS3", fileExtension, f);
			}
			FileOutputStream fos = new FileOutputStream(f);
			// Copies one byte per read call; count tracks the bytes written but is never returned.
			// The input stream is not closed here; fos is closed even if a read or write throws.
			try {
				while((c = is.read()) >= 0) {
					count++;
					fos.write(c);
				}
			} finally {
				fos.close();
			}
			ValuesEmulator.put(pipeline, "filename", f.getCanonicalPath());
		} catch (IOException ioe) {
			throw new ServiceException(ioe.toString());
		}
		
	}

	/**
	 * Set the ID of the routing rule.
	 * 
	 * Input:
	 * 	rule - RoutingRule : the routing rule that was created for the compensation
	 * 	ruleID - String    : the rule id to set it to.
	 * 
	 */
	public final static void setRuleID (IData pipeline) throws ServiceException {

		RoutingRule rule = (RoutingRule) ValuesEmulator.get(pipeline, "rule");
		String ruleID = ValuesEmulator.getString(pipeline, "ruleID");
		// A missing rule throws a NullPointerException; ruleID may be null.
		rule.setID(ruleID);
		ValuesEmulator.put(pipeline, "rule", rule);
	}	

	/**
	 * Create the Extended Field for the grouping as passed in. Create it using the
	 * name as passed in.
	 * 
	 * Input:
	 * 	groupID   - String : the extended field group ID  
	 *  fieldName - String : the name of the field to create or update
	 *  defaultValue - String : optional default value for the field
	 *  validValues - String[] : optional array containing valid values for the field
	 * Returns:
	 *  ProfileFieldMetaData - ProfileFieldMetaData : the field 
	 */
	public final static void setTNProfileFieldMetaData (IData pipeline) throws ServiceException {
		String groupID = ValuesEmulator.getString(pipeline, "groupID");

		try {
			int id = Integer.parseInt(groupID);
			String fieldName = ValuesEmulator.getString(pipeline, "fieldName");
			ProfileFieldMetaData def = new ProfileFieldMetaData();
			def.setExtended(true);
			def.setRegistration(false);
			def.setRequired(false);
			def.setDisplayable(true);
			// The group ID must parse as an int; values outside the short range wrap around
			// silently when cast.
			def.setGroupID((short) id);
			def.setFieldName(fieldName);
			def.setDatatype("String");
			String defaultValue = ValuesEmulator.getString(pipeline, "defaultValue");
			if ((defaultValue != null) && (defaultValue.length() > 0)) {
				def.setDefaultValue(defaultValue);
			}
			Object o = ValuesEmulator.get(pipeline, "validValues");
			if ((o != null) && (o instanceof String[])) {
				String[] validValues = (String[]) o;
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < validValues.length; i++) {
					sb.append(validValues[i]);
					if (i < (validValues.length - 1)) {
						// Valid values are joined with "|~~|" between them, e.g. {"A","B"} becomes
						// "A|~~|B"; an empty array leaves the valid values unset.
						sb.append("|~~|");
					}
				}
				if (sb.length() > 0) {
					def.setValidValues(sb.toString());
				}
			}
			ValuesEmulator.put(pipeline, "ProfileFieldMetaData", def);
		} catch (Exception e) {
			throw new ServiceException(e.getMessage());
		}
		
	}
	
	
	/**
	 * Query to get a DocID based on the passed in metadata.
	 * 
	 * Input;
	 * 	 documentId - The document ID to trace
	 *   attributeName - optional user attribute name to search on
	 *   attributeValue - optional user attribute value to search on, higly recommended when the UserAttributeName is used.
	 * 
	 * Returns:
	 * 	results - IData[] : DocID and UserStatus of each match, or null if none
	 * @throws ServiceException 
	 */
	public final static void documentQuery (IData pipeline) throws ServiceException {
		String documentId = ValuesEmulator.getString(pipeline, "documentId");
		String attributeName = ValuesEmulator.getString(pipeline, "attributeName");
		String attributeValue = ValuesEmulator.getString(pipeline, "attributeValue");
		if (documentId == null) {
			throw new ServiceException("documentId can not be null");
		}
		List<Object> parameterList = new ArrayList<Object>();
		ResultSet rs = null;
		Vector<IData> temp = new Vector<IData>();
		try {
			// With no attributeName, the query uses documentId alone; otherwise the parameters are
			// bound in the order name, id, value, which the query must expect.
			if (attributeName == null) {
				parameterList.add(documentId);
				rs = BDDocAttributeOperations.getDocumentQueryResults("edint.query2", parameterList);
			}
			if (attributeName != null) {
				parameterList.add(attributeName);
				parameterList.add(documentId);
				parameterList.add(attributeValue);
				rs = BDDocAttributeOperations.getDocumentQueryResults("edint.query1", parameterList);
			}
			if (rs != null) {
				while(rs.next()) {
					String docId = rs.getString("DocID");
					String userStatus = rs.getString("UserStatus");
					IData t = IDataFactory.create();
					ValuesEmulator.put(t, "DocID", docId);
					ValuesEmulator.put(t, "UserStatus", userStatus);
					temp.add(t);
				}
			}
		} catch (SQLException e) {
			SystemLog2.log(2, EDIINTBundleUtil.format(res, "EDIINT.000002.000011", e.getMessage()));
			throw new ServiceException(e.getMessage());
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					
				}
			}
		}
		// No matches leaves results null rather than an empty array.
		IData[] ida = null;
		if (temp.size() > 0) {
			ida = new IData[temp.size()];
			temp.copyInto(ida);
		}
		ValuesEmulator.put(pipeline, "results", ida);
	}


	/**
	 * Register the processing rule of a document type, unless one is registered under its id.
	 * 
	 * Input:
	 * 	docType        - String : the id of the document type the rule matches
	 * 	reletedDocType - String : the name of the document type; the rule is named after it
	 */
	public final static void registerProcessingRules (IData pipeline) throws ServiceException {
		String docType = ValuesEmulator.getString(pipeline, "docType");
		String reletedDocType = ValuesEmulator.getString(pipeline, "reletedDocType");
		RoutingRule rule = new RoutingRule();
		rule.setName(reletedDocType + " Rule");
		rule.setDocTypeID(docType);
		String ruleID = padToLen(rule.getName(), 24);
		// A registered rule stays as it is; a new one goes last.
		List<RoutingRule> rules = RoutingRuleStore.getRules();
		for (RoutingRule r : rules) {
			if (ruleID.equals(r.getID())) {
				return;
			}
		}
		IData in = IDataFactory.create();
		ValuesEmulator.put(in, "rule", rule);
		ValuesEmulator.put(in, "ruleID", ruleID);
		ValuesEmulator.put(in, "index", String.valueOf(rules.size()));
		setRuleID(in);
		utilImpl.setIndexForRoutingRule(in);
		RoutingRuleStore.save(rule);
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000066", new String[] {ruleID, docType}));
	}

	/**
	 * Create the EDIINT profile field group and those of its fields that do not exist yet.
	 */
	public final static void createEDIINTExtendedFields (IData pipeline) throws ServiceException {
		String groupID = getEDIINTGroupID();
		if (groupID == null) {
			groupID = String.valueOf(LookupStore.addFieldGroup(EDIINT_FIELD_GROUP));
		}
		for (int i = 0; i < EDIINT_EXTENDED_FIELDS.length; i++) {
			if (LookupStore.getField(Short.parseShort(groupID), EDIINT_EXTENDED_FIELDS[i][0]) == null) {
				saveExtendedField(groupID, EDIINT_EXTENDED_FIELDS[i]);
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000067", EDIINT_EXTENDED_FIELDS[i][0]));
			}
		}
	}

	/**
	 * Bring an existing S/MIME type profile field to its current definition.
	 */
	public final static void migrateSMimeType (IData pipeline) throws ServiceException {
		String groupID = getEDIINTGroupID();
		if ((groupID != null) && (LookupStore.getField(Short.parseShort(groupID), EDIINT_EXTENDED_FIELDS[0][0]) != null)) {
			saveExtendedField(groupID, EDIINT_EXTENDED_FIELDS[0]);
			SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000069", EDIINT_EXTENDED_FIELDS[0][0]));
		}
	}

	/**
	 * Register the AS3 delivery method: the message is saved to the partner user's AS3 inbox.
	 */
	public final static void registerDeliveryService (IData pipeline) throws ServiceException {
		LookupStore.addDeliveryMethod("AS3", "wm.EDIINT.doc:saveFileToUserInbox");
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000068", "AS3"));
	}

	private static String getEDIINTGroupID() throws ServiceException {
		IData in = IDataFactory.create();
		ValuesEmulator.put(in, "key", EDIINT_FIELD_GROUP);
		ValuesEmulator.put(in, "hash", LookupStore.getFieldGroups());
		utilImpl.getGroupID(in);
		return ValuesEmulator.getString(in, "groupID");
	}

	private static void saveExtendedField(String groupID, String[] field) throws ServiceException {
		IData in = IDataFactory.create();
		ValuesEmulator.put(in, "groupID", groupID);
		ValuesEmulator.put(in, "fieldName", field[0]);
		ValuesEmulator.put(in, "defaultValue", field[1]);
		ValuesEmulator.put(in, "validValues", Arrays.copyOfRange(field, 2, field.length));
		setTNProfileFieldMetaData(in);
		LookupStore.saveField((ProfileFieldMetaData) ValuesEmulator.get(in, "ProfileFieldMetaData"));
	}
	
	/**
	 * Must stay declared before EDIINT_ATTRIBUTES and EDIINT_MDN_ATTRIBUTES, since static
	 * initializers run in textual order and those tables format their descriptions through res.
	 */
	private static EDIINTRes res = new EDIINTRes();
	private static final String EDIINT_DOCTYPE = "EDIINT";
	private static final String EDIINT_MDN_DOCTYPE = "EDIINT MDN";
	private static final String EDIINT_PAYLOAD = "EDIINT PAYLOAD";
	public static final String EDIINT_AS1_ID_TYPE = "EDIINT AS1";
	public static final String EDIINT_AS2_ID_TYPE = "EDIINT AS2";
	public static final String EDIINT_AS3_ID_TYPE = "EDIINT AS3";
	private static final String EDIINT_FIELD_GROUP = "EDIINT";
	/**
	 * The EDIINT profile fields, each row {field name, default value, valid values...}; the S/MIME
	 * type comes first (migrateSMimeType).
	 */
	private static final String[][] EDIINT_EXTENDED_FIELDS = {
		{"S/MIME Type", "Plain", "Plain", "Signed", "Encrypted", "Signed and Encrypted", "Compressed",
			"Compressed and Signed", "Compressed and Encrypted", "Compressed, Signed and Encrypted"}};
	/**
	 * Each row is {attribute name, localized description}; the order of rows sets the order of the
	 * BizDocAttribute array handed to the document type.
	 */
	private static final String[][] EDIINT_ATTRIBUTES = {
		{"EDIINT Message Type",   EDIINTBundleUtil.format(res, "EDIINT.000002.000052", false)}, 
		{"EDIINT Message ID",     EDIINTBundleUtil.format(res, "EDIINT.000002.000053", false)}, 
		{"EDIINT Message Digest", EDIINTBundleUtil.format(res, "EDIINT.000002.000054", false)},
		{"EDIINT Delivery URI",   EDIINTBundleUtil.format(res, "EDIINT.000002.000055", false)},
		{"EDIINT Message doPayload",   EDIINTBundleUtil.format(res, "EDIINT.000002.000059", false)},
		{"EDIINT User Payload Processed",   EDIINTBundleUtil.format(res, "EDIINT.000002.000063", false)},
		{"EDIINT ETag",   EDIINTBundleUtil.format(res, "EDIINT.000002.000064", false)},
		{"EDIINT Payload Dir",   EDIINTBundleUtil.format(res, "EDIINT.000002.000065", false)}};	
	private static final String[][] EDIINT_MDN_ATTRIBUTES = {
		{"EDIINT Message Type",       EDIINTBundleUtil.format(res, "EDIINT.000002.000052", false)}, 
		{"EDIINT Message ID",         EDIINTBundleUtil.format(res, "EDIINT.000002.000053", false)},
		{"EDIINT MDN Orig Msg ID",    EDIINTBundleUtil.format(res, "EDIINT.000002.000056", false)},
		{"EDIINT MDN Received MIC",   EDIINTBundleUtil.format(res, "EDIINT.000002.000057", false)},
		{"EDIINT MDN Disposition",    EDIINTBundleUtil.format(res, "EDIINT.000002.000058", false)},
		{"EDIINT Delivery URI",  	  EDIINTBundleUtil.format(res, "EDIINT.000002.000055", false)}};
	
	
	
	private static void addWarningMessage (BizDocEnvelope env, String shortmsg, String fullmsg){
        addActivityLog(1, env, shortmsg, fullmsg);
    }	
		   
	private static void addErrorMessage (BizDocEnvelope env, String shortmsg, String fullmsg){
        addActivityLog(0, env, shortmsg, fullmsg);
	}
	
	private static void addActivityLog (int type, BizDocEnvelope env, String shortmsg, String fullmsg){        
		// These entries are written straight to the database activity log, with the category
		// "Processing" and a related doc id only when an envelope is given.
		ActivityLogEntry entry = new ActivityLogEntry(type, "Processing", shortmsg, fullmsg);
		if (env != null) {
			entry.setRelatedDocId(env.getInternalId());
		}
		SystemLog2.dbLog(entry);
	}	
	
	private static void relateEDIEnvelopes(BizDocEnvelope bizdoc, String docId, int index) {
		// Each failure is logged against the outer envelope and that envelope is skipped, so the
		// remaining envelopes are still related.
		if (docId == null) {
			addErrorMessage(bizdoc, EDIINTBundleUtil.format(res, "EDIINT.000002.000032", String.valueOf(index)), EDIINTBundleUtil.format(res, "EDIINT.000002.000033"));
			return;
		}
		try{
			BizDocEnvelope EDIBizDoc = BizDocStore.getDocument(docId, false);
			if (EDIBizDoc == null) {
				addErrorMessage(bizdoc, EDIINTBundleUtil.format(res, "EDIINT.000002.000032", String.valueOf(index)), EDIINTBundleUtil.format(res, "EDIINT.000002.000034", docId));
				return;
			}
			if (!EDIBizDoc.isPersisted()) {
				addErrorMessage(bizdoc, EDIINTBundleUtil.format(res, "EDIINT.000002.000032", String.valueOf(index)), EDIINTBundleUtil.format(res, "EDIINT.000002.000035", docId));
				return;
			}
			// Relates by internal id, unlike the single-payload path, which passes the envelope
			// objects.
			BizDocStore.relateDocuments(bizdoc.getInternalId(), EDIBizDoc.getInternalId(), EDIINT_PAYLOAD);
			} catch (DatastoreException e) {
				addErrorMessage(bizdoc, EDIINTBundleUtil.format(res, "EDIINT.000002.000032", String.valueOf(index)), e.getLocalizedMessage());
			}
	}
	
	/*
	 * Create the External ID Types used by the created trading group.
	 */
	public static final void createEDIINTIDTypes() {
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000060"));
		try {
			// Each ID type is added only if absent, so repeated calls do not duplicate them;
			// failures are logged and not thrown.
			Hashtable idTypes = LookupStore.getExternalIDTypes();
			if (idTypes == null) {
				idTypes = new Hashtable(); 
			}
			if (idTypes.get(EDIINT_AS1_ID_TYPE) == null) {
				LookupStore.addIDType(EDIINT_AS1_ID_TYPE);	
			}
			if (idTypes.get(EDIINT_AS2_ID_TYPE) == null) {
				LookupStore.addIDType(EDIINT_AS2_ID_TYPE);	
			}
			if (idTypes.get(EDIINT_AS3_ID_TYPE) == null) {
				LookupStore.addIDType(EDIINT_AS3_ID_TYPE);	
			}			
		} catch (Exception e) {
			SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000002.000062", e.getMessage()));
		}		
	}
	
	public static boolean needInstallDocTypes() {
		// Only the EDIINT type is checked; an EDIINT MDN type missing on its own is not detected.
		BizDocType t = BizDocTypeStore.getByName(EDIINT_DOCTYPE, true, true);
		return t == null;
	}
	
	/**
	 * Pads with '-' or truncates to exactly targetLength characters, e.g. "EDIINT" (6 chars) at 24
	 * becomes "EDIINT" followed by 18 dashes, and a 30-char name is cut to its first 24. A null
	 * input yields 24 dashes at target 24, but if targetLength is 0 or less the null comes back
	 * unchanged, because retval was taken before the null substitution.
	 */
	public static String padToLen (String toPad, int targetLength) {
		String retval = toPad;
		if (toPad == null) {
			toPad = "";
		}
		int actualLength = toPad.length();
		if (actualLength < targetLength) {
			StringBuffer buffer = new StringBuffer (targetLength);
			buffer.append(toPad);
			for (int i = actualLength; i < targetLength; ++i ) {
				buffer.append("-");
			}
			retval = buffer.toString();
		} else if (actualLength > targetLength) {
			retval = toPad.substring(0, targetLength);
		}
		return retval;
	}

}
