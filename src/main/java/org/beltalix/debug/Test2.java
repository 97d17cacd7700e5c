/*
 * Entity mapped to table test2, with primary key id, a foreign key column test targeting
 * DBMappingTest, and a boolean column blah with getter and setter.
 */
package org.beltalix.debug;

import org.beltalix.persij.dbsync.DBField;
import org.beltalix.persij.dbsync.DBForeignKey;
import org.beltalix.persij.dbsync.DBPrimaryKey;
import org.beltalix.persij.dbsync.DBTable;

@DBTable(dbTableName="test2")
public class Test2
{
	@DBPrimaryKey
	@DBField(name = "id")
	private int id;
	
	@DBForeignKey(target = DBMappingTest.class)
	@DBField(name = "test")
	private int test;
	
	@DBField(name = "blah")
	private boolean blah;
	
	public boolean getBlah()
	{
		return blah;
	}
	
	public void setBlah(boolean value)
	{
		blah = value;
	}
}
