/*
 * Runtime field annotation marking a field as a collection linked by foreign key to a target
 * class.
 */
package org.beltalix.persij.dbsync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ForeignKeyCollection
{
	Class target();
}
