/*
 * Provides the EDIINT package's Java utility services. Most read named inputs from an IData
 * pipeline through ValuesEmulator, write results back into it, and report failures as
 * ServiceException texts from the res bundle. init registers the REGISTER_CONTENTTYPE handlers,
 * loads properties.cnf into the System properties, migrates the file when its version key differs,
 * and registers document types and rules; shutDown undoes the handler and UI registrations.
 * Settings live in wm.EDIINT. System properties, which EDIINTProperty and the restart setters
 * change and writePropertiesToFile persists. Other services convert streams, bytes and
 * reservations, parse URIs and AS2 IDs, read MDN fields and gather partner certificates.
 */
package wm.EDIINT;

import com.sun.mail.util.BASE64DecoderStream;
import com.sun.mail.util.QPDecoderStream;
import com.sun.mail.util.UUDecoderStream;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocContentPart;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.mime.SharedTSpaceInputStream_WM;
import com.wm.app.tn.profile.LookupStore;
import com.wm.app.tn.route.RoutingRule;
import com.wm.app.tn.security.CertUtil;
import com.wm.app.tn.util.Config;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.flow.MapUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.xml.Document;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.tspace.Reservation;
import com.wm.util.tspace.ReservationAgent;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import wm.EDIINT.RestartUtil.process;
import wm.EDIINT.doc.EDIINTEnvelopeConstants;
import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;
import wm.EDIINT.util.EDIINTConfigManager;
import wm.EDIINT.util.EDIINTProperties;

/**
 * Holds only static members. The services share the res bundle, debugLevel and
 * REGISTER_CONTENTTYPE declared further down, and keep no other state between calls apart from the
 * System properties they read and set.
 */
public final class utilImpl
{

	// ---( server methods )---




	public static final void CRLF (IData pipeline)
        throws ServiceException
	{
		// Provides the carriage return plus line feed pair, the line terminator used by MIME
		// headers, as a pipeline value.
		ValuesEmulator.put(pipeline, "CRLF", "\r\n");
	}



	/**
	 * Reads or updates the module settings according to action, which defaults to get when absent
	 * or empty; any value other than set, compared ignoring case, behaves as get. With set, each
	 * non-empty input is written both to the live System property and to a Properties batch that
	 * writePropertiesToFile merges into properties.cnf. In every successful case the current
	 * values are then echoed back from the System properties, with their defaults.
	 */
	public static final void EDIINTProperty (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(EDIINTProperty)>> ---
		// [out] field:0:required mailhost
		// [out] field:0:required submitPayload
		// [out] field:0:required userProcessPayloadService
		// [out] field:0:required alwaysUseUserProcessPayloadService
		// [out] field:0:required EDIINTIDMatch
		// [out] field:0:required enableInSitu
		// [out] field:0:required waitInSeconds
		// [out] field:0:required processPayloadIfMDNNotSent
		// [out] field:0:required persistSentAttachments
		// [out] field:0:required persistInTNAndFileSystem
		// [out] field:0:required payloadDir
		// [out] field:0:required AS2RestartTempFilePath
		// [out] field:0:required AS2RestartRetryCount
		// [out] field:0:required AS2RestartRetryIntervalInSeconds
		// [out] field:0:required AS2RestartEnabled
		String action = ValuesEmulator.getString(pipeline, "action");

		if ( action==null || action.length()==0 )
		    action="get";

		if ( action.equalsIgnoreCase("set") )
		     {
			// The set path changes nothing unless properties.cnf already exists in the package
			// config directory and is writable. On either failure it logs, returns an Error text
			// in message, and skips the read-back outputs entirely.
			File propFile = new File(Server.getResources().getPackageConfigDir("WmEDIINT"), "properties.cnf");
		
			if (!propFile.exists()) {
			    SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000007", propFile.getPath()));
			    String msg = EDIINTBundleUtil.format(res, "EDIINT.000005.000007", propFile.getPath());
				ValuesEmulator.put(pipeline, "message", "Error "+msg);
			    
			   
			    return;
			}
		
			if (!propFile.canWrite()) {
			    SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000008", propFile.getPath()));
			    String msg = EDIINTBundleUtil.format(res, "EDIINT.000005.000008", propFile.getPath());
			    ValuesEmulator.put(pipeline, "message", "Error "+msg);
			    return;
			}
		
			Properties p = new Properties();
		
			String mailhost = ValuesEmulator.getString(pipeline,"mailhost");
			
			// Empty or absent inputs leave the current System property untouched, so a set call
			// only changes the fields it supplies. mailhost is stored untrimmed, unlike most later
			// fields.
			if( mailhost != null &&  mailhost.length() > 0 ) 
			{
			    System.setProperty("wm.EDIINT.SMTPHost", mailhost);
			    p.setProperty("wm.EDIINT.SMTPHost", mailhost);
			}
		
			String submitPayload = ValuesEmulator.getString(pipeline, "submitPayload");
			
			if( submitPayload != null &&  submitPayload.length() > 0  )
			{
			    System.setProperty("wm.EDIINT.submitPayload", submitPayload);
			    p.setProperty("wm.EDIINT.submitPayload", submitPayload);
			}
		
			// Unlike its neighbours, this field is cleared to an empty string when omitted, so
			// every set call that leaves it out removes a previously configured service.
			String userProcessPayloadService = ValuesEmulator.getString(pipeline, "userProcessPayloadService");
			if ( userProcessPayloadService!=null && userProcessPayloadService.length()>0 )
			{
			    System.setProperty("wm.EDIINT.userProcessPayloadService", userProcessPayloadService.trim()); 
			    p.setProperty("wm.EDIINT.userProcessPayloadService",userProcessPayloadService.trim());
			}
			else
			{
			    System.setProperty("wm.EDIINT.userProcessPayloadService",""); 
			    p.setProperty("wm.EDIINT.userProcessPayloadService","");
			}
		
			String alwaysUseUserProcessPayloadService = ValuesEmulator.getString(pipeline, "alwaysUseUserProcessPayloadService");
			if ( alwaysUseUserProcessPayloadService!=null && alwaysUseUserProcessPayloadService.length()>0 )
			{
			    System.setProperty("wm.EDIINT.alwaysUseUserProcessPayloadService", alwaysUseUserProcessPayloadService.trim());
			    p.setProperty("wm.EDIINT.alwaysUseUserProcessPayloadService", alwaysUseUserProcessPayloadService.trim());
			}
		
			String EDIINTIDMatch = ValuesEmulator.getString(pipeline, "EDIINTIDMatch");
			if ( EDIINTIDMatch!=null && EDIINTIDMatch.length()>0 )
			{
			    System.setProperty("wm.EDIINT.EDIINTIDMatch", EDIINTIDMatch);
			    p.setProperty("wm.EDIINT.EDIINTIDMatch", EDIINTIDMatch);
			}
		
			String enableInSitu = ValuesEmulator.getString(pipeline, "enableInSitu");
			if ( enableInSitu!=null &&  enableInSitu.length()>0 )
			{
			    System.setProperty("wm.EDIINT.enableInSitu", enableInSitu);
			    p.setProperty("wm.EDIINT.enableInSitu",enableInSitu);
			}
		
			String waitInSeconds = ValuesEmulator.getString(pipeline, "waitInSeconds");
			if ( waitInSeconds!=null &&  waitInSeconds.length()>0 )
			{
			    System.setProperty("wm.EDIINT.waitInSeconds", waitInSeconds.trim()); 
			    p.setProperty("wm.EDIINT.waitInSeconds",waitInSeconds.trim());
			}
		
			String processPayloadIfMDNNotSent = ValuesEmulator.getString(pipeline, "processPayloadIfMDNNotSent");
			if ( processPayloadIfMDNNotSent!=null &&  processPayloadIfMDNNotSent.length()>0 )
			{
			    System.setProperty("wm.EDIINT.processPayloadIfMDNNotSent", processPayloadIfMDNNotSent.trim()); 
			    p.setProperty("wm.EDIINT.processPayloadIfMDNNotSent",processPayloadIfMDNNotSent.trim());
			}
		
			String persistInTNAndFileSystem = ValuesEmulator.getString(pipeline, "persistInTNAndFileSystem");
			if ( persistInTNAndFileSystem!=null &&  persistInTNAndFileSystem.length()>0 )
			{
			    System.setProperty("wm.EDIINT.persistInTNAndFileSystem", persistInTNAndFileSystem.trim()); 
			    p.setProperty("wm.EDIINT.persistInTNAndFileSystem",persistInTNAndFileSystem.trim());
			}
		
			String persistSentAttachments = ValuesEmulator.getString(pipeline, "persistSentAttachments");
			if ( persistSentAttachments!=null && persistSentAttachments.length()>0 )
			{
			    System.setProperty("wm.EDIINT.persistSentAttachments", persistSentAttachments.trim()); 
			    p.setProperty("wm.EDIINT.persistSentAttachments",persistSentAttachments.trim());
			}
		
			String payloadDir = ValuesEmulator.getString(pipeline, "payloadDir");
			if( payloadDir != null )
			{
			
			    // Backslashes become forward slashes before the emptiness check, so C:\data\in is
			    // stored as C:/data/in. As with the other trimmed fields, the trim happens only
			    // after that check, so an all-blank value is stored as an empty string.
			    payloadDir = payloadDir.replace("\\" , "/");
			}
			if ( payloadDir!=null && payloadDir.length()>0 )
			{
			    System.setProperty("wm.EDIINT.payloadDir", payloadDir.trim()); 
			    p.setProperty("wm.EDIINT.payloadDir",payloadDir.trim());
			}
		
			// The pipeline key is the property name without its ten-character wm.EDIINT. prefix,
			// here AS2RestartTempFilePath. The setter validates the path, creates the directory if
			// needed and sets the System property itself, so only the Properties batch is updated
			// here; an invalid path stores the default location instead.
			String tempFilePathAs2Restart = ValuesEmulator.getString(pipeline, "wm.EDIINT.AS2RestartTempFilePath".substring(("wm.EDIINT.").length()));
			if ( tempFilePathAs2Restart!=null && tempFilePathAs2Restart.length()>0 )
			{
	            p.setProperty("wm.EDIINT.AS2RestartTempFilePath", setAs2RestartTempPath(tempFilePathAs2Restart));
			}

			// setRetryCount sets the System property and returns the value to persist. For
			// example, 3 is kept, while -1 or abc are logged and replaced by 5.
			String As2RestartRetryCount = ValuesEmulator.getString(pipeline, "wm.EDIINT.AS2RestartRetryCount".substring(("wm.EDIINT.").length()));
			if ( As2RestartRetryCount!=null && As2RestartRetryCount.length()>0 )
			{
				p.setProperty("wm.EDIINT.AS2RestartRetryCount", setRetryCount(As2RestartRetryCount));
			}

			// setRetryInterval accepts only positive integers, so an interval of 0 becomes the
			// default 2, whereas a retry count of 0 is kept.
			String AS2RestartRetryIntervalInSeconds = ValuesEmulator.getString(pipeline, "wm.EDIINT.AS2RestartRetryIntervalInSeconds".substring(("wm.EDIINT.").length()));
			if ( AS2RestartRetryIntervalInSeconds!=null && AS2RestartRetryIntervalInSeconds.length()>0 )
			{
				p.setProperty("wm.EDIINT.AS2RestartRetryIntervalInSeconds", setRetryInterval(AS2RestartRetryIntervalInSeconds));
			}

			// Only this restart flag is tested after trimming, so an all-blank value leaves the
			// setting unchanged rather than storing an empty string.
			String As2RestartEnabled = ValuesEmulator.getString(pipeline, "wm.EDIINT.AS2RestartEnabled".substring(("wm.EDIINT.").length()));
			if ( As2RestartEnabled!=null && As2RestartEnabled.trim().length()>0 )
			{
				System.setProperty("wm.EDIINT.AS2RestartEnabled", As2RestartEnabled.trim());
	            p.setProperty("wm.EDIINT.AS2RestartEnabled",As2RestartEnabled.trim());
			}
			SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000004"));
		
			// Only the keys placed in p above are overlaid on the file's existing contents, so
			// settings not supplied in this call keep their stored values.
			writePropertiesToFile(p);
		
		    }
			
			// The outputs always come from the System properties, not from the inputs. After set
			// they therefore show what was actually applied, including defaults substituted by the
			// restart setters; with get they show the values loaded at init or set since.
			// Properties without a default here, such as mailhost and payloadDir, yield null when
			// never configured.
			ValuesEmulator.put(pipeline, "mailhost", System.getProperty("wm.EDIINT.SMTPHost"));
			ValuesEmulator.put(pipeline, "submitPayload", System.getProperty("wm.EDIINT.submitPayload", "true"));
			ValuesEmulator.put(pipeline, "userProcessPayloadService",System.getProperty("wm.EDIINT.userProcessPayloadService","").trim()); 
			ValuesEmulator.put(pipeline, "alwaysUseUserProcessPayloadService",System.getProperty("wm.EDIINT.alwaysUseUserProcessPayloadService", "").trim());
			ValuesEmulator.put(pipeline, "EDIINTIDMatch", System.getProperty("wm.EDIINT.EDIINTIDMatch"));
			ValuesEmulator.put(pipeline, "enableInSitu", System.getProperty("wm.EDIINT.enableInSitu"));
			ValuesEmulator.put(pipeline, "waitInSeconds",System.getProperty("wm.EDIINT.waitInSeconds", "").trim()); 
			ValuesEmulator.put(pipeline, "processPayloadIfMDNNotSent", System.getProperty("wm.EDIINT.processPayloadIfMDNNotSent", "").trim()); 
			ValuesEmulator.put(pipeline, "persistSentAttachments",System.getProperty("wm.EDIINT.persistSentAttachments", "").trim()); 
			ValuesEmulator.put(pipeline, "persistInTNAndFileSystem",System.getProperty("wm.EDIINT.persistInTNAndFileSystem", "false").trim());
			ValuesEmulator.put(pipeline, "payloadDir",System.getProperty("wm.EDIINT.payloadDir"));
			ValuesEmulator.put(pipeline,"AS2RestartTempFilePath",System.getProperty("wm.EDIINT.AS2RestartTempFilePath", EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_TEMPFILE_LOCATION).trim());
			ValuesEmulator.put(pipeline, "AS2RestartRetryCount", System.getProperty("wm.EDIINT.AS2RestartRetryCount", "5"));
			ValuesEmulator.put(pipeline, "AS2RestartRetryIntervalInSeconds", System.getProperty("wm.EDIINT.AS2RestartRetryIntervalInSeconds", "2"));
			ValuesEmulator.put(pipeline, "AS2RestartEnabled", System.getProperty("wm.EDIINT.AS2RestartEnabled", "false"));

			// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
	public static String setRetryCount(String As2RestartRetryCount){
		// Returns the validated count as a string and also sets it as the System property, so
		// callers need not set it again. A blank, non-numeric or negative value is logged at level
		// 4 and replaced by 5. Integer.parseInt failures, including values beyond the int range,
		// fall into that same fallback.
		String countValue=null;
		if (As2RestartRetryCount!=null && As2RestartRetryCount.trim().length()>0) {
			try {
				int count = Integer.parseInt(As2RestartRetryCount.trim());
				if(count>=0){
					countValue=count+"";
				}
			} catch (Exception e) {}
		}
		if(countValue!=null){
			System.setProperty("wm.EDIINT.AS2RestartRetryCount",countValue);
			return countValue;
		}
		SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000004.000008",As2RestartRetryCount));
		System.setProperty("wm.EDIINT.AS2RestartRetryCount","5");
		return "5";
	}
	
	/**
	 * Returns tempPath when it already is a directory or when mkdirs creates it, and sets the
	 * System property to the returned value. A path naming an existing ordinary file, or one whose
	 * directories cannot be created, is logged and replaced by
	 * AS2RESTART_DEFAULT_TEMPFILE_LOCATION. Emptiness is tested on the trimmed text, but the path
	 * is used and stored untrimmed.
	 */
	public static String setAs2RestartTempPath(String tempPath){
		String path=null;
	    if(tempPath!=null && tempPath.trim().length()>0){
	        File tempDir = new File(tempPath);
	        if (!tempDir.isDirectory()){
	            Boolean dirCreationSuccess = tempDir.mkdirs();
	            if(dirCreationSuccess){
	            	path = tempPath;
	            }
	        }else if(tempDir.exists()){
	        	path = tempPath;
	        }
	    }
		if(path!=null){
			System.setProperty("wm.EDIINT.AS2RestartTempFilePath",path);
			return path;
		}
		SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000004.000010",tempPath));
		System.setProperty("wm.EDIINT.AS2RestartTempFilePath",EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_TEMPFILE_LOCATION);
		return EDIINTEnvelopeConstants.AS2RESTART_DEFAULT_TEMPFILE_LOCATION;
	}

	/**
	 * Follows the same pattern as setRetryCount, but only strictly positive values pass. For
	 * example, 10 is returned, while 0, -5 or a blank value are logged and replaced by 2.
	 */
	public static String setRetryInterval(String As2RestartRetryInterval) {
		String countValue=null;
		if (As2RestartRetryInterval!=null && As2RestartRetryInterval.trim().length()>0) {
			try {
				int count = Integer.parseInt(As2RestartRetryInterval.trim());
				if(count>0){
					countValue=count+"";
				}
			} catch (Exception e) {}
		}
		if(countValue!=null){
			System.setProperty("wm.EDIINT.AS2RestartRetryIntervalInSeconds",countValue);
			return countValue;
		}
		SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000004.000009",As2RestartRetryInterval));
		System.setProperty("wm.EDIINT.AS2RestartRetryIntervalInSeconds","2");
		return "2";
	}

	/**
	 * Compares canonical paths, which resolves . and .. segments. The separator appended to the
	 * base stops a sibling with a common prefix from passing: with base /data/in, the file
	 * /data/inbox/x does not start with /data/in/. A file equal to the base itself is also
	 * rejected, because its canonical path lacks the trailing separator.
	 */
	private static boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}
	// --- <<IS-END-SHARED>> ---

	public static final void addContentType (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(addContentType)>> ---
		// [i] field:0:required contentType
		String ct = ValuesEmulator.getString(pipeline, "contentType");

		// A null or empty type is rejected before registration; otherwise the server maps the type
		// to a fresh ContentHandlerFactory_EDIINT, the same handler init uses for its list. Types
		// added this way are not in REGISTER_CONTENTTYPE, so shutDown does not remove them.
		if ( ct == null || ct.length() == 0 )
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "contentType"));

		ServerAPI.registerContentHandler(ct, new ContentHandlerFactory_EDIINT());
		

		// --- <<IS-END>> ---

                
	}



	public static final void createURI (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(createURI)>> ---
		// [i] field:0:required url
		// [i] field:0:required user
		// [i] field:0:required pass
		// [o] field:0:required uri
		String url = ValuesEmulator.getString(pipeline, "url");
		String user = ValuesEmulator.getString(pipeline, "user");
		String pass = ValuesEmulator.getString(pipeline, "pass");

		if ( url==null || url.length() == 0 )
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "url"));

		if ( user != null && pass == null )
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "pass"));

		String uri = null;
		try {
		     // validates the url
		     new URL(url);
		     String authority = user == null ? "" : user + ":" + pass + "@";

		     if ( url.toLowerCase().startsWith("http://") )
			  uri = "http://" + authority + url.substring(7);
		     else if ( url.toLowerCase().startsWith("https://") )
			  uri = "https://" + authority + url.substring(8);
		     else if ( url.toLowerCase().startsWith("ftp://") )
			  uri = "ftp://" + authority + url.substring(6);
		     else uri = url;

		     ValuesEmulator.put(pipeline, "uri", uri);

		} catch (Exception e) {
		     // Any failure, including a MalformedURLException from the validation step, is
		     // rethrown with only its message, dropping the original exception type.
		     throw new ServiceException (e.getMessage());
		}
		// --- <<IS-END>> ---

                
	}



	public static final void createURL (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(createURL)>> ---
		// [i] field:0:required protocol
		// [i] field:0:required host
		// [i] field:0:optional port
		// [i] field:0:optional file
		// [o] field:0:required url
		String protocol = ValuesEmulator.getString(pipeline, "protocol");
		String host = ValuesEmulator.getString(pipeline, "host");
		String port = ValuesEmulator.getString(pipeline, "port");
		String file = ValuesEmulator.getString(pipeline, "file");

		if ( host == null )
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "host"));

		if ( file == null ) file = "";
		else if ( !file.startsWith("/") ) file = "/" + file;

		try {
		     URL url = null;
		     if ( port != null && port.length() > 0 )
			  url = new URL(protocol, host, Integer.parseInt(port), file);
		     else
			  url = new URL(protocol, host, file);

		     ValuesEmulator.put(pipeline, "url", url.toString());

		} catch (Exception e) {
		     throw new ServiceException (e.getMessage());
		}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Parses the stream into a com.wm.lang.xml.Document node; anything that is not an InputStream
	 * is rejected as a missing stream. The stream is handed to the Document constructor as is and
	 * is not closed here.
	 */
	public static final void createXMLDocument (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(createXMLDocument)>> ---
		// [i] object:0:required stream
		// [o] record:0:required node
		Object o = ValuesEmulator.get(pipeline, "stream");

		if ( o == null || !(o instanceof InputStream) )
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "stream"));

		InputStream is = (InputStream)o;

		try {
		     Document node = new Document(is, null, null, false);
		     ValuesEmulator.put(pipeline, "node", node);

		} catch (Exception e) {
		     throw new ServiceException (e.getMessage());
		} 
		// --- <<IS-END>> ---

                
	}



	/**
	 * Turns an AS2 identifier into its plain form. Surrounding whitespace is trimmed. If the
	 * result is wrapped in double quotes, the quotes are removed and backslash escapes are undone,
	 * so the text "my \"id\"", outer quotes included, becomes my "id". A null id yields an empty
	 * newId rather than an error.
	 */
	public static final void decodeAS2ID (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(decodeAS2ID)>> ---
		// [i] field:0:required id
		// [o] field:0:required newId
		String id = ValuesEmulator.getString(pipeline, "id");

		if ( id == null )
		     {
		     ValuesEmulator.put(pipeline, "newId", "");
		     return;
		     }

		String testStr = id.trim();
		// A lone quote character does not count as quoted, because at least two characters are
		// needed. An unquoted ID is only trimmed and is then checked under the stricter unquoted
		// rules.
		boolean quoted = (testStr.length()>1 && testStr.charAt(0)=='"' && testStr.charAt(testStr.length()-1)=='"');
		String newID = null;

		if ( quoted )
		     {
		     StringBuffer sb = new StringBuffer();
		     boolean hasEsc = false;
		     for (int i=1; i<testStr.length()-1; i++)
		     	  {
			  char c = testStr.charAt(i);
			  // Inside quotes a backslash may escape only another backslash or a double quote
			  // ('\42' is the octal char literal for it). Escaping any other character, or ending
			  // on a dangling backslash, raises the quoted-ID error 000001.000009.
			  if ( !hasEsc && c=='\\' )
			       hasEsc = true;
			  else if ( hasEsc && (c=='\\' || c=='\42'))
			       {
			       hasEsc = false;
			       sb.append(c);
			       }
			  else if ( hasEsc )
			       throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000009", testStr));
			  else
			       sb.append(c);
		     	  }
		     if (hasEsc) throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000009", testStr));
		     newID = sb.toString();
		     }
		else newID = testStr;

		// The unescaped text is validated with verifyAS2ID using the original quoting. A quoted ID
		// may therefore keep spaces, while an unquoted one containing a space or a backslash fails
		// with error 000001.000008.
		if (!verifyAS2ID(newID, quoted))
		   if (quoted)
		      throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000009", newID));
                   else
		      throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000008", newID));


		ValuesEmulator.put(pipeline,"newId",newID);
		// --- <<IS-END>> ---

                
	}



	public static final void decodeFromBytes (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(decodeFromBytes)>> ---
		// [i] field:1:required bytes
		// [o] object:0:required outputs
		byte[] b = (byte[])ValuesEmulator.get(pipeline, "bytes");
		
		IDataXMLCoder coder = new IDataXMLCoder();
		try {
		  // Decodes bytes in the IDataXMLCoder format, the inverse of encodeToBytes. Unlike most
		  // services here, coder failures are wrapped in a ServiceException that keeps the
		  // original cause.
		  IData idata = coder.decodeFromBytes(b);
		  ValuesEmulator.put(pipeline,"outputs",idata);
		}
		catch (Exception e) {
		  throw new ServiceException(e);
		}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Works as the inverse of decodeAS2ID: each backslash or double quote is preceded by a
	 * backslash, and any escape or space makes the result quoted. For example, my id becomes "my
	 * id" with the quotes, a"b becomes "a\"b", and plain partnerA is returned unchanged. Null or
	 * empty input is rejected. The escaped text must still pass verifyAS2ID in the chosen mode, so
	 * control characters and characters above '~' fail either way.
	 */
	public static final void encodeAS2ID (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(encodeAS2ID)>> ---
		// [i] field:0:required id
		// [o] field:0:required newId
		String id = ValuesEmulator.getString(pipeline, "id");

		if ( id == null || id.length()==0)
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "id"));

		boolean quoted = false;
		StringBuffer sb = new StringBuffer();

		for (int i=0; i<id.length(); i++)
		     {
		     char c = id.charAt(i);

		     if (c == '\\' || c == '\42')
		        {
			quoted = true;
			sb.append('\\');
			}
		     else if ( c == ' ' )
			  quoted = true;

		     sb.append(c);
		     }

		String newID = sb.toString();
		if (!verifyAS2ID(newID, quoted))
		      throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000008", newID));
		
		if ( quoted )
		     ValuesEmulator.put(pipeline, "newId", '\42'+newID+'\42');
		else
		    ValuesEmulator.put(pipeline,"newId",newID);
		// --- <<IS-END>> ---

                
	}



	public static final void encodeToBytes (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(encodeToBytes)>> ---
		// [i] object:0:required inputs
		// [o] field:1:required bytes
		IData idata = (IData)ValuesEmulator.get(pipeline, "inputs");
		
		IDataXMLCoder coder = new IDataXMLCoder();
		try {
		  // Serialises the inputs document to bytes with IDataXMLCoder so that decodeFromBytes can
		  // rebuild it; coder failures are wrapped with the cause kept.
		  byte[] b = coder.encodeToBytes(idata);
		  ValuesEmulator.put(pipeline,"bytes",b);
		}
		catch (Exception e) {
		  throw new ServiceException(e);
		}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Always lists Content-Type and Content-Transfer-Encoding first, then appends every key of
	 * otherHeaders in cursor order. Keys are not de-duplicated, so an otherHeaders entry named
	 * Content-Type appears twice. A missing or non-IData otherHeaders gives just the two defaults.
	 */
	public static final void getDigestHeaders (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getDigestHeaders)>> ---
		// [i] object:0:optional otherHeaders
		// [o] field:1:required headersToDigest
		Object o = ValuesEmulator.get(pipeline, "otherHeaders");

		Vector v = new Vector();
		v.addElement("Content-Type");
		v.addElement("Content-Transfer-Encoding");

		if ( o != null && o instanceof IData )
		     {
		     IData hdrs = (IData)o;
		     IDataCursor cur = hdrs.getCursor();

		     while ( cur.next() )
		     	 {
		     	 String key = cur.getKey();
		     	 v.addElement(key);
		     	 }
		     cur.destroy();
		     }

		String[] headersToDigest = new String[v.size()];
		v.copyInto(headersToDigest);
		ValuesEmulator.put(pipeline, "headersToDigest", headersToDigest);
		// --- <<IS-END>> ---

                
	}



	/**
	 * Extracts one field from MDN text by a case-sensitive search for type followed by a colon,
	 * taking the rest of that line. For Disposition, the part after the first semicolon is
	 * returned trimmed, so automatic-action/MDN-sent-automatically; processed gives processed. For
	 * Received-content-MIC, the part before the first comma is returned, so abc=, sha1 gives abc=.
	 * Original-Message-ID is just trimmed. When MDN is null, the field is absent, or type is any
	 * other name, value is not set at all.
	 */
	public static final void getDispositionFromMDN (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getDispositionFromMDN)>> ---
		// [i] field:0:optional MDN
		// [i] field:0:required type
		// [o] field:0:required value
		String MDN = ValuesEmulator.getString(pipeline, "MDN");
		String type = ValuesEmulator.getString(pipeline, "type");

		if ( MDN == null ) return;
		int index = MDN.indexOf(type + ":");
		if ( index < 0 ) return;
		String s = MDN.substring(index + (type + ":").length(), MDN.length());
		// The value ends at the first LF after the colon. When that LF comes directly after the
		// colon (index 0), the remaining text is kept whole.
		index = s.indexOf("\n");
		if ( index > 0 )  s = s.substring(0, index);
		
		if ( type.equals("Disposition")  )
		     {
		     index = s.indexOf(";");
		     if ( index > 0 ) s = s.substring(index + 1, s.length()).trim();
		     ValuesEmulator.put(pipeline, "value", s);
		     }	
		else if ( type.equals("Received-content-MIC") )
		     {
		     index = s.indexOf(",");
		     if ( index > 0 ) s = s.substring(0, index).trim();
		     ValuesEmulator.put(pipeline, "value", s);
		     }	
		else if ( type.equals("Original-Message-ID") )
		     {
		     ValuesEmulator.put(pipeline, "value", s.trim());
		     }
		// --- <<IS-END>> ---

                
	}



	public static final void getEmailAddress (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getEmailAddress)>> ---
		// [i] field:0:required internetAddress
		// [o] field:0:optional address
		String internetAddress = ValuesEmulator.getString(pipeline, "internetAddress");
		// Delegates to the shared getEmailAddress helper, so a parseable address such as Trading
		// Partner <as2@host> yields as2@host, and anything unparseable comes back unchanged.
		ValuesEmulator.put(pipeline,"address",getEmailAddress(internetAddress));
		// --- <<IS-END>> ---

                
	}



	/**
	 * Looks key up in a Hashtable whose values must be Short and returns the number as a decimal
	 * string, for example 12 for a stored (short) 12. A missing key sets groupID to null. A null
	 * hash or a value of another type ends in an exception that is rethrown as a ServiceException
	 * with the cause kept.
	 */
	public static final void getGroupID (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getGroupID)>> ---
		// [i] field:0:required key
		// [i] object:0:required hash
		// [o] field:0:required groupID
		try {
		     String key = ValuesEmulator.getString(pipeline, "key");
		     Hashtable hash = (Hashtable) ValuesEmulator.get(pipeline, "hash");
		     Object o = hash.get(key);
		     if ( o != null )
			  {
			  Short value = (Short)hash.get(key);
			  ValuesEmulator.put(pipeline, "groupID", value.toString());
			  }
		     else
			  ValuesEmulator.put(pipeline, "groupID", null);

		    }
		catch ( Exception e )
 		    {
		    throw new ServiceException(e);
		    }
		// --- <<IS-END>> ---

                
	}



	/**
	 * Outputs the hash size as a string and its keys as a String array, which requires every key
	 * to be a String. A null or empty hash gives size 0 and keys null rather than an empty array.
	 * Key order is whatever Hashtable.keys enumerates, which is not defined.
	 */
	public static final void getHashKeys (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getHashKeys)>> ---
		// [i] object:0:required hash
		// [o] field:1:optional keys
		// [o] field:0:required size
		Hashtable hash = (Hashtable)ValuesEmulator.get(pipeline, "hash");
		IDataCursor c = pipeline.getCursor();
		int s = hash == null ? 0 : hash.size();
		String size = String.valueOf(s);
		c.insertAfter("size", size);
		if ( s == 0 )
		     {
		     c.insertAfter("keys", null);
		     }
		else
		     {
		     String[] keys = new String[s];
		     Enumeration en = hash.keys();
		     int count = 0;
		     while ( en.hasMoreElements() )
			   {
			   keys[count] = (String)en.nextElement();
			   count++;
			   }	
		     c.insertAfter("keys", keys);
		     }
		c.destroy();
		// --- <<IS-END>> ---

                
	}



	/**
	 * An explicit idTypeDesc always wins, even when empty. Otherwise the HTTP and HTTPS delivery
	 * methods, primary or secondary, map to EDIINT AS2, the two SMTP methods map to EDIINT AS1,
	 * and AS3 maps to EDIINT AS3. Any other or missing method leaves idType unset.
	 */
	public static final void getIDType (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getIDType)>> ---
		// [i] field:0:required deliveryMethod
		// [i] field:0:optional idTypeDesc
		// [o] field:0:required idType
		String deliveryMethod = ValuesEmulator.getString(pipeline, "deliveryMethod");
		String idTypeDesc = ValuesEmulator.getString(pipeline, "idTypeDesc");

		if ( idTypeDesc != null )
		     {
		     ValuesEmulator.put(pipeline, "idType", idTypeDesc); 
		     return;
		     }

		if ( "PrimaryHTTP".equals(deliveryMethod)  || 
		     "SecondaryHTTP".equals(deliveryMethod) || 
		     "PrimaryHTTPS".equals(deliveryMethod) || 
		     "SecondaryHTTPS".equals(deliveryMethod)   )
		     ValuesEmulator.put(pipeline, "idType", "EDIINT AS2"); 
		else if ( "PrimarySMTP".equals(deliveryMethod) || 
		     "SecondarySMTP".equals(deliveryMethod) )
		     ValuesEmulator.put(pipeline, "idType", "EDIINT AS1");
		else if ( "AS3".equals(deliveryMethod) )
		     ValuesEmulator.put(pipeline, "idType", "EDIINT AS3");
		// --- <<IS-END>> ---

                
	}



	/**
	 * Reports Config.getLargeDocThreshold as a decimal string; streamToBytesOrReservation reads
	 * the same value to choose between bytes and a reservation.
	 */
	public static final void getLargeDocThreshold (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getLargeDocThreshold)>> ---
		// [o] field:0:required largeDocThreshold
		long largeDocThreshold = com.wm.app.tn.util.Config.getLargeDocThreshold(); 
		ValuesEmulator.put(pipeline, "largeDocThreshold", Long.toString(largeDocThreshold));
		// --- <<IS-END>> ---

                
	}



	/**
	 * Splits the configured wm.EDIINT.SMTPHost at its first colon into host and port, so
	 * mailhost:2525 gives mailhost and 2525. Without a colon only mailhost is set. When the
	 * property was never configured, neither output is set.
	 */
	public static final void getMailHost (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getMailHost)>> ---
		// [o] field:0:optional mailhost
		// [o] field:0:optional mailhostPort
		String smtphost = System.getProperty("wm.EDIINT.SMTPHost");

		if( smtphost != null )       {
		    int i = smtphost.indexOf(':');

		    if( i != -1 )
			{
			String s = smtphost.substring(0, i);
			ValuesEmulator.put(pipeline, "mailhost", s);
			s = smtphost.substring(i + 1);
			ValuesEmulator.put(pipeline, "mailhostPort", s);
			}
		    else
			{
			ValuesEmulator.put(pipeline, "mailhost", smtphost);
			}
		}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Returns the first value in IDataInput whose key matches key ignoring case, scanning in key
	 * order, so with keys Content-Type and content-type both present the earlier one wins. No
	 * match sets object to null. A null IDataInput or a blank key returns without touching object,
	 * leaving any earlier value in the pipeline.
	 */
	public static final void getObjectIgnoreCase (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getObjectIgnoreCase)>> ---
		// [i] object:0:optional IDataInput
		// [i] field:0:required key
		// [o] object:0:optional object
		IData id = (IData)ValuesEmulator.get(pipeline, "IDataInput");
		
		if ( id == null )  return;

		String key = ValuesEmulator.getString(pipeline, "key");
		
		if ( key == null || key.trim().length() == 0 ) return;
		
		String[] keys = ValuesEmulator.getKeys(id);

		for (int i=0; i<keys.length; i++) 
		   if ( key.equalsIgnoreCase(keys[i]) )
		      {
		      ValuesEmulator.put(pipeline,"object",ValuesEmulator.get(id, keys[i]));
		      return;
		      }
		
		ValuesEmulator.put(pipeline,"object",null);
		return;
		// --- <<IS-END>> ---

                
	}



	/**
	 * Resolves a partner ID of type preferredIDType to the internal partner ID through
	 * LookupStore; only ID is required here. When no match is found, TNInternalID is left unset,
	 * which isUnknownTNPartner reports as unknown.
	 */
	public static final void getProfileFromTN (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getProfileFromTN)>> ---
		// [i] field:0:required ID
		// [i] field:0:required IDType
		// [i] field:0:required preferredIDType
		// [i] field:0:optional getIDOnly
		// [i] field:0:optional getSecurity
		// [o] field:0:optional TNInternalID
		String id = ValuesEmulator.getString(pipeline, "ID");
		String preferredIDType = ValuesEmulator.getString(pipeline, "preferredIDType");

		if ( id == null || id.length() == 0 )
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "ID"));

		String internalID = LookupStore.getInternalID(id, preferredIDType);
		if ( internalID != null )
		     ValuesEmulator.put(pipeline, "TNInternalID", internalID);
		// --- <<IS-END>> ---

                
	}



	/**
	 * Reads a flag from the first byte of CustomData. secureData is true only when that byte
	 * equals 1, and false for any other value, an empty array, a missing value or a non-byte[]
	 * object.
	 */
	public static final void getProtectDataChannel (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getProtectDataChannel)>> ---
		// [i] object:0:required CustomData
		// [o] field:0:required secureData
		Object o = ValuesEmulator.get(pipeline, "CustomData");

		if ( o == null || !(o instanceof byte[]) )  {
		     ValuesEmulator.put(pipeline, "secureData", "false");
		     return;
		}

		byte[] CustomData = (byte[])o;

		if( CustomData.length > 0 && CustomData[0] == 1 )
		    ValuesEmulator.put(pipeline, "secureData", "true");
		else 
		    ValuesEmulator.put(pipeline, "secureData", "false");
		// --- <<IS-END>> ---

                
	}



	/**
	 * Wraps a reservation in a SharedTSpaceInputStream_WM. If wrapping fails and both internalId
	 * and partName are given, the content part is fetched again with
	 * BizDocStore.retrieveContentPartFromDB and that reservation is wrapped instead. Without both
	 * values, the first failure's message is rethrown. A missing or non-Reservation input is
	 * rejected before any attempt.
	 */
	public static final void getReservationStream (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getReservationStream)>> ---
		// [i] object:0:required reservation
		// [i] field:0:optional internalId
		// [i] field:0:optional partName
		// [o] object:0:optional stream
		Object o = ValuesEmulator.get(pipeline, "reservation");
		String internalId = ValuesEmulator.getString(pipeline, "internalId");
		String partName = ValuesEmulator.getString(pipeline, "partName");
		
		if ( o != null && o instanceof Reservation )
		   {
		   try {
		
		   	SharedTSpaceInputStream_WM is = new SharedTSpaceInputStream_WM((Reservation)o);
		   	ValuesEmulator.put(pipeline, "stream", is);
		
		   } catch (Exception e) {
		       Reservation reservation = null;
		       if ( internalId == null || partName == null )
		       		throw new ServiceException (e.getMessage());
		
		       try {
			   reservation = BizDocStore.retrieveContentPartFromDB(internalId, partName);
		       } catch (Exception ex) {
		       		throw new ServiceException (ex.getMessage());
		       }
		
		       try {
		       	   SharedTSpaceInputStream_WM is = new SharedTSpaceInputStream_WM(reservation);
		       	   ValuesEmulator.put(pipeline, "stream", is);
		       } catch ( Exception ex ) {
		       		throw new ServiceException (ex.getMessage());
		       }
		
		   
		   } 
		   }
			
		else
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "reservation"));
		// --- <<IS-END>> ---

                
	}



	/**
	 * Assembles a partner pair's certificates and keys into one security record by invoking up to
	 * four wm.tn.security services, one for each flag that is exactly true. Each call receives
	 * partnerA as senderID and partnerB as receiverID. A flag that is false leaves its key out of
	 * security entirely, whereas a lookup that returns nothing inserts the key with a null value,
	 * so callers must treat both cases as no material.
	 */
	public static final void getSecurity (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getSecurity)>> ---
		// [i] field:0:required partnerA
		// [i] field:0:required partnerB
		// [i] field:0:required getSignInfo
		// [i] field:0:required getEncryptInfo
		// [i] field:0:required getDecryptInfo
		// [i] field:0:required getVerifyInfo
		// [o] record:0:required security
		//   [o] record:0:optional signInfo
		//     [o] object:1:optional cert
		//     [o] object:0:optional privateKey
		//     [o] object:2:optional CACerts
		//     [o] field:0:optional isDefault
		//   [o] record:0:optional encryptInfo
		//     [o] object:0:optional cert
		//     [o] object:2:optional CACerts
		//   [o] record:0:optional decryptInfo
		//     [o] object:0:optional cert
		//     [o] object:0:optional privateKey
		//     [o] object:2:optional CACerts
		//     [o] field:0:optional isDefault
		//   [o] record:0:optional verifyInfo
		//     [o] object:0:optional cert
		//     [o] object:2:optional CACerts
		IDataCursor cur = null;
		IDataCursor signCur = null;
		IDataCursor decryptCur = null;
		IDataCursor verifyCur = null;
		IDataCursor encryptCur = null;
		IDataCursor secCur = null;
		try
		{
		    cur = pipeline.getCursor();
		    
		    String senderID = null;
		    String receiverID = null;
		    boolean getSignInfo = false;
		    boolean getDecryptInfo = false;
		    boolean getEncryptInfo = false;
		    boolean getVerifyInfo = false;
		
		    //required input
		    if ( cur.first("partnerA") )
			 senderID = (String) cur.getValue();
		    
		    if ( cur.first("partnerB") )
			 receiverID = (String) cur.getValue();
		    
		
		    if ( senderID == null ) 
			 throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "partnerA"));
		    if ( receiverID == null )
			 throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "partnerB"));
		
		    //optional input
		    if ( cur.first("getSignInfo") )
			 getSignInfo = "true".equals((String)cur.getValue());
		    if ( cur.first("getDecryptInfo") )
			 getDecryptInfo = "true".equals((String)cur.getValue());
		    if ( cur.first("getEncryptInfo") )
			 getEncryptInfo = "true".equals((String)cur.getValue());
		    if ( cur.first("getVerifyInfo") )
			 getVerifyInfo = "true".equals((String)cur.getValue());
		    
			
		    //output
		    IData security = IDataFactory.create();
		    IData signInfo = IDataFactory.create();
		    IData decryptInfo = IDataFactory.create();
		    IData verifyInfo = IDataFactory.create();
		    IData encryptInfo = IDataFactory.create();
		
		    secCur = security.getCursor();
		    signCur = signInfo.getCursor();
		    decryptCur = decryptInfo.getCursor();
		    encryptCur = encryptInfo.getCursor();
		    verifyCur = verifyInfo.getCursor();
		
		
		    // When either partner equals the 24-zero ID that isUnknownTNPartner also reports as
		    // unknown, all four entries are set to null and no lookup is made.
		    if ( "000000000000000000000000".equals(senderID) 
			 || "000000000000000000000000".equals(receiverID) )
		     {
		   	 secCur.insertAfter("signInfo", null);
		   	 secCur.insertAfter("decryptInfo", null);
		   	 secCur.insertAfter("encryptInfo", null);
		   	 secCur.insertAfter("verifyInfo", null);
			 cur.insertAfter("security", security);
		   	 return ;
		     }
		
		    if ( getSignInfo )
	  	     {
		 	 // Each lookup gets its own input document, so no call sees another's inputs or
		 	 // outputs. The input cursor is destroyed before the invoke because only the document
		 	 // is passed on.
		 	 IData signIn = IDataFactory.create();
		 	 IDataCursor signInCur = signIn.getCursor();
		 	 signInCur.insertAfter("senderID", senderID);
   		 	 signInCur.insertAfter("receiverID", receiverID);
   			 
		 	 signInCur.destroy();
   		
		 	 byte[]             signCert = null;
		 	 byte[][]           signChain = null;
		 	 byte[]             signKey = null;
		 	 String             isSignDefault = null;
		 	
		 	 IData signOut =  Service.doInvoke("wm.tn.security", "getSigningKeyAndChain", signIn);
		 	 IDataCursor signOutCur = signOut.getCursor();
		 	 
		         if ( signOutCur.first("cert") )
		 		 signCert = (byte[])signOutCur.getValue();
		 	 if ( signOutCur.first("certChain") )
		 	 	 signChain = (byte[] [])signOutCur.getValue();
		 	 if ( signOutCur.first("key") )
		 	 	 signKey = (byte[])signOutCur.getValue();
		 	 if ( signOutCur.first("isDefault") ) 
		 	     isSignDefault = (String) signOutCur.getValue();
		 	 signOutCur.destroy();
			 
			 // Sign info is left null only when cert, chain and key are all missing. Otherwise
			 // each value is copied even if null: the chain is converted by CertUtil.getCaBytes
			 // into the CACerts form, and the service's isDefault flag is added.
			 if ( signCert == null && signChain == null && signKey == null )
			      secCur.insertAfter("signInfo", null);     
			 else 
			     {
		 		 signCur.insertAfter("privateKey", signKey);
		 		 signCur.insertAfter("cert", signCert);
				 signCur.insertAfter("CACerts", com.wm.app.tn.security.CertUtil.getCaBytes(signChain));
				 signCur.insertAfter("isDefault", isSignDefault);
				 
		 		 secCur.insertAfter("signInfo", signInfo);
			     }
   				
		      }
		
		    if ( getDecryptInfo )
			 {
			 IData decryptIn = IDataFactory.create();
			 IDataCursor decryptInCur = decryptIn.getCursor();
			 decryptInCur.insertAfter("senderID", senderID);
			 decryptInCur.insertAfter("receiverID", receiverID);
		   	 decryptInCur.destroy();
			 
			 byte[]             decryptCert = null;
		   	 byte[][]           decryptChain = null;
		   	 byte[]             decryptKey = null;
		   	 String             isDecryptDefault = null;
			 
			 
		 	 IData decryptOut =   Service.doInvoke("wm.tn.security", "getDecryptionKeyAndCert", decryptIn);
		 	 IDataCursor decryptOutCur = decryptOut.getCursor();
			 
			 // The decryption service names its outputs recipientCert, recipientCertChain and
			 // privKey; they are renamed to the cert, CACerts and privateKey keys used in every
			 // entry of security.
			 if ( decryptOutCur.first("recipientCert") )
			      decryptCert = (byte[]) decryptOutCur.getValue();
			 if ( decryptOutCur.first("recipientCertChain") )
			      decryptChain =  (byte [][])decryptOutCur.getValue();
		         if ( decryptOutCur.first("privKey"))
			      decryptKey = (byte[]) decryptOutCur.getValue();
			 if ( decryptOutCur.first("isDefault") )
			      isDecryptDefault = (String) decryptOutCur.getValue();
			 
			 if ( decryptCert == null && decryptChain == null && decryptKey == null )
			      secCur.insertAfter("decryptInfo", null);    
			 else
			     {
			     decryptCur.insertAfter("privateKey", decryptKey);
			     decryptCur.insertAfter("cert", decryptCert);
			     decryptCur.insertAfter("CACerts", com.wm.app.tn.security.CertUtil.getCaBytes(decryptChain));
			     decryptCur.insertAfter("isDefault", isDecryptDefault);
			  
			     secCur.insertAfter("decryptInfo", decryptInfo);
			     }
		    }
		
		    if ( getEncryptInfo )
			 {
			 IData encryptIn = IDataFactory.create();
			 IDataCursor encryptInCur = encryptIn.getCursor();
			 encryptInCur.insertAfter("senderID", senderID);
			 encryptInCur.insertAfter("receiverID", receiverID);
			 encryptInCur.destroy();
			
			 byte[]           encryptCert = null;
		          byte[][]         encryptChain = null;
		
		 	 IData encryptOut =  Service.doInvoke("wm.tn.security", "getEncryptionChain", encryptIn);
		 	 IDataCursor encryptOutCur = encryptOut.getCursor();
			 
			 // In the encryption service output, recipientCert holds the chain, read as byte[][],
			 // and recipientNodeCert holds the single certificate. Encryption and verification
			 // entries carry no private key and no isDefault flag.
			 if ( encryptOutCur.first("recipientCert") )
			      encryptChain = (byte [][] ) encryptOutCur.getValue();
			 if ( encryptOutCur.first("recipientNodeCert") )
			      encryptCert =  (byte[]) encryptOutCur.getValue();
			
			 if ( encryptCert == null && encryptChain == null )
			      secCur.insertAfter("encryptInfo", null);
			 else
			     {
			 	 encryptCur.insertAfter("cert", encryptCert);
			 	 encryptCur.insertAfter("CACerts", com.wm.app.tn.security.CertUtil.getCaBytes(encryptChain));
			
			 	 secCur.insertAfter("encryptInfo", encryptInfo);
			     }
			 }
		
		     if ( getVerifyInfo )
			  {
			  IData verifyIn = IDataFactory.create();
			  IDataCursor verifyInCur = verifyIn.getCursor();
			  verifyInCur.insertAfter("senderID", senderID);
			  verifyInCur.insertAfter("receiverID", receiverID);
		    	  verifyInCur.destroy();
			  
		    	  byte[]          verifyCert = null;
		    	  byte[][]        verifyChain = null;
		    	  
		    	 
		          IData verifyOut =  Service.doInvoke("wm.tn.security", "getVerifyingChain", verifyIn);
			  IDataCursor verifyOutCur = verifyOut.getCursor();
		    	  
			  // Verification reads the same cert and certChain keys as signing, but takes no key.
			  if ( verifyOutCur.first("cert") )
			       verifyCert = (byte[]) verifyOutCur.getValue();
			  if ( verifyOutCur.first("certChain") )
			       verifyChain = (byte[][]) verifyOutCur.getValue();
			  
			  if ( verifyCert == null && verifyChain == null )
			       secCur.insertAfter("verifyInfo", null);
			  else
			      {
			  	  verifyCur.insertAfter("cert", verifyCert);
			  	  verifyCur.insertAfter("CACerts", com.wm.app.tn.security.CertUtil.getCaBytes(verifyChain));
			
			          secCur.insertAfter("verifyInfo", verifyInfo);
			      }
			   }
		    // The assembled record reaches the caller's pipeline only after all requested lookups
		    // succeed. Any exception, including the missing-partner checks above, is rethrown as a
		    // ServiceException carrying just the message.
		    cur.insertAfter("security", security);  
		}		
		    catch (Exception e)
		    {
		    throw new ServiceException (e.getMessage());
		    }
		    finally
		    {
		    // Destroys every cursor opened in the try, including on the early return for the
		    // 24-zero partner ID.
		    if(cur != null)
		       cur.destroy();
		       if(secCur != null )
			   secCur.destroy();
		       if(signCur != null )
			   signCur.destroy();
		       if(encryptCur != null )
			   encryptCur.destroy();
		       if(decryptCur != null )
			   decryptCur.destroy();
		       if(verifyCur != null )
		           verifyCur.destroy();
		    }
		    
		// --- <<IS-END>> ---

                
	}



	public static final void getVersion (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getVersion)>> ---
		// [i] field:0:required ASType
		// [o] field:0:required version
		String type = ValuesEmulator.getString(pipeline, "ASType");
		// The match is exact and case-sensitive: only AS2 gives 1.2, so null or as2 gives 1.1.
		if ( "AS2".equals(type)  )
		     ValuesEmulator.put(pipeline, "version", "1.2");
		else ValuesEmulator.put(pipeline, "version", "1.1");  // AS1 and AS3 have the same version
		// --- <<IS-END>> ---

                
	}



	/**
	 * Runs at package startup. It sets ACL groups on the wm.EDIINT namespaces, registers the
	 * content handlers, adds the UI entry, loads and if needed migrates properties.cnf, then
	 * registers document types, processing rules, extended fields, the delivery service and ID
	 * types. Failures of the UI registration are ignored and failures reading the properties file
	 * are only logged, while failures of the invoked registration services abort startup with a
	 * ServiceException.
	 */
	public static final void init (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(init)>> ---
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000004.000001"));
		
		// Write access to the whole wm.EDIINT namespace is limited to WmPrivate, while the portal
		// services get TNMWSUsers as their ACL and WmPrivate for browse and read.
		String privateACL = "WmPrivate";
		ACLManager.setWriteAclGroup("wm.EDIINT", privateACL);
		ACLManager.setAclGroup("wm.EDIINT.portal", "TNMWSUsers");
		ACLManager.setBrowseAclGroup("wm.EDIINT.portal", privateACL);
		ACLManager.setReadAclGroup("wm.EDIINT.portal", privateACL);
		
		// register the content handlers
		for ( int i=0; i<REGISTER_CONTENTTYPE.length; i++ )
		      {
		      // Binds every type in REGISTER_CONTENTTYPE to a new ContentHandlerFactory_EDIINT.
		      // shutDown removes exactly this list, so the registration and the removal stay in
		      // step through the shared array.
		      ServerAPI.registerContentHandler(REGISTER_CONTENTTYPE[i], new ContentHandlerFactory_EDIINT());
		      SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000004.000002", REGISTER_CONTENTTYPE[i]));
		      }
		
		IData in = IDataFactory.create();
		// The callback names setParm, which supplies the name, URL, target and text of the UI
		// entry. An exception from addSolution is swallowed, so startup continues without the
		// entry.
		ValuesEmulator.put(in,"callback","wm.EDIINT.util:setParm");
		try {
		Service.doInvoke("wm.server.ui","addSolution", in);
		} catch (Exception t) {}
		
		// load the package properties
		in = IDataFactory.create();
		
		SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000001"));
		
		File propFile = new File(Server.getResources().getPackageConfigDir("WmEDIINT"), "properties.cnf");
		Properties configPropsFromFile = new Properties();
		if (propFile.exists()) {
		    try {
		    	// Two streams are opened because each Properties.load consumes its stream. One
		    	// fills configPropsFromFile for the version check; the other loads every entry
		    	// straight into the System properties, where EDIINTProperty and getMailHost read
		    	// settings.
		    	FileInputStream fis = new FileInputStream(propFile);
		    	FileInputStream fis_system = new FileInputStream(propFile);
		    	try {
					configPropsFromFile.load(fis);
					System.getProperties().load(fis_system);
		    	} finally {
					fis.close();
					fis_system.close();
		    	}
				
		    	// Validate EDIINT Version
				if (configPropsFromFile.getProperty(EDIINTProperties.getEDIINTVersionKey()) == null || !configPropsFromFile.getProperty(EDIINTProperties.getEDIINTVersionKey()).equals(EDIINTProperties.getEDIINTversion())) {
					try{
							SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000028"));
							Service.doInvoke(NSName.create("wm.EDIINT.doc:migrateSMimeType"), IDataFactory.create());
						}catch (Exception e) {
							throw new ServiceException (e.getMessage());
						}
					SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000025"));
				    checkAndCorrectConfigFile(configPropsFromFile);
				}
			} catch (IOException e) {
				// An IOException while reading is only logged at debugLevel, and startup continues
				// with whatever System properties were already present.
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000002", e.getMessage()));
			}
		} else {
	    	SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000003", "properties.cnf"));
	    }
		
		// Document attributes and the EDIINT and MDN document types are created only when
		// docImpl.needInstallDocTypes returns true; each pair of calls gets a fresh input
		// document.
		if ( docImpl.needInstallDocTypes() ) {
		
		// Register document attributes and the EDIINT doc type
		in = IDataFactory.create();
		docImpl.registerDocAttributes(in);
		docImpl.createEDIINTDocType(in);

		// Register MDN attributes and the EDIINT MDN doc type
		in = IDataFactory.create();
		docImpl.registerMDNAttributes(in);
		docImpl.createEDIINTMDNDocType(in);
		}
		
		IData temp = IDataFactory.create();  
		// Processing rules are registered for the document type ID that docImpl.padToLen builds
		// from EDIINT and 24, with reletedDocType naming the plain EDIINT type.
		String id = docImpl.padToLen("EDIINT", 24);
		ValuesEmulator.put(temp,"docType",id);
		ValuesEmulator.put(temp,"reletedDocType","EDIINT");
		try {
		     Service.doInvoke(NSName.create("wm.EDIINT.doc:registerProcessingRules"),temp);
		} catch (Exception e) {
			 throw new ServiceException (e.getMessage());
		}
		 
		in = IDataFactory.create();
		// registerDocAttributes runs again here on every start, outside the install check above.
		docImpl.registerDocAttributes(in);
		
		try {
		     Service.doInvoke(NSName.create("wm.EDIINT.doc:createEDIINTExtendedFields"), IDataFactory.create());
		     Service.doInvoke(NSName.create("wm.EDIINT.doc:registerDeliveryService"), IDataFactory.create());
		} catch (Exception e) {
		     throw new ServiceException(e.getMessage());
		}

		docImpl.createEDIINTIDTypes();
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
    /**
     * Compare default properties map and current configuration parameter list. Correct missing properties
     * @param configPropsFromFile
     */
    private static void checkAndCorrectConfigFile(Properties configPropsFromFile) {
        /**
         * Check missing config properties
         */
        Set<String> ediintConfigFilePropertiesSet = configPropsFromFile.stringPropertyNames();
        // Only keys absent from the file are added, with their default values; existing keys keep
        // their configured values even when the defaults differ. The version key is then
        // overwritten unconditionally, and the whole set is rewritten with a fixed header comment,
        // so the file's earlier comments and entry order are not kept.
        HashMap<String, String> ediintDefaultPropertiesMap = EDIINTProperties.getEDIINTDefaultPropertiesList();

        for (Map.Entry<String, String> ediintDefaultPropertyEntry : ediintDefaultPropertiesMap.entrySet()) {
            if (!ediintConfigFilePropertiesSet.contains(ediintDefaultPropertyEntry.getKey())) {
				SystemLog2.log(debugLevel,
						EDIINTBundleUtil.format(res, "EDIINT.000005.000026", ediintDefaultPropertyEntry.getKey()));
                configPropsFromFile.setProperty(ediintDefaultPropertyEntry.getKey(), ediintDefaultPropertyEntry.getValue());
            }
        }

        /**
         * Set current EDIINT Version
         */
		configPropsFromFile.setProperty(EDIINTProperties.getEDIINTVersionKey(), EDIINTProperties.getEDIINTversion());

        File propFile = new File(Server.getResources().getPackageConfigDir("WmEDIINT"), "properties.cnf");

        // The file is never created here. A missing or read-only file is logged, and the corrected
        // values then exist only in configPropsFromFile.
        if (!propFile.exists()) {
            SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000007", propFile.getPath()));
            EDIINTBundleUtil.format(res, "EDIINT.000005.000007", propFile.getPath());

            return;
        } else if (!propFile.canWrite()) {
            SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000008", propFile.getPath()));
            EDIINTBundleUtil.format(res, "EDIINT.000005.000008", propFile.getPath());

            return;
        } else {
            try {
                SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000027"));
                FileOutputStream fos = new FileOutputStream(propFile);
                try {
                    configPropsFromFile.store(fos, "webMethods EDIINT module properties");
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000005", e.getMessage()));
            }
        }
    }

    /**
     * Write user-configured properties to the properties file.
     * @param userSetProperties
     */
	public static void writePropertiesToFile(Properties userSetProperties) {
        // Reads the current file, overlays each user-set key and writes the merged set back, so
        // keys not passed in keep their stored values and nothing is removed. After a read failure
        // the merge proceeds from whatever was loaded before the failure, and that set then
        // replaces the file.
        Set<String> ediintUserSetPropertiesSet = userSetProperties.stringPropertyNames();

        File propFile = new File(Server.getResources().getPackageConfigDir("WmEDIINT"), "properties.cnf");

        Properties configPropsFromFile = new Properties();
        if (propFile.exists()) {
            try {
                FileInputStream fis = new FileInputStream(propFile);
                configPropsFromFile.load(fis);
                fis.close();
            } catch (IOException e) {
                SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000002", e.getMessage()));
            }
        } else {
            SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000003", "properties.cnf"));
        }

        Iterator iterator = ediintUserSetPropertiesSet.iterator();
        while (iterator.hasNext()) {
            String userSetProp = (String) iterator.next();
            configPropsFromFile.setProperty(userSetProp, userSetProperties.getProperty(userSetProp));
        }

        // As in checkAndCorrectConfigFile, the file is never created: a missing or read-only file
        // is logged and nothing is written. Properties.store receives no header comment, so only
        // its timestamp line precedes the entries.
        if (!propFile.exists()) {
            SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000007", propFile.getPath()));
            EDIINTBundleUtil.format(res, "EDIINT.000005.000007", propFile.getPath());

            return;
        } else if (!propFile.canWrite()) {
            SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000008", propFile.getPath()));
            EDIINTBundleUtil.format(res, "EDIINT.000005.000008", propFile.getPath());

            return;
        } else {
            try {
                SystemLog2.log(4, EDIINTBundleUtil.format(res, "EDIINT.000005.000027"));
                FileOutputStream fos = new FileOutputStream(propFile);
                try {
                    configPropsFromFile.store(fos, null);
                } finally {
                    fos.close();
                }
            } catch (IOException e) {
                SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000005", e.getMessage()));
            }
        }
    }
	
	/**
	 * Message bundle passed to EDIINTBundleUtil.format for the log entries and error texts of this
	 * class.
	 */
	private static EDIINTRes	 res 	= new EDIINTRes();
	/**
	 * Log level passed to SystemLog2 for most messages. Some messages, such as invalid restart
	 * settings and a missing properties file, are logged at level 4 instead.
	 */
	public static final int	debugLevel	        = 6;
	/**
	 * Lists the eleven MIME types that init registers with ContentHandlerFactory_EDIINT and
	 * shutDown unregisters; a type added or removed here changes both.
	 */
	public static final String REGISTER_CONTENTTYPE [] =
	       {"multipart/signed",
		"multipart/report",
		"message/disposition-notification",
		"application/pkcs7-signature",
		"application/pkcs7-mime",
		"application/edi-x12",
		"application/edifact",
		"application/edi-consent",
		"application/xml",
		"multipart/mixed",
		"multipart/related"};

	/**
	 * Searches the whole cursor ignoring case, starting from the first entry whatever the current
	 * position. On success the cursor is left on the matching entry, so the caller can read it
	 * with getValue. A null key returns false without moving the cursor.
	 */
	public static boolean findKey(IDataCursor c, String key) {
		if ( key == null )  return false;
		c.first();

		do {
		   if ( key.equalsIgnoreCase(c.getKey()) ) return true;
		   } while ( c.next() )
		   ;

		return false;
	}

	/**
	 * Finds the first parameter separator, semicolon or comma, at or after start: for a;b,c from
	 * 0, the semicolon at 1 wins over the comma at 3. Returns -1 when neither occurs or str is
	 * null.
	 */
	public static int getSepIndex(String str, int start) {
		if ( str == null ) return -1;

		int idx1 = str.indexOf(';', start), idx2 = str.indexOf(',', start);

		if ( idx1 == -1 ) return idx2;
		if ( idx2 == -1 ) return idx1;
		return Math.min(idx1, idx2);
	}

	/**
	 * Writes each char as one byte, keeping only its low eight bits as
	 * ByteArrayOutputStream.write(int) does, so chars above 255 do not round-trip.
	 */
	public static void writeToBA(ByteArrayOutputStream ba, String s) {
		for ( int i=0; i<s.length(); i++ )
			ba.write(s.charAt(i));
	}

	public static void writeToBA(ByteArrayOutputStream ba, byte[] b) {
		ba.write(b, 0, b.length);
	}

	/**
	 * Searches for str within buf from fromIndex up to len, comparing each byte as a char and
	 * folding case with Character.toLowerCase when ignoreCase is set. A negative fromIndex starts
	 * at 0, a fromIndex at or past buf.length gives -1, and an empty str matches at fromIndex. max
	 * is the last start where str still fits before len. Searching abcXyz (len 6) for xy ignoring
	 * case gives max 4, matches at i=3 and returns 3.
	 */
	public static int indexOf(byte[] buf, int fromIndex, int len, String str, boolean ignoreCase) {
		char[] tbuf;
		if ( ignoreCase )
		     tbuf = str.toLowerCase().toCharArray();
		else tbuf = str.toCharArray();

		int max = len - tbuf.length;
		if ( fromIndex >= buf.length ) return -1;
		if ( fromIndex < 0 ) fromIndex = 0;
		if ( tbuf.length == 0 ) return fromIndex;

		char first = tbuf[0];

		out:
		for (int i=fromIndex; ; i++) {
			char t;
			// Positions whose first byte differs are skipped, and once i passes max the search
			// ends with -1. The inner loop compares the remaining characters and, on the first
			// mismatch, resumes the outer scan at i+1 through continue out.
			if ( i <= max  &&  (t = ignoreCase ? Character.toLowerCase((char)buf[i]) : (char)buf[i]) != first ) continue;
			if ( i > max ) return -1;

			int j = i+1;
			int end = j+tbuf.length-1;
			for (int k=1; j < end; j++, k++)
			    if ( (t = ignoreCase ? Character.toLowerCase((char)buf[j]) : (char)buf[j]) != tbuf[k] )
				 continue out;

			return i;
		}
	}

	/**
	 * Checks that every char lies in the printable ASCII range 32 to 126 ('\40' and '\176' are
	 * octal char literals). Unquoted IDs also may not contain a space or a backslash, so my id is
	 * valid only in quoted form. Null or empty input is always invalid.
	 */
	public static boolean verifyAS2ID(String id, boolean quoted) {
		if ( id == null || id.length()==0 ) return false;

		for (int i=0; i<id.length(); i++) {
		     char c = id.charAt(i);

		     if ( quoted ) {
			  if ( c < '\40' || c > '\176' ) return false;
		     } else {
			  if ( c < '\40' || c > '\176' ||
			       c == '\40' || c == '\\' )
			     return false;
		     }
		     }

		return true;
	}

	/**
	 * Parses the text with InternetAddress and returns just the address part. When parsing throws
	 * AddressException, the original text is returned unchanged; null maps to null.
	 */
	public static String getEmailAddress(String internetAddress) {

		if( internetAddress == null ) {
		    return null;
		}

		String address = internetAddress;
		try {
			InternetAddress a = new InternetAddress(internetAddress);
			address = a.getAddress();
		} catch (AddressException e) { }

		return address;
	}

	// --- <<IS-END-SHARED>> ---

	public static final void isThisMDN (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(isThisMDN)>> ---
		// [i] field:0:required contentType
		// [i] object:0:required stream
		// [o] field:0:required isMDN
		// [o] object:0:optional streamOut
		String ct = ValuesEmulator.getString(pipeline, "contentType");
		Object o = ValuesEmulator.get(pipeline, "stream");

		// Decides whether a message is an MDN by looking for a disposition-notification report
		// type, first in contentType and otherwise in the first 3000 bytes of the stream. The
		// peeked bytes are pushed back, so callers must continue with streamOut rather than the
		// original stream, which has lost those bytes. testlen also sizes the pushback buffer,
		// which must hold everything read before unread is called.
		int    testlen = 3000;
		InputStream is = null;

		if ( o == null || !(o instanceof InputStream) )
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "stream"));


		is = (InputStream)o;

		// The contentType test lowercases the header and accepts the report-type value with or
		// without quotes. When it matches, the stream is returned untouched and nothing is read.
		if ( ct != null &&
		     
		    ( ct.toLowerCase().indexOf("report-type=disposition-notification") != -1 || 
		      ct.toLowerCase().indexOf("report-type=\"disposition-notification\"") != -1  ) )
		     {
		     ValuesEmulator.put(pipeline, "isMDN", "true");
		     ValuesEmulator.put(pipeline, "streamOut", is);
		     return;
		     }

		try {
		     PushbackInputStream pis = new PushbackInputStream(is, testlen);

		     byte[] testbyte = new byte[testlen];
		     int c, totalBytes = 0;
		     // Reads byte by byte until end of stream or testlen bytes, so a shorter message is
		     // scanned whole: a 1200-byte body gives totalBytes 1200.
		     while ( (c=pis.read()) >= 0 )
			  {
			  testbyte[totalBytes++] = (byte)c;
			  if ( totalBytes >= testlen ) break;
			  }

		     // The byte search ignores case, so REPORT-TYPE=Disposition-Notification also matches.
		     if ( indexOf(testbyte, 0, totalBytes, "Report-Type=disposition-notification", true) > 0 ||
			  indexOf(testbyte, 0, totalBytes, "Report-Type=\"disposition-notification\"", true) > 0 )
			ValuesEmulator.put(pipeline, "isMDN", "true");
		     else
			ValuesEmulator.put(pipeline, "isMDN", "false");

		     // Unreading all peeked bytes restores the position the stream had on entry, so
		     // reading streamOut yields the full message.
		     pis.unread(testbyte, 0, totalBytes);
		     ValuesEmulator.put(pipeline, "streamOut", pis);

		}
		catch (IOException e)
		{
			throw new ServiceException (e.getMessage());
		}
		// --- <<IS-END>> ---

                
	}



	/**
	 * A partner counts as unknown when its internal ID is null, empty, or the 24-zero ID for which
	 * getSecurity skips all lookups. Any other value yields false without checking that the
	 * partner exists.
	 */
	public static final void isUnknownTNPartner (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(isUnknownTNPartner)>> ---
		// [i] field:0:required TNInternalID
		// [o] field:0:required unknown
		String id = (String)ValuesEmulator.get(pipeline, "TNInternalID");
		if ( id == null || id.length()==0 || id.equals("000000000000000000000000") )
	             ValuesEmulator.put(pipeline, "unknown", "true");
		else
		     ValuesEmulator.put(pipeline, "unknown", "false");
		// --- <<IS-END>> ---

                
	}



	/**
	 * Uses the object's own toString, so a byte[] gives a type-and-hash text rather than its
	 * contents; null stays null.
	 */
	public static final void objectToString (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(objectToString)>> ---
		// [i] object:0:required obj
		// [o] field:0:required string
		Object obj = ValuesEmulator.get(pipeline, "obj");

		if ( obj == null )
		     ValuesEmulator.put(pipeline, "string", null);
		else ValuesEmulator.put(pipeline, "string", obj.toString());
		// --- <<IS-END>> ---

                
	}



	public static final void parseURI (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(parseURI)>> ---
		// [i] field:0:required URIString
		// [o] field:0:required protocol
		// [o] field:0:optional host
		// [o] field:0:optional port
		// [o] field:0:optional user
		// [o] field:0:optional pass
		// [o] field:0:optional path
		// [o] field:0:optional URL
		String protocol = null;
		String user = null;
		String pass = null;
		String urlString = null;
		int sp, ep;  // starting and ending point in the URI string

		String uri = ValuesEmulator.getString(pipeline, "URIString");
		if ( uri == null || uri.trim().length() == 0 ) 
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "URIString"));
		
		uri = uri.trim();
		sp = 0;
		ep = uri.indexOf(':');
		if ( ep == -1 )
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000004", uri));
		
		protocol = uri.substring(sp, ep).toLowerCase();
		
		// sp skips the scheme and its separator: three characters for :// after http, ftp and
		// file, and one for the colon after mailto, so mailto:as2@partner continues at index 7.
		if ( protocol.startsWith("http") )         // http or https or http_ssl
		     sp = protocol.length() + 3;   
		else if ( protocol.startsWith("ftp") )     // ftp
		     sp = protocol.length() + 3;
		else if ( protocol.startsWith("mailto") )   // email
		     sp = protocol.length() + 1;
		else if ( protocol.startsWith("file") )   // file
		     sp = protocol.length() + 3;
		else
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000012", uri));
		
		// The first @ anywhere in the text marks the end of user or user:pass. A user part without
		// a colon leaves pass null.
		ep = uri.indexOf('@');  // look for "user:pass@"
		
		if ( ep != -1 )
		     {
		     String userPass = uri.substring(sp, ep);
		     int i = userPass.indexOf(':');
		
		     if ( i != -1 )  // has pass
			  {
			  user = userPass.substring(0, i);
			  pass = userPass.substring(i+1);
			  }
		     else
			  user = userPass;
		
		     sp = ep + 1;
		     }
		
		if ( protocol.startsWith("http") )         // http or https or http_ssl
		     urlString = protocol + "://" + uri.substring(sp);
		else if ( protocol.startsWith("ftp") )     // ftp
		     urlString = protocol + "://" + uri.substring(sp);
		else if ( protocol.startsWith("mailto") ) {  // email
		     // For mailto, the part before @ is read as the user, so mailto:as2@partner gives user
		     // as2, host partner and URL as2@partner, reported with protocol smtp.
		     urlString = user + "@" + uri.substring(sp);
		}else if ( protocol.startsWith("file") ) {
		     urlString = uri;
		}
		
		try {
		     if ( protocol.equalsIgnoreCase("mailto") )
		        {
			ValuesEmulator.put(pipeline, "protocol", "smtp");
			ValuesEmulator.put(pipeline, "user", user);
			ValuesEmulator.put(pipeline, "host", uri.substring(sp));
			ValuesEmulator.put(pipeline, "URL", urlString);
		        }
		     else
		     if ( protocol.equalsIgnoreCase("file") )
		        {
			// A file URI is returned as given, with host null and no port or path.
			ValuesEmulator.put(pipeline, "protocol", "file");
			ValuesEmulator.put(pipeline, "user", user);
			ValuesEmulator.put(pipeline, "host",null);
			ValuesEmulator.put(pipeline, "URL", urlString);
		        }
		     else
		       {
		     	ValuesEmulator.put(pipeline, "protocol", protocol.toLowerCase());
		
		     	URL url = new URL(urlString);
		     	ValuesEmulator.put(pipeline, "user", user);
		     	ValuesEmulator.put(pipeline, "pass", pass);
		     	ValuesEmulator.put(pipeline, "host", url.getHost());
		     	int port = url.getPort();
		     	// Without an explicit port, http gets 80 and https gets 443; every other scheme
		     	// reaching this branch, ftp included, gets 21.
		     	if ( port == -1 )
			     {
			     if ( protocol.equals("http") ) port = 80;
			     else if ( protocol.equals("https") ) port = 443;
			     else port = 21;
			     }
		     	ValuesEmulator.put(pipeline, "port", Integer.toString(port));
		     	ValuesEmulator.put(pipeline, "path", url.getFile());
		     	ValuesEmulator.put(pipeline, "URL", urlString);
		       }

		} catch (MalformedURLException e) {
		     throw new ServiceException (e.getMessage());
		}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Opens fileName and returns it according to loadAs, compared exactly. stream returns the open
	 * FileInputStream, BufferedInputStream wraps it, and any other value, bytes by default, reads
	 * the whole file into a byte array and closes it. With either stream form the caller owns the
	 * open file and must close it.
	 */
	public static final void readFromFile (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(readFromFile)>> ---
		// [i] field:0:required fileName
		// [i] field:0:optional loadAs
		// [o] object:0:optional bytes
		// [o] object:0:optional stream
		String fn = ValuesEmulator.getString(pipeline, "fileName");
		String la = ValuesEmulator.getString(pipeline, "loadAs");
		if ( la == null || la.trim().length() == 0 ) la = "bytes";

		if ( fn == null || fn.trim().length() == 0 )  
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "fileName"));
		
		FileInputStream fis = null;
		try {
		     fis = new FileInputStream(fn);

		} catch (IOException e) {
		     throw new ServiceException (e.getMessage());
		}
		
		if ( la.equals("stream") ) {
			ValuesEmulator.put(pipeline, "stream", fis);
			} else
			if ( la.equals("BufferedInputStream") ) {
				BufferedInputStream bis = new BufferedInputStream(fis);
				ValuesEmulator.put(pipeline, "stream", bis);
			} else { // as bytes byte[]
		 		
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
		     		try {
		        		int c;
		        		// Reads one byte per call on the unbuffered FileInputStream, so the number
		        		// of read calls equals the file length.
		        		while ( (c=fis.read()) >= 0 )
		             				bao.write(c);

		     		} catch (IOException ioe) {
		         			throw new ServiceException (ioe.getMessage());
		     		} finally {
		         			try { fis.close(); } catch (IOException ioe) {}
		     		}
		
				ValuesEmulator.put(pipeline, "bytes", bao.toByteArray());
			}
		// --- <<IS-END>> ---

                
	}



	public static final void setConversationID (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setConversationID)>> ---
		// [i] object:0:required bizdoc
		Object o = ValuesEmulator.get(pipeline, "bizdoc");

		// Accepts only a BizDocEnvelope, which it passes to BizDocStore.updateConversationID. Null
		// or any other type is rejected, and store failures are rethrown with just their message.
		if ( o == null || !(o instanceof BizDocEnvelope) )
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "bizdoc"));

		try {
		     BizDocStore.updateConversationID((BizDocEnvelope)o);
		} catch (Exception e) {
		     throw new ServiceException (e.getMessage());
		}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Supplies the UI entry that init registers and shutDown removes by naming this service as the
	 * callback. The text is the 000001.000010 message with everything from a tab followed by [ cut
	 * off; when that marker is absent or at position 0, the full message is kept.
	 */
	public static final void setParm (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setParm)>> ---
		// [o] field:0:required name
		// [o] field:0:required url
		// [o] field:0:required target
		// [o] field:0:optional text
		ValuesEmulator.put(pipeline, "name", "EDIINT");
		ValuesEmulator.put(pipeline, "url", "../WmEDIINT/");
		ValuesEmulator.put(pipeline, "target", "EDIINT");

		String text = EDIINTBundleUtil.format(res, "EDIINT.000001.000010", "");
		int x = text.indexOf("\t[");
		if ( x > 0 ) text = text.substring(0, x);
		ValuesEmulator.put(pipeline, "text", text);
		// --- <<IS-END>> ---

                
	}



	/**
	 * Undoes init's UI entry and content-handler registrations for the fixed list. A failing
	 * removeSolution call is ignored, so the handlers are still removed. Types registered with
	 * addContentType stay registered.
	 */
	public static final void shutDown (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(shutDown)>> ---
		IData in = IDataFactory.create();
		ValuesEmulator.put(in,"callback","wm.EDIINT.util:setParm");
		try {
		Service.doInvoke("wm.server.ui","removeSolution", in);
		} catch (Exception t) {}


		
		for ( int i=0; i<REGISTER_CONTENTTYPE.length; i++ )
		      ServerAPI.removeContentHandler(REGISTER_CONTENTTYPE[i]);
		// --- <<IS-END>> ---

                
	}



	/**
	 * Runs interface:service either synchronously, returning its output, or on a separate server
	 * thread when spawn is exactly true, in which case no output is set. An optional millis delay
	 * is slept first on the calling thread, even for the threaded form. A non-numeric millis fails
	 * before the other inputs are validated.
	 */
	public static final void spawn (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(spawn)>> ---
		// [i] field:0:required interface
		// [i] field:0:required service
		// [i] object:0:optional inputs
		// [i] field:0:required spawn
		// [i] field:0:optional millis
		// [o] object:0:optional output
		String ifc = ValuesEmulator.getString(pipeline, "interface");
		String svc = ValuesEmulator.getString(pipeline, "service");
		IData inputs = (IData)ValuesEmulator.get(pipeline, "inputs");
		String doThread = ValuesEmulator.getString(pipeline, "spawn");
		
		try {
		   String s = ValuesEmulator.getString(pipeline, "millis");
		   if ( s != null && s.trim().length() > 0 )
		      {
		      long millis = Long.parseLong(s.trim());
		      Thread.sleep(millis);
		      }
		   }
		catch (Exception e)
		   {throw new ServiceException (e.getMessage());}
		
		if ( ifc == null || ifc.trim().length() == 0 )
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "interface"));

		// When service is blank, interface must hold a qualified name, which is split at its first
		// colon: wm.EDIINT.util:toStream gives interface wm.EDIINT.util and service toStream. A
		// colon at position 0, or none at all, is rejected as a missing service.
		if ( svc == null || svc.trim().length() == 0 )
		     {
		     int x = ifc.indexOf(':');
		     if ( x <= 0 ) throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "service"));
		     svc = ifc.substring(x+1);
		     ifc = ifc.substring(0, x);
		     }

		if ( doThread.equals("true") )
		     {
		     // The thread is given the object returned by MapUtil.cloneIDataObject instead of the
		     // caller's inputs, and nothing from its run comes back to the pipeline.
		     IData i = MapUtil.cloneIDataObject(inputs);
		     Service.doThreadInvoke(ifc, svc, i);
		     }
		else
		     {
		     try {
			   IData out = Service.doInvoke(ifc, svc, inputs);
			   ValuesEmulator.put(pipeline, "output", out);
		    	 }
		     catch (Exception e)
		    	 {throw new ServiceException (e.getMessage());}
		     }
		// --- <<IS-END>> ---

                
	}



	/**
	 * Prepends inObj to stream. A byte[] or a String, the latter encoded with the platform default
	 * charset, becomes a ByteArrayInputStream, and an InputStream is used as is. The two are
	 * chained with SequenceInputStream, so reading outStream yields inObj's bytes first. A null
	 * inObj passes stream through, a null stream returns just inObj's stream, and any other inObj
	 * type is rejected.
	 */
	public static final void streamConcat (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(streamConcat)>> ---
		// [i] object:0:optional inObj
		// [i] object:0:required stream
		// [o] object:0:required outStream
		Object o = ValuesEmulator.get(pipeline, "inObj");
		InputStream is = (InputStream)ValuesEmulator.get(pipeline, "stream");

		if ( o == null )
		     {
		     ValuesEmulator.put(pipeline, "outStream", is);
		     return;
		     }

	        byte[] ba = null;
		InputStream bis = null;

		if ( o instanceof byte[] )
		     {
		     ba = (byte[])o;
		     bis = new ByteArrayInputStream(ba);
		     }
		else if ( o instanceof String )
		     {
		     ba = ((String)o).getBytes();
		     bis = new ByteArrayInputStream(ba);
		     }
		else if ( o instanceof InputStream )
		     {
		     bis = (InputStream)o;
		     }
		else throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000005", new String[] {"inObj", "Expects byte[], String or InputStream"}));

		if ( is != null )
		     ValuesEmulator.put(pipeline, "outStream", new SequenceInputStream(bis, is));
		else ValuesEmulator.put(pipeline, "outStream", bis);
		// --- <<IS-END>> ---

                
	}



	/**
	 * Wraps stream in a decoder chosen by encoding name, ignoring case. base64, quoted-printable,
	 * and uuencode or x-uuencode get the matching JavaMail decoder stream; binary, 7bit and 8bit
	 * pass the stream through, and binary is also the default when encoding is empty. Decoding
	 * happens only as streamOut is read, so malformed content surfaces then rather than here. An
	 * unknown encoding is rejected.
	 */
	public static final void streamDecode (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(streamDecode)>> ---
		// [i] object:0:required stream
		// [i] field:0:required encoding
		// [o] object:0:required streamOut
		Object o = ValuesEmulator.get(pipeline, "stream");
		String encoding = ValuesEmulator.getString(pipeline, "encoding");
		if ( encoding == null || encoding.length() == 0 )
		     encoding = "binary";

		if ( o == null || !(o instanceof InputStream ) )
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "stream"));


		InputStream is = (InputStream)o;
		if ( encoding.equalsIgnoreCase("base64") )
		     {
			BASE64DecoderStream base64DecodedStream = new BASE64DecoderStream(is);

		    	ValuesEmulator.put(pipeline, "streamOut", base64DecodedStream);
		     }
		else if ( encoding.equalsIgnoreCase("quoted-printable") )
		     {
		
		    	 QPDecoderStream qPDecodedStream = new QPDecoderStream(is);

					 ValuesEmulator.put(pipeline, "streamOut", qPDecodedStream);
		     }
		else if ( encoding.equalsIgnoreCase("uuencode") || encoding.equalsIgnoreCase("x-uuencode") )
		     {
					UUDecoderStream uUDecodedStream = new UUDecoderStream(is);
					ValuesEmulator.put(pipeline, "streamOut", uUDecodedStream);
		     }
		else if ( encoding.equalsIgnoreCase("binary") || 
			  encoding.equalsIgnoreCase("7bit") || 
			  encoding.equalsIgnoreCase("8bit") )
		     {
		     ValuesEmulator.put(pipeline, "streamOut", is);
		     }
		else
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000007", encoding));
		// --- <<IS-END>> ---

                
	}



	/**
	 * Reads the stream to its end in 1024-byte chunks and closes it, holding the whole content in
	 * memory. streamToBytesOrReservation is the variant that moves large input into a reservation.
	 */
	public static final void streamToBytes (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(streamToBytes)>> ---
		// [i] object:0:required stream
		// [o] object:0:required bytes
		Object o = ValuesEmulator.get(pipeline, "stream");

		if ( o == null || !(o instanceof InputStream) )
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "stream"));

		InputStream is = (InputStream)o;
		ByteArrayOutputStream ob = new ByteArrayOutputStream();
		try {
		     byte[] bytes = new byte[1024];
		     int byteRead;
		
		     while ( (byteRead=is.read(bytes)) >= 0 )
		             ob.write(bytes, 0, byteRead);
		
		     is.close();

		} catch (IOException e) {
		     throw new ServiceException (e.getMessage());
		}

		ValuesEmulator.put(pipeline, "bytes", ob.toByteArray());
		// --- <<IS-END>> ---

                
	}



	/**
	 * Copies stream into filename under dir, creating dir when missing, and reports the outcome
	 * through SavedSuccess instead of throwing: validation problems become an Errors message.
	 * SavedSuccess is set to false up front, so every early exit leaves it false. It turns true
	 * only when the written file exists with a length above zero, so an empty stream reports false
	 * without any Errors text.
	 */
	public static final void saveStreamToFile (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(saveStreamToFile)>> ---
		// [i] field:0:required dir
		// [i] field:0:required filename
		// [i] object:0:required stream
		// [o] field:0:optional Errors
		// [o] field:0:optional fileDirectory
		// [o] field:0:required SavedSuccess
	    ValuesEmulator.put(pipeline, "SavedSuccess" , "false");
	    try {
	    	Object o1 = ValuesEmulator.get(pipeline, "stream");
	
			if ( o1 == null || !(o1 instanceof InputStream) )
			     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "stream"));
	
			InputStream is = (InputStream)o1;
	
	
			String dir =  ValuesEmulator.getString(pipeline, "dir");
	
			File dirLocation = new File(dir);
	
			if (!dirLocation.exists() ) {
			    dirLocation.mkdirs();
			}
	
			String filename =  ValuesEmulator.getString(pipeline, "filename");
			// The target must resolve inside dir after canonicalisation. A filename such as
			// ../other/x, or an empty filename that names dir itself, is rejected before anything
			// is written.
			File file =  new File(dir+File.separator+filename);
			try {
			    if (!isInsideDir(new File(dir+File.separator), file))
			        throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000005", new String[] {"filename", "Expects a file name inside dir"}));
			} catch (IOException ioe) {
			    throw new ServiceException (ioe.getMessage());
			}
	
			process.copyToFile(file, is, true);
	
			// fileDirectory is the absolute parent of the written file, which differs from dir as
			// given when dir is relative.
			if( file.exists() && file.length() > 0) {
			    ValuesEmulator.put(pipeline, "fileDirectory", file.getAbsoluteFile().getParent());
			    ValuesEmulator.put(pipeline, "SavedSuccess" , "true");
			}
	     }catch (ServiceException se) {
	    	 ValuesEmulator.put(pipeline, "Errors", se.getMessage());
	    	 ValuesEmulator.put(pipeline, "SavedSuccess" , "false");
	     }
	    
	
		// --- <<IS-END>> ---

                
	}



	/**
	 * Returns the stream's content as bytes when it fits within the large-document threshold and
	 * as a reservation otherwise, so exactly one of the two outputs is set. Stale bytes and
	 * reservation entries are removed first, so a caller reading either key never sees a value
	 * left from an earlier call.
	 */
	public static final void streamToBytesOrReservation (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(streamToBytesOrReservation)>> ---
		// [i] object:0:required stream
		// [o] object:0:optional bytes
		// [o] object:0:optional reservation
		Object cleanBytesObj = ValuesEmulator.get(pipeline, "bytes");
		if ( cleanBytesObj != null ) {
		    ValuesEmulator.remove(pipeline, "bytes");
		}
		Object cleanReservationObj = ValuesEmulator.get(pipeline, "reservation");
		if ( cleanReservationObj != null ) {
		    ValuesEmulator.remove(pipeline, "reservation");
		}
		
		Object o = ValuesEmulator.get(pipeline, "stream");
		if ( o == null || !(o instanceof InputStream) )
		     throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000003", "stream"));
		
		long bigDocThreshold = com.wm.app.tn.util.Config.getLargeDocThreshold();
		byte[] bytes = new byte[1024];
		InputStream is = (InputStream)o;
		long totalBytes = 0;
		int byteRead = -1;
		
		ByteArrayOutputStream bos  = new ByteArrayOutputStream();
		try {
		    byteRead = is.read(bytes);
		    } catch (IOException ioe) { throw new ServiceException(ioe.toString()); }
		// Buffers 1024-byte chunks in memory and stops as soon as the total exceeds a positive
		// threshold; a threshold of zero or below disables the limit, and everything is read into
		// bytes. With a threshold of 1,000,000, the 977th chunk brings the total to 1,000,448 and
		// ends this loop.
		while ( byteRead >= 0 ) {
		    	
		    	totalBytes += byteRead;
		    	bos.write(bytes, 0, byteRead);
		    	if ( totalBytes > bigDocThreshold && bigDocThreshold > 0 )  break;
		    	try {
		    	   	byteRead = -1;
		    		byteRead = is.read(bytes);
		    	} catch (IOException ioe) { throw new ServiceException(ioe.toString()); }
		}
		
		// The reservation is created for the bytes already buffered, and the buffer is copied into
		// it. Reading then continues straight into the reservation, which resizeReservation grows
		// before each write so that its size covers what is written. Only this path closes the
		// input stream. On failure, both streams are closed where possible and the error is
		// rethrown with its text.
		if( bigDocThreshold > 0 && totalBytes > bigDocThreshold ) {
			OutputStream os = null;
			try {
				totalBytes = bos.size();	
				ReservationAgent ra = ReservationAgent.current();
				Reservation r = ra.createReservation(totalBytes);
				os = r.getOutputStream();
				os.write(bos.toByteArray(), 0, bos.size());
				
				byteRead = -1;
				try {
				    byteRead = is.read(bytes);
				    } catch (IOException ioe) { throw ioe; }
				while ( byteRead >= 0 ) {
				    	totalBytes += byteRead;
				    	ra.resizeReservation(r, totalBytes);
						os.write(bytes, 0, byteRead);
				    	
				    	byteRead = -1;
				    	try {
				    		byteRead = is.read(bytes);
				    	} catch (IOException ioe) { throw ioe; }
				}
				is.close();
				os.flush();
				os.close();
				
				ValuesEmulator.put(pipeline, "reservation", r);
				return;
			} catch (Exception e) {
				e.printStackTrace();
				try {
					if (os != null) os.close();
					is.close();
				} catch (IOException ioe) {}
				throw new ServiceException(e.toString());
			}
		}
		
		// Documents within the threshold, and all documents when the threshold is not positive,
		// end here as a byte array; the input stream is left open.
		ValuesEmulator.put(pipeline, "bytes", bos.toByteArray());
		// --- <<IS-END>> ---

                
	}



	/**
	 * Wraps input as a ByteArrayInputStream. A String is encoded with encoding when given and with
	 * the platform default charset otherwise; a byte[] is used directly. An unknown encoding name,
	 * and any other input type including null, are rejected.
	 */
	public static final void toStream (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(toStream)>> ---
		// [i] object:0:required input
		// [i] field:0:optional encoding
		// [o] object:0:required stream
		Object o = ValuesEmulator.get(pipeline, "input");

		byte[] ba = null;

		if ( o instanceof String )
		     {
		     String enc = ValuesEmulator.getString(pipeline, "encoding");

		     if ( enc != null && enc.length() > 0 )
			  try {
			      ba = ((String)o).getBytes(enc);
			      }
			  catch ( UnsupportedEncodingException e )
			      {
			      throw new ServiceException (e.getMessage());
			      }
		     else
			  ba = ((String)o).getBytes();
		     }
		else if ( o instanceof byte[] )
			ba = (byte[])o;

		else
		throw new ServiceException (EDIINTBundleUtil.format(res, "EDIINT.000001.000005", new String[] {"input", "Expects byte[] or String"}));

		ByteArrayInputStream bi = new ByteArrayInputStream(ba);
		ValuesEmulator.put(pipeline, "stream", bi);
		// --- <<IS-END>> ---

                
	}



	/**
	 * Maintains a status of the form prefix:detail by replacing everything after the first colon.
	 * Sent:Pending with Done gives Sent:Done, Sent gains a colon and becomes Sent:Done, and a null
	 * newStatus returns the status unchanged. A null userStatus is treated as empty, which gives
	 * :Done.
	 */
	public static final void updateStatusString (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(updateStatusString)>> ---
		// [i] field:0:required userStatus
		// [i] field:0:optional newStatus
		// [o] field:0:required newUserStatus
		String status = ValuesEmulator.getString(pipeline, "userStatus");
		String newStatus = ValuesEmulator.getString(pipeline, "newStatus");

		if ( status == null ) status = "";
		int ind = status.indexOf(":");
		
		if ( newStatus == null )
		     ValuesEmulator.put(pipeline,"newUserStatus",status);
		else if ( ind < 0 )
		     ValuesEmulator.put(pipeline,"newUserStatus",status+":"+newStatus);
		else
		     ValuesEmulator.put(pipeline,"newUserStatus",status.substring(0, ind+1)+newStatus);
		// --- <<IS-END>> ---

                
	}



	/**
	 * Checks that intValue is a decimal int and returns nothing. A bad or missing value propagates
	 * as the unchecked NumberFormatException rather than a ServiceException; Integer.parseInt also
	 * rejects values outside the int range.
	 */
	public static final void parseInt (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(parseInt)>> ---
		// [i] field:0:required intValue
		
		String value = ValuesEmulator.getString(pipeline, "intValue");
		
		try {
			Integer.parseInt(value);
		}catch(NumberFormatException e) {
			throw e;
		}
		// --- <<IS-END>> ---

                
	}



	/**
	 * Removes every angle bracket, so <abc@partner> becomes abc@partner; a null messageID leaves
	 * cleanedMessageID unset. replaceAll takes a regular expression, but < and > have no special
	 * meaning in one.
	 */
	public static final void cleanMessageID (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(cleanMessageID)>> ---
		// [i] field:0:required messageID
		// [o] field:0:required cleanedMessageID
		String messageID = ValuesEmulator.getString(pipeline, "messageID");
		
		if ( messageID == null ) return;
		ValuesEmulator.put(pipeline,"cleanedMessageID",messageID.replaceAll(">","").replaceAll("<",""));
		// --- <<IS-END>> ---

                
	}



	/**
	 * Sets the routing rule's index to the parsed number plus one, so index 0 stores 1. When index
	 * does not parse, indexChar is tried through its string form, so a Character '3' and a String
	 * 3 both work; a parsed -1 counts as no value. If neither parses, the rule is returned
	 * unchanged. A non-RoutingRule input returns without output.
	 */
	public static final void setIndexForRoutingRule (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(setIndexForRoutingRule)>> ---
		// [i] field:0:required index
		// [i] field:0:optional indexChar
		// [i] object:0:required rule
		// [o] object:0:required rule
		String index = ValuesEmulator.getString(pipeline, "index");
		int intIndex = -1;		
		try {
			intIndex = Integer.valueOf(index);
		}catch( Exception e ) {}
		
		if(intIndex == -1) {
			Object indexChar = ValuesEmulator.get(pipeline, "indexChar");
			try{
			   intIndex = Integer.valueOf(indexChar+"");
			}catch(Exception e){}
		}
		
		Object o = ValuesEmulator.get(pipeline, "rule");
		if ( !( o instanceof RoutingRule ) ) return;
		RoutingRule rule = (RoutingRule)o;
		
		if(intIndex != -1) 
		      rule.setIndex(intIndex+1);
		
		ValuesEmulator.put(pipeline, "rule", rule);
		
		// --- <<IS-END>> ---

                
	}



	/**
	 * Merges the two header documents with IDataUtil.merge and writes nothing to the pipeline, so
	 * the result is visible only through the header objects themselves.
	 */
	public static final void mergeHeaders (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(mergeHeaders)>> ---
		// [i] object:0:required header1
		// [i] object:0:required header2
		
		IData header1 = (IData) ValuesEmulator.get(pipeline, "header1");
		IData header2 = (IData) ValuesEmulator.get(pipeline, "header2");
		IDataUtil.merge(header2, header1);
		
		// --- <<IS-END>> ---

                
	}



	public static final void addConfigParameter (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(addConfigParameter)>> ---
		// [i] field:0:required parameterName
		
		String parameterName = (String)ValuesEmulator.get(pipeline, "parameterName");
		
		// Passes parameterName on to EDIINTConfigManager.addAllowedConfigParameter as given, with
		// no null or blank check here.
		EDIINTConfigManager.addAllowedConfigParameter(parameterName);
		// --- <<IS-END>> ---

                
	}



	/**
	 * Collects one stream per bizdoc content part whose name starts with Attachment, matched
	 * case-sensitively, and returns records of part name and stream in content-part order. Parts
	 * stored in tspace go through the getReservationStream service, which also receives internalId
	 * and partName for its database fallback; all other parts go through toStream with the part's
	 * bytes. Both services run through Service.doInvoke on one reused pipeline, so each part's
	 * values overwrite the previous part's.
	 */
	public static final void getAttachmentStream (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(getAttachmentStream)>> ---
		// [i] object:0:required bizdoc
		// [o] record:1:optional attachmentsPart
		// [o] - field:0:optional attachmentPartName
		// [o] - object:0:optional attachmentPartStream
		
		BizDocEnvelope bizDoc = (BizDocEnvelope) ValuesEmulator.get(pipeline, "bizdoc");
		
		BizDocContentPart[] bizDocContentParts = bizDoc.getContentParts();
		
		List<InputStream> attachmentStreamArray = new ArrayList<InputStream>();
		
		List<String> attachmentPartNames = new ArrayList<String>();
		IData servicePipeline = IDataFactory.create();
		if( bizDocContentParts != null	 ){
			for ( BizDocContentPart bizDocContentPart:bizDocContentParts ) {
				String partName = bizDocContentPart.getPartName();
				if(partName.startsWith("Attachment"))  {
	                attachmentPartNames.add(partName);
	                SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000029",partName));
	                if( bizDocContentPart.getStorageType() != null && bizDocContentPart.getStorageType().equals("tspace") ) {
						SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000030", new String[] {partName, "tspace"}));
						ValuesEmulator.put(servicePipeline, "reservation", bizDocContentPart.getStorageRef());
						ValuesEmulator.put(servicePipeline,"internalId",bizDoc.getInternalId());
						ValuesEmulator.put(servicePipeline,"partName",partName);
		    	  		try {
		    	  			Service.doInvoke(NSName.create("wm.EDIINT.util:getReservationStream"),servicePipeline);
		    	  			attachmentStreamArray.add((InputStream) ValuesEmulator.get(servicePipeline, "stream"));
		    	  		}catch (Exception e) {
		    	  			throw new ServiceException (e.getMessage());
		    	  		}
					}else{
						ValuesEmulator.put(servicePipeline, "input", bizDocContentPart.getBytes());
						try{
							Service.doInvoke(NSName.create("wm.EDIINT.util:toStream"),servicePipeline);
							attachmentStreamArray.add((InputStream)ValuesEmulator.get(servicePipeline,"stream"));
						}catch (Exception e) {
							throw new ServiceException (e.getMessage());
						}
					}
	           }
	            
	        }
			// Names and streams are appended in the same iteration, so index i of both lists
			// belongs to the same part. A bizdoc with no content parts yields null, while content
			// parts without any attachment yield an empty array.
			IData[] results = new IData[attachmentPartNames.size()];
			for(int i=0;i<attachmentPartNames.size();i++){
				results[i] = IDataFactory.create();
				ValuesEmulator.put(results[i], "attachmentPartName", attachmentPartNames.get(i));
				ValuesEmulator.put(results[i], "attachmentPartStream", attachmentStreamArray.get(i));
				
			}
			ValuesEmulator.put(pipeline, "attachmentsPart",results);
		}else{
			SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000031"));
			ValuesEmulator.put(pipeline, "attachmentsPart", null);
		}
		
		
		
		// --- <<IS-END>> ---

                
	}
}
