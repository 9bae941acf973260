/*
 * Lets an administrator view or change the EDIINT settings, which are held as JVM system
 * properties and kept in the package's properties.cnf file. For the "change" action the code
 * checks that the file exists and is writable and that the caller may edit, then parses
 * newline-separated key=value text. It applies each fixed key, and each extra key from the
 * allowed-parameter list, to the system properties, and writes the non-null values through
 * utilImpl.writePropertiesToFile. Any other action only checks the view privilege. When these
 * checks pass, the current settings are rebuilt from the system properties, or from the file when
 * none are set, and put back into the pipeline with a "message".
 */
package wm.EDIINT.portal;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.tn.err.SystemLog2;
import com.wm.app.tn.portal.RoleBasedAccess;
import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import wm.EDIINT.resources.EDIINTRes;
import wm.EDIINT.util.EDIINTBundleUtil;
import wm.EDIINT.util.EDIINTConfigManager;

/**
 * This class provides the administration service for the EDIINT
 * properties.
 */
public class adminImpl {
	// fields
	static final adminImpl _instance = new adminImpl();
	/**
	 * Returns an instance of this class.
	 */
	static adminImpl _newInstance() {
		return new adminImpl();
	}
	/**
	 * Casts the specified object to an object of this class.
	 */
	static adminImpl _cast(Object o){
		// Throws ClassCastException when the object is not an adminImpl.
		return (adminImpl)o;
	}
	
	/**
	 * Passed as the log level to every SystemLog2.log call in this class.
	 */
	public final static int debugLevel = 6;
	/**
	 * Shared bundle that EDIINTBundleUtil.format uses to turn the EDIINT.000005.* message keys
	 * into text for both the log and the pipeline.
	 */
	private static EDIINTRes res = new EDIINTRes();

	/** This service is used to set and retrieve the EDIINT property values.
	 * 
	 * @param pipeline - holds "action" and "settings"; receives "message" and "settings".
	 */
	public static final void property(IData pipeline) throws ServiceException {

		// Only the exact string "change" selects the update path; any other value, including a
		// missing one, selects the view path.
		String action = ValuesEmulator.getString(pipeline, "action");
		boolean allow;
		// Stays null when the lookup below throws, because that exception is swallowed; both
		// branches later iterate this collection.
		Collection<String> allowedConfigParameters = null;
		// The file in the WmEDIINT package config directory; it is used for the existence and
		// write checks, in log messages and for the read-back fallback at the end.
		File propFile = new File(com.wm.app.b2b.server.Server.getResources().getPackageConfigDir("WmEDIINT"), "properties.cnf");
		try {
			allowedConfigParameters = EDIINTConfigManager.getAllowedConfigParameters();
		}
		catch (Exception e) {
		}

		// The constant is the receiver, so a null action simply fails the comparison.
		if ("change".equals(action)){
			// The checks run in order (existence, writability, privilege); each failure logs the
			// message, returns it prefixed with "Error " and leaves the "settings" output unset.
			if (!propFile.exists()) {
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000007", propFile.getPath()));
				String msg = EDIINTBundleUtil.format(res, "EDIINT.000005.000007", propFile.getPath());
				ValuesEmulator.put(pipeline, "message", "Error " + msg);
				return;
			}

			if (!propFile.canWrite()) { 
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000008", propFile.getPath()));
				String msg = EDIINTBundleUtil.format(res, "EDIINT.000005.000008", propFile.getPath());
				ValuesEmulator.put(pipeline, "message", "Error " + msg);
				return;
			}

			// Editing needs the fp_edit_tn_props functional privilege, while viewing needs only
			// fp_view_tn_props.
			allow = RoleBasedAccess.testFunctionalPrivilege("fp_edit_tn_props");

			if (!allow){
				// The message is filled with the current user's name and the file path, and the
				// same text is formatted again for the pipeline.
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000010", new String[] { com.wm.app.b2b.server.InvokeState.getCurrentUser().getName(), propFile.getPath() }));
				String msg = EDIINTBundleUtil.format(res, "EDIINT.000005.000010", new String[] { com.wm.app.b2b.server.InvokeState.getCurrentUser().getName(), propFile.getPath() });
				ValuesEmulator.put(pipeline, "message", "Error " + msg);
				return;
			}

			String settings = ValuesEmulator.getString(pipeline, "settings");

			// Splits only on newline, so blank lines produce no tokens and a trailing carriage
			// return is removed later by trim().
			StringTokenizer st = new StringTokenizer(settings, "\n");
			String SMTPHost = null;
			String EDIINTIDMatch = null;
			String submitPayload = null;
			String enableInSitu = null;
			String userProcessPayloadService = null;
			String alwaysUseUserProcessPayloadService = null;
			String waitInSeconds = null;
			String processPayloadIfMDNNotSent = null;
			String persistSentAttachments = null;
			String payloadDir = null;
			String AS2RestartTempFilePath = null;
			String AS2RestartRetryCount = null;
			String AS2RestartRetryIntervalInSeconds = null;
			String AS2RestartEnabled = null;
			String persistInTNAndFileSystem = null;
			Map<String, String> valueMap = new HashMap<String, String>();
			String token, value,key;
			while(st.hasMoreTokens()){
				token=st.nextToken();
				// Splits at the first '=', so values may contain '=': "wm.EDIINT.payloadDir = a=b"
				// gives key "wm.EDIINT.payloadDir" and value "a=b"; lines without '=' are skipped,
				// and a repeated key keeps its last value.
				int eqPos = token.indexOf("=");
				if(eqPos > -1){
					value = token.substring(eqPos + 1).trim();
					key = token.substring(0, eqPos).trim();
					if ("wm.EDIINT.SMTPHost".equals(key)){
						SMTPHost= value;
					}
					else if ("wm.EDIINT.EDIINTIDMatch".equals(key)){
						EDIINTIDMatch = value;
					}
					else if ("wm.EDIINT.submitPayload".equals(key)){
						submitPayload = value;
					}
					else if ("wm.EDIINT.enableInSitu".equals(key)){
						enableInSitu = value;
					}
					else if ("wm.EDIINT.userProcessPayloadService".equals(key)){
						userProcessPayloadService = value;
					}
					else if ("wm.EDIINT.alwaysUseUserProcessPayloadService".equals(key)){
						alwaysUseUserProcessPayloadService = value;
					}
					else if ("wm.EDIINT.waitInSeconds".equals(key)){
						waitInSeconds = value;
					}
					else if ("wm.EDIINT.processPayloadIfMDNNotSent".equals(key)){
						processPayloadIfMDNNotSent = value;
					}
					else if ("wm.EDIINT.persistSentAttachments".equals(key)){
						persistSentAttachments = value;
					}
					else if ("wm.EDIINT.payloadDir".equals(key)){
						payloadDir = value;
					}
					else if ("wm.EDIINT.AS2RestartTempFilePath".equals(key)) {
						AS2RestartTempFilePath = value;
					}
					else if ("wm.EDIINT.AS2RestartRetryCount".equals(key)) {
						AS2RestartRetryCount = value;
					}
					else if ("wm.EDIINT.AS2RestartRetryIntervalInSeconds".equals(key)) {
						AS2RestartRetryIntervalInSeconds = value;
					}
					else if ("wm.EDIINT.AS2RestartEnabled".equals(key)) {
						AS2RestartEnabled = value;
					}
					else if ("wm.EDIINT.persistInTNAndFileSystem".equals(key)) {
						persistInTNAndFileSystem = value;
					}
					else {
						// Keys outside the fixed list are kept only when they are allowed
						// configuration parameters; any other key is dropped without a message.
						if (allowedConfigParameters.contains(key)) {
							valueMap.put(key, value);
						}
					}
				}
			}

			// Each fixed key missing from the submitted text is removed from the system
			// properties, so a submission replaces the whole set instead of merging with it.
			if (SMTPHost!=null){
				System.setProperty("wm.EDIINT.SMTPHost", SMTPHost);
			}
			else {
				System.getProperties().remove("wm.EDIINT.SMTPHost");
			}
			if (EDIINTIDMatch!=null){
				System.setProperty("wm.EDIINT.EDIINTIDMatch", EDIINTIDMatch);
			}
			else {
				System.getProperties().remove("wm.EDIINT.EDIINTIDMatch");
			}
			if (submitPayload!=null){
				System.setProperty("wm.EDIINT.submitPayload", submitPayload);
			}
			else {
				System.getProperties().remove("wm.EDIINT.submitPayload");
			}
			if (enableInSitu!=null){
				System.setProperty("wm.EDIINT.enableInSitu", enableInSitu);
			}
			else {
				System.getProperties().remove("wm.EDIINT.enableInSitu");
			}
			if (userProcessPayloadService!=null){
				System.setProperty("wm.EDIINT.userProcessPayloadService", userProcessPayloadService);
			}
			else {
				System.getProperties().remove("wm.EDIINT.userProcessPayloadService");
			}
			if (alwaysUseUserProcessPayloadService!=null){
				System.setProperty("wm.EDIINT.alwaysUseUserProcessPayloadService", alwaysUseUserProcessPayloadService);
			}
			else {
				System.getProperties().remove("wm.EDIINT.alwaysUseUserProcessPayloadService");
			}
			if (waitInSeconds!=null){
				System.setProperty("wm.EDIINT.waitInSeconds", waitInSeconds);
			}
			else {
				System.getProperties().remove("wm.EDIINT.waitInSeconds");
			}
			if (processPayloadIfMDNNotSent!=null){
				System.setProperty("wm.EDIINT.processPayloadIfMDNNotSent", processPayloadIfMDNNotSent);
			}
			else {
				System.getProperties().remove("wm.EDIINT.processPayloadIfMDNNotSent");
			}
			if (persistSentAttachments!=null){
				System.setProperty("wm.EDIINT.persistSentAttachments", persistSentAttachments);
			}
			else {
				System.getProperties().remove("wm.EDIINT.persistSentAttachments");
			}
			if (payloadDir!=null){
				System.setProperty("wm.EDIINT.payloadDir", payloadDir);
			}
			else {
				System.getProperties().remove("wm.EDIINT.payloadDir");
			}

			// The AS2 restart setters store the values as system properties;
			// read back what was actually stored
			wm.EDIINT.utilImpl.setAs2RestartTempPath(AS2RestartTempFilePath);
			// The local now holds the stored value, and that value, not the raw input, is what
			// goes into the file below.
			AS2RestartTempFilePath = System.getProperty("wm.EDIINT.AS2RestartTempFilePath");

			wm.EDIINT.utilImpl.setRetryCount(AS2RestartRetryCount);
			AS2RestartRetryCount = System.getProperty("wm.EDIINT.AS2RestartRetryCount");

			wm.EDIINT.utilImpl.setRetryInterval(AS2RestartRetryIntervalInSeconds);
			AS2RestartRetryIntervalInSeconds = System.getProperty("wm.EDIINT.AS2RestartRetryIntervalInSeconds");

			if (AS2RestartEnabled != null){
				System.setProperty("wm.EDIINT.AS2RestartEnabled", AS2RestartEnabled);
			}
			else {
				System.getProperties().remove("wm.EDIINT.AS2RestartEnabled");
			}

			// An absent value becomes the system property "false", but the local stays null, so
			// this key is then left out of the file.
			if (persistInTNAndFileSystem != null){
				System.setProperty("wm.EDIINT.persistInTNAndFileSystem", persistInTNAndFileSystem);
			}
			else {
				System.setProperty("wm.EDIINT.persistInTNAndFileSystem", "false");
			}

			// Collects only the non-null values; this object is the full content handed to
			// writePropertiesToFile, so omitted keys are not written.
			Properties p = new Properties();

			if (SMTPHost!=null){
				p.put("wm.EDIINT.SMTPHost", SMTPHost);
			}
			if (EDIINTIDMatch!=null){
				p.put("wm.EDIINT.EDIINTIDMatch", EDIINTIDMatch);
			}
			if (submitPayload!=null){
				p.put("wm.EDIINT.submitPayload", submitPayload);
			}
			if (enableInSitu!=null){
				p.put("wm.EDIINT.enableInSitu", enableInSitu);
			}
			if (userProcessPayloadService!=null){
				p.put("wm.EDIINT.userProcessPayloadService", userProcessPayloadService);
			}
			if (alwaysUseUserProcessPayloadService!=null){
				p.put("wm.EDIINT.alwaysUseUserProcessPayloadService", alwaysUseUserProcessPayloadService);
			}
			if (waitInSeconds!=null){
				p.put("wm.EDIINT.waitInSeconds", waitInSeconds);
			}
			if (processPayloadIfMDNNotSent!=null){
				p.put("wm.EDIINT.processPayloadIfMDNNotSent", processPayloadIfMDNNotSent);
			}
			if (persistSentAttachments!=null){
				p.put("wm.EDIINT.persistSentAttachments", persistSentAttachments);
			}
			if (payloadDir!=null){
				p.put("wm.EDIINT.payloadDir", payloadDir);
			}
			if (AS2RestartTempFilePath!=null){
				p.put("wm.EDIINT.AS2RestartTempFilePath", AS2RestartTempFilePath);
			}
			if (AS2RestartRetryCount!=null){
				p.put("wm.EDIINT.AS2RestartRetryCount", AS2RestartRetryCount);
			}
			if (AS2RestartRetryIntervalInSeconds!=null){
				p.put("wm.EDIINT.AS2RestartRetryIntervalInSeconds", AS2RestartRetryIntervalInSeconds);
			}
			if (AS2RestartEnabled!=null){
				p.put("wm.EDIINT.AS2RestartEnabled", AS2RestartEnabled);
			}
			if (persistInTNAndFileSystem!=null){
				p.put("wm.EDIINT.persistInTNAndFileSystem", persistInTNAndFileSystem);
			}

			// Each allowed parameter that was not submitted is removed from the system properties;
			// submitted ones go to both the file content and the system properties.
			Iterator allowedConfigParametersIterator = allowedConfigParameters.iterator();
			while (allowedConfigParametersIterator.hasNext()) {
				String prop = (String)allowedConfigParametersIterator.next();
				value = valueMap.get(prop);
				if (value == null) {
					System.getProperties().remove(prop);
				}
				else {
					p.put(prop, value);
					System.setProperty(prop, value);
				}
			}

			// The success message is set only after the write call returns; the settings output is
			// then rebuilt below as on the view path.
			wm.EDIINT.utilImpl.writePropertiesToFile(p);
			String msg = EDIINTBundleUtil.format(res, "EDIINT.000005.000006", "");
			ValuesEmulator.put(pipeline, "message", msg);
		}
		else{

			// A view request that lacks the privilege returns before any settings are read.
			allow = RoleBasedAccess.testFunctionalPrivilege("fp_view_tn_props");

			if (!allow){
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000009", new String[] { com.wm.app.b2b.server.InvokeState.getCurrentUser().getName(), propFile.getPath() }));
				String msg = EDIINTBundleUtil.format(res, "EDIINT.000005.000009", new String[] { com.wm.app.b2b.server.InvokeState.getCurrentUser().getName(), propFile.getPath() });
				ValuesEmulator.put(pipeline, "message", "Error " + msg);
				return;
			}

			// A permitted view clears the message so that the caller sees no error text.
			ValuesEmulator.put(pipeline, "message", "");
		}

		// The output comes from the system properties, so after a change it shows what was
		// applied, including the "false" default for persistInTNAndFileSystem.
		String SMTPHost = System.getProperty("wm.EDIINT.SMTPHost");
		String EDIINTIDMatch = System.getProperty("wm.EDIINT.EDIINTIDMatch");
		String submitPayload = System.getProperty("wm.EDIINT.submitPayload");
		String enableInSitu = System.getProperty("wm.EDIINT.enableInSitu");
		String userProcessPayloadService = System.getProperty("wm.EDIINT.userProcessPayloadService");
		String alwaysUseUserProcessPayloadService = System.getProperty("wm.EDIINT.alwaysUseUserProcessPayloadService");
		String waitInSeconds = System.getProperty("wm.EDIINT.waitInSeconds");
		String processPayloadIfMDNNotSent = System.getProperty("wm.EDIINT.processPayloadIfMDNNotSent");
		String persistSentAttachments = System.getProperty("wm.EDIINT.persistSentAttachments");
		String payloadDir = System.getProperty("wm.EDIINT.payloadDir");
		String AS2RestartTempFilePath = System.getProperty("wm.EDIINT.AS2RestartTempFilePath");
		String AS2RestartRetryCount = System.getProperty("wm.EDIINT.AS2RestartRetryCount");
		String AS2RestartRetryIntervalInSeconds = System.getProperty("wm.EDIINT.AS2RestartRetryIntervalInSeconds");
		String AS2RestartEnabled = System.getProperty("wm.EDIINT.AS2RestartEnabled");
		String persistInTNAndFileSystem = System.getProperty("wm.EDIINT.persistInTNAndFileSystem");
		StringBuffer sb = new StringBuffer();

		// Allowed parameters come first in the collection's iteration order, then the fixed keys
		// in a set order; each line uses the same key=value form that the change path parses, so
		// the text can be resubmitted.
		Iterator allowedConfigParametersIterator = allowedConfigParameters.iterator();
		while (allowedConfigParametersIterator.hasNext()) {
			String prop = (String)allowedConfigParametersIterator.next();
			String value = System.getProperty(prop);
			if (value != null) {
				sb.append(prop + "=" + value + "\n");
			}
		}
		
		if (SMTPHost!=null){
			sb.append("wm.EDIINT.SMTPHost=" + SMTPHost +"\n");
		}
		if (EDIINTIDMatch!=null){
			sb.append("wm.EDIINT.EDIINTIDMatch=" + EDIINTIDMatch +"\n");
		}
		if (submitPayload!=null){
			sb.append("wm.EDIINT.submitPayload=" + submitPayload +"\n");
		}
		if (enableInSitu!=null){
			sb.append("wm.EDIINT.enableInSitu=" + enableInSitu +"\n");
		}
		if (userProcessPayloadService!=null){
			sb.append("wm.EDIINT.userProcessPayloadService=" + userProcessPayloadService +"\n");
		}
		if (alwaysUseUserProcessPayloadService!=null){
			sb.append("wm.EDIINT.alwaysUseUserProcessPayloadService=" + alwaysUseUserProcessPayloadService +"\n");
		}
		if (waitInSeconds!=null){
			sb.append("wm.EDIINT.waitInSeconds=" + waitInSeconds +"\n");
		}
		if (processPayloadIfMDNNotSent!=null){
			sb.append("wm.EDIINT.processPayloadIfMDNNotSent=" + processPayloadIfMDNNotSent +"\n");
		}
		if (persistSentAttachments!=null){
			sb.append("wm.EDIINT.persistSentAttachments=" + persistSentAttachments +"\n");
		}
		if (payloadDir!=null){
			sb.append("wm.EDIINT.payloadDir=" + payloadDir +"\n");
		}
		if (AS2RestartTempFilePath!=null) {
			sb.append("wm.EDIINT.AS2RestartTempFilePath=" + AS2RestartTempFilePath +"\n");
		}
		if (AS2RestartRetryCount!=null) {
			sb.append("wm.EDIINT.AS2RestartRetryCount=" + AS2RestartRetryCount +"\n");
		}
		if (AS2RestartRetryIntervalInSeconds!=null) {
			sb.append("wm.EDIINT.AS2RestartRetryIntervalInSeconds=" + AS2RestartRetryIntervalInSeconds +"\n");
		}
		if (AS2RestartEnabled!=null) {
			sb.append("wm.EDIINT.AS2RestartEnabled=" + AS2RestartEnabled +"\n");
		}
		if (persistInTNAndFileSystem!=null) {
			sb.append("wm.EDIINT.persistInTNAndFileSystem=" + persistInTNAndFileSystem + "\n");
		}

		// With no EDIINT system properties set, the buffer is empty (length 0), so the settings
		// are read straight from properties.cnf instead.
		if (sb.length() <= 4 || sb.toString().trim().equalsIgnoreCase("")){
			Properties currentProperties = new Properties();
			try {
				// If reading fails, the IOException is logged with key 000002, the Properties stay
				// empty and the returned settings text is empty.
				FileInputStream fis = new FileInputStream(propFile);
				currentProperties.load(fis);
				fis.close();
			} catch (IOException exception) {
				SystemLog2.log(debugLevel, EDIINTBundleUtil.format(res, "EDIINT.000005.000002", exception.getMessage()));
			}
			Enumeration propNames = currentProperties.propertyNames();
			while (propNames.hasMoreElements()) {
				String propertyName = (String)propNames.nextElement();
				// wm.EDIINT.version is kept out of the returned text, so it is never part of an
				// editable submission.
				if (propertyName != null && !propertyName.equals("wm.EDIINT.version")) {
					sb.append(propertyName + "=" + currentProperties.getProperty(propertyName) + "\n");
				}
			}
		}

		// Always overwrites the caller's "settings" input on the paths that reach this line.
		ValuesEmulator.put(pipeline, "settings", sb.toString());
	}
}
