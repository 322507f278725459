/* Host server stand-in: marks an event handler method; filter limits it to local or remote events. */
package telnolor.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface HandleEvent {

	Type filter() default Type.all;

	enum Type {
		all,
		local,
		remote
	}
}
