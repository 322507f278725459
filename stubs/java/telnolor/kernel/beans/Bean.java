/* Host server stand-in: marks a bean; parent names the bean whose kernel holds it (Kernel.class: the root). */
package telnolor.kernel.beans;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Bean {

	String name();

	Class<?> parent() default Object.class;

	boolean active() default false;

	boolean exportable() default false;
}
