package wm.EDIINT.util;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The configuration keys that may be kept in properties.cnf beside the package's own settings.
 */
public class EDIINTConfigManager {

	private static final Set<String> allowedConfigParameters = Collections.synchronizedSet(new LinkedHashSet<String>());

	public static void addAllowedConfigParameter(String parameterName) {
		// Null and blank names are ignored, and names are stored trimmed, so " a " and "a" are
		// kept once.
		if (parameterName != null && parameterName.trim().length() > 0) {
			allowedConfigParameters.add(parameterName.trim());
		}
	}

	public static Collection<String> getAllowedConfigParameters() {
		// Iterating a synchronized set needs its lock; callers get a snapshot in insertion order.
		synchronized (allowedConfigParameters) {
			return new LinkedHashSet<String>(allowedConfigParameters);
		}
	}
}
