/* Host server stand-in: a field set from the config key <bean path>/<alias or field name>. */
package telnolor.kernel.beans.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigField {

	String desc();

	String alias() default "";

	ConfigFieldType type() default ConfigFieldType.Plain;
}
