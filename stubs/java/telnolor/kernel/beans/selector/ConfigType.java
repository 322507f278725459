/* Host server stand-in: the server modes a bean is meant for; the stand-in has only the default mode. */
package telnolor.kernel.beans.selector;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ConfigType {

	ConfigTypeEnum[] value();
}
