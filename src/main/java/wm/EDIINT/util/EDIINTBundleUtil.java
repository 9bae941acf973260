package wm.EDIINT.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Formats the package's messages: the text of the key with its arguments, followed by a tab and
 * the key in brackets ("\t[EDIINT.000001.000003]").
 */
public class EDIINTBundleUtil {

	public static String format(ResourceBundle bundle, String key) {
		return format(bundle, key, new String[0]);
	}

	public static String format(ResourceBundle bundle, String key, String arg) {
		return format(bundle, key, new String[] { arg });
	}

	public static String format(ResourceBundle bundle, String key, String[] args) {
		// getString throws MissingResourceException for an unknown key. Example: the text "Missing
		// or invalid input: contentType" with its key gives "Missing or invalid input:
		// contentType\t[EDIINT.000001.000003]".
		return MessageFormat.format(bundle.getString(key), (Object[]) args) + "\t[" + key + "]";
	}

	/**
	 * With withKey false, the text alone, as used for descriptions.
	 */
	public static String format(ResourceBundle bundle, String key, boolean withKey) {
		// Without the key the text still goes through MessageFormat, so quotes and braces are
		// handled as in the other overloads.
		return withKey ? format(bundle, key) : MessageFormat.format(bundle.getString(key), new Object[0]);
	}
}
