package wm.EDIINT.doc;

/**
 * Each doubled backslash in the literal is one path separator.
 */
public class EDIINTEnvelopeConstants {

	/** The default of wm.EDIINT.AS2RestartTempFilePath, as EDIINTProperties gives it. */
	public static final String AS2RESTART_DEFAULT_TEMPFILE_LOCATION = "packages\\WmEDIINT\\pub\\as2restart_transactions";
}
