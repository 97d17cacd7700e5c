/*
 * Runtime field marker annotation flagging a field as the table's primary key.
 */
package org.beltalix.persij.dbsync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DBPrimaryKey
{
	
}
