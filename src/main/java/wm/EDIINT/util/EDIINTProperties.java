/*
 * Keeps the EDIINT configuration as static strings, each field tagged with a ConfigProperties
 * annotation that gives its key, default value and display name. Reflection turns those
 * annotations into a key-to-default map and finds the key of the version field. Static getters and
 * setters hold the live values, which begin as null for every private field. The version has a
 * getter here but no setter, so the public field itself is the only way to change it.
 */
package wm.EDIINT.util;

import java.lang.reflect.Field;
import java.util.HashMap;

public class EDIINTProperties {

   	/**
   	 * Public and already initialized to its annotation default. This class has no setter for it,
   	 * so assigning the field directly is the only way to change what getEDIINTversion returns.
   	 */
   	@ConfigProperties(key = "wm.EDIINT.version", defaultValue = "8.2.1", displayName = "EDIINTVersion")
   	public static String EDIINTversion = "8.2.1";
   	
   	/**
   	 * Each private field from here on is null until its setter runs. The annotation defaults are
   	 * never copied into the fields and appear only in the defaults map.
   	 */
   	@ConfigProperties(key = "wm.EDIINT.SMTPHost", defaultValue = "smtp.company.com", displayName = "mailhost")
   	private static String EDIINTSMTPHost;
   	
   	@ConfigProperties(key = "wm.EDIINT.AS2RestartEnabled", defaultValue = "false", displayName = "AS2RestartEnabled")
	private static String EDIINTAS2RestartEnabled;
	
   	@ConfigProperties(key = "wm.EDIINT.AS2RestartTempFilePath", defaultValue = "packages\\WmEDIINT\\pub\\as2restart_transactions", displayName = "AS2RestartTempFilePath")
	private static String EDIINTAS2RestartTempFilePath;
	
   	@ConfigProperties(key = "wm.EDIINT.EDIINTIDMatch", defaultValue = "true", displayName = "EDIINTIDMatch")
	private static String EDIINTEDIINTIDMatch;
	
   	@ConfigProperties(key = "wm.EDIINT.waitInSeconds", defaultValue = "30", displayName = "waitInSeconds")
	private static String EDIINTwaitInSeconds;
	
   	@ConfigProperties(key = "wm.EDIINT.AS2RestartRetryCount", defaultValue = "5", displayName = "AS2RestartRetryCount")
	private static String EDIINTAS2RestartRetryCount;
	
   	@ConfigProperties(key = "wm.EDIINT.processPayloadIfMDNNotSent", defaultValue = "false", displayName = "processPayloadIfMDNNotSent")
	private static String EDIINTprocessPayloadIfMDNNotSent;
	
   	@ConfigProperties(key = "wm.EDIINT.persistSentAttachments", defaultValue = "True", displayName = "persistSentAttachments")
	private static String EDIINTpersistSentAttachments;
	
   	@ConfigProperties(key = "wm.EDIINT.AS2RestartRetryIntervalInSeconds", defaultValue = "2", displayName = "AS2RestartRetryIntervalInSeconds")
	private static String EDIINTAS2RestartRetryIntervalInSeconds;
	
   	@ConfigProperties(key = "wm.EDIINT.payloadDir", defaultValue = "", displayName = "payloadDir")
	private static String EDIINTpayloadDir;
	
   	@ConfigProperties(key = "wm.EDIINT.submitPayload", defaultValue = "true", displayName = "submitPayload")
	private static String EDIINTsubmitPayload;
	
   	@ConfigProperties(key = "wm.EDIINT.userProcessPayloadService", defaultValue = "", displayName = "userProcessPayloadService")
	private static String EDIINTuserProcessPayloadService;
	
   	/**
   	 * No getter or setter for this field appears in the class, but its key and default still
   	 * appear in the map from getEDIINTDefaultPropertiesList, because that method walks every
   	 * declared field. With this field the map has sixteen entries.
   	 */
   	@ConfigProperties(key = "wm.EDIINT.alwaysUseUserProcessPayloadService", defaultValue = "false", displayName = "alwaysUseUserProcessPayloadService")
	private static String EDIINTalwaysUseUserProcessPayloadService;
	
   	@ConfigProperties(key = "wm.EDIINT.persistInTNAndFileSystem", defaultValue = "", displayName = "persistInTNAndFileSystem")
	private static String EDIINTpersistInTNAndFileSystem;
	
   	@ConfigProperties(key = "wm.EDIINT.enableInSitu", defaultValue = "false", displayName = "enableInSitu")
	private static String EDIINTenableInSitu;

	/**
	 * Maps the ConfigProperties key of every declared field to its default value.
	 */
	public static HashMap<String,String> getEDIINTDefaultPropertiesList(){
		
		// Reflection returns private fields too, in an unspecified order. Any field added to this
		// class needs a ConfigProperties annotation, because otherwise getAnnotation returns null
		// and the loop throws a NullPointerException.
		Field[]field = EDIINTProperties.class.getDeclaredFields();
		HashMap<String,String>ediintPropertiesMap= new HashMap<String, String>();
		
		for (Field currentField : field) {
			// The map holds the annotation defaults, not the current field values. After
			// setEDIINTAS2RestartRetryCount("9"), the entry for "wm.EDIINT.AS2RestartRetryCount"
			// is still "5". A duplicated key would keep only the value from the field visited
			// last.
			ediintPropertiesMap.put(currentField.getAnnotation(ConfigProperties.class).key(),
					currentField.getAnnotation(ConfigProperties.class).defaultValue());
		}
		return ediintPropertiesMap;
	}
	
	/**
	 * Returns the ConfigProperties key of the EDIINTversion field ("wm.EDIINT.version").
	 */
	public static String getEDIINTVersionKey() {
		Field field = null;
		try {
			// getField sees public fields only, which is why this lookup succeeds solely because
			// EDIINTversion is declared public.
			field = EDIINTProperties.class.getField("EDIINTversion");
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
		return field.getAnnotation(ConfigProperties.class).key();
	}
   	
	/**
	 * Returns the version property value.
	 */
	public static String getEDIINTversion() {
		return EDIINTversion;
	}

	public static String getEDIINTSMTPHost() {
		return EDIINTSMTPHost;
	}

	/**
	 * Setters write shared static state with no validation, so a null or malformed value is stored
	 * as given, and every later reader sees it.
	 */
	public static void setEDIINTSMTPHost(String eDIINTSMTPHost) {
		EDIINTSMTPHost = eDIINTSMTPHost;
	}

	public static String getEDIINTAS2RestartEnabled() {
		return EDIINTAS2RestartEnabled;
	}

	public static void setEDIINTAS2RestartEnabled(String eDIINTAS2RestartEnabled) {
		EDIINTAS2RestartEnabled = eDIINTAS2RestartEnabled;
	}

	public static String getEDIINTAS2RestartTempFilePath() {
		return EDIINTAS2RestartTempFilePath;
	}

	public static void setEDIINTAS2RestartTempFilePath(
			String eDIINTAS2RestartTempFilePath) {
		EDIINTAS2RestartTempFilePath = eDIINTAS2RestartTempFilePath;
	}

	public static String getEDIINTEDIINTIDMatch() {
		return EDIINTEDIINTIDMatch;
	}

	public static void setEDIINTEDIINTIDMatch(String eDIINTEDIINTIDMatch) {
		EDIINTEDIINTIDMatch = eDIINTEDIINTIDMatch;
	}

	public static String getEDIINTwaitInSeconds() {
		return EDIINTwaitInSeconds;
	}

	/**
	 * The wait time stays a string here, for example the default "30". Turning it into a number,
	 * and handling text that is not a number, is up to the caller.
	 */
	public static void setEDIINTwaitInSeconds(String eDIINTwaitInSeconds) {
		EDIINTwaitInSeconds = eDIINTwaitInSeconds;
	}

	public static String getEDIINTAS2RestartRetryCount() {
		return EDIINTAS2RestartRetryCount;
	}

	public static void setEDIINTAS2RestartRetryCount(
			String eDIINTAS2RestartRetryCount) {
		EDIINTAS2RestartRetryCount = eDIINTAS2RestartRetryCount;
	}

	public static String getEDIINTprocessPayloadIfMDNNotSent() {
		return EDIINTprocessPayloadIfMDNNotSent;
	}

	public static void setEDIINTprocessPayloadIfMDNNotSent(
			String eDIINTprocessPayloadIfMDNNotSent) {
		EDIINTprocessPayloadIfMDNNotSent = eDIINTprocessPayloadIfMDNNotSent;
	}

	public static String getEDIINTpersistSentAttachments() {
		return EDIINTpersistSentAttachments;
	}

	public static void setEDIINTpersistSentAttachments(
			String eDIINTpersistSentAttachments) {
		EDIINTpersistSentAttachments = eDIINTpersistSentAttachments;
	}

	public static String getEDIINTAS2RestartRetryIntervalInSeconds() {
		return EDIINTAS2RestartRetryIntervalInSeconds;
	}

	public static void setEDIINTAS2RestartRetryIntervalInSeconds(
			String eDIINTAS2RestartRetryIntervalInSeconds) {
		EDIINTAS2RestartRetryIntervalInSeconds = eDIINTAS2RestartRetryIntervalInSeconds;
	}

	public static String getEDIINTpayloadDir() {
		return EDIINTpayloadDir;
	}

	public static void setEDIINTpayloadDir(String eDIINTpayloadDir) {
		EDIINTpayloadDir = eDIINTpayloadDir;
	}

	public static String getEDIINTsubmitPayload() {
		return EDIINTsubmitPayload;
	}

	public static void setEDIINTsubmitPayload(String eDIINTsubmitPayload) {
		EDIINTsubmitPayload = eDIINTsubmitPayload;
	}

	public static String getEDIINTuserProcessPayloadService() {
		return EDIINTuserProcessPayloadService;
	}

	public static void setEDIINTuserProcessPayloadService(
			String eDIINTuserProcessPayloadService) {
		EDIINTuserProcessPayloadService = eDIINTuserProcessPayloadService;
	}

	public static String getEDIINTpersistInTNAndFileSystem() {
		return EDIINTpersistInTNAndFileSystem;
	}

	public static void setEDIINTpersistInTNAndFileSystem(
			String eDIINTpersistInTNAndFileSystem) {
		EDIINTpersistInTNAndFileSystem = eDIINTpersistInTNAndFileSystem;
	}

	public static String getEDIINTenableInSitu() {
		return EDIINTenableInSitu;
	}

	/**
	 * Like every flag in this class, enableInSitu is kept as text, so how values such as "false"
	 * or "True" are read is decided by the code that uses them.
	 */
	public static void setEDIINTenableInSitu(String eDIINTenableInSitu) {
		EDIINTenableInSitu = eDIINTenableInSitu;
	}
   	
   	
}
