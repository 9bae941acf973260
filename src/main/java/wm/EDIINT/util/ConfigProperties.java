package wm.EDIINT.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A setting of properties.cnf: its key, its default value and its display name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigProperties {
	/**
	 * RUNTIME retention keeps these values readable by reflection on the annotated fields.
	 */
	String key();

	String defaultValue();

	String displayName();
}
