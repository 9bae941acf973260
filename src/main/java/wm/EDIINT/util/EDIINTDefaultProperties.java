/*
 * Holds the EDIINT settings as class-wide static strings, each field tagged with a
 * ConfigProperties annotation that carries its property key, default value and display name.
 * getEDIINTDefaultPropertiesList uses reflection to read those annotations into a key-to-default
 * map. getEDIINTVersionKey uses reflection to find the key of the version field. The remaining
 * static getters and setters read and replace the stored strings. Nothing copies the annotation
 * defaults into the fields, so the defaults map and the live values are separate.
 */
package wm.EDIINT.util;

import java.lang.reflect.Field;
import java.util.HashMap;

public class EDIINTDefaultProperties {

   	/**
   	 * This is the only public field and the only one given an initial value, which matches its
   	 * annotation default. Until setEDIINTversion replaces it, getEDIINTversion returns the same
   	 * text as the map's "wm.EDIINT.version" entry.
   	 */
   	@ConfigProperties(key = "wm.EDIINT.version", defaultValue = "8.2.1", displayName = "EDIINTVersion")
   	public static String EDIINTversion = "8.2.1";
   	
   	/**
   	 * Each private field from here on starts as null. Its annotation default is read only by
   	 * getEDIINTDefaultPropertiesList, so the matching getter returns null until the matching
   	 * setter has been called.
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
	@ConfigProperties(key = "wm.EDIINT.persistInTNAndFileSystem", defaultValue = "", displayName = "persistInTNAndFileSystem")
	private static String EDIINTpersistInTNAndFileSystem;
	@ConfigProperties(key = "wm.EDIINT.enableInSitu", defaultValue = "false", displayName = "enableInSitu")
	private static String EDIINTenableInSitu;
   	

	/**
	 * Maps the ConfigProperties key of every declared field to its default value.
	 */
	public static HashMap<String,String> getEDIINTDefaultPropertiesList(){
		
		// getDeclaredFields includes private fields and guarantees no order. Every field declared
		// in this class must carry ConfigProperties, because getAnnotation returns null for a
		// field without it and the loop below would then throw a NullPointerException.
		Field[]field = EDIINTDefaultProperties.class.getDeclaredFields();
		// A fresh map is built on each call, and its iteration order has no link to the field
		// declaration order.
		HashMap<String,String>ediintPropertiesMap= new HashMap<String, String>();
		
		for (Field currentField : field) {
			// This stores the annotation's defaultValue, not the field's current value. After
			// setEDIINTwaitInSeconds("60"), the entry for "wm.EDIINT.waitInSeconds" is still "30".
			// If two fields shared a key, the later put would overwrite the earlier one.
			ediintPropertiesMap.put(currentField.getAnnotation(ConfigProperties.class).key(),
					currentField.getAnnotation(ConfigProperties.class).defaultValue());
		}
		return ediintPropertiesMap;
	}
	
	/**
	 * Returns the ConfigProperties key of the EDIINTversion field.
	 */
	public static String getEDIINTVersionKey() {
		// getField finds only public fields, so this lookup depends on EDIINTversion staying
		// public. With the shown annotation, the method returns "wm.EDIINT.version".
		Field field = null;
		try {
			field = EDIINTDefaultProperties.class.getField("EDIINTversion");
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

	/**
	 * Because the field is static, the new value is seen by every caller in the JVM. The
	 * annotation default, and so the defaults map, stays unchanged.
	 */
	public static void setEDIINTversion(String eDIINTversion) {
		EDIINTversion = eDIINTversion;
	}

	public static String getEDIINTSMTPHost() {
		return EDIINTSMTPHost;
	}

	/**
	 * None of the setters check their input, so null or any text is stored as given. Numeric
	 * settings such as the wait or retry values remain strings, and parsing them is left to
	 * callers.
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
	 * enableInSitu is stored as raw text like the other flags, so whether "false", "False" or
	 * anything else counts as off depends on the code that reads it.
	 */
	public static void setEDIINTenableInSitu(String eDIINTenableInSitu) {
		EDIINTenableInSitu = eDIINTenableInSitu;
	}
   	
   	
}
