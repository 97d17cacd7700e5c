/*
 * Runtime field annotation naming the database field a class field maps to.
 */
package org.beltalix.persij.dbsync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBField
{
	String name();
}
