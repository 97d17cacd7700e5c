/*
 * Runtime constructor annotation that steers how PersiJMapping picks a constructor.
 */
package org.beltalix.persij;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention (RetentionPolicy.RUNTIME)
@Target (ElementType.CONSTRUCTOR)
public @interface PersiJConstructor
{
	boolean isDefault();
	// The default -1 equals the id of a PersiJParamMapping built without one.
	int customParamMappingId() default -1;
}
