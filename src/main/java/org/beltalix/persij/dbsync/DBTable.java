/*
 * Runtime type annotation giving the database table name a class maps to.
 */
package org.beltalix.persij.dbsync;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DBTable
{
	String dbTableName();
}
