package org.beltalix.debug;

import org.beltalix.persij.dbsync.DBField;
import org.beltalix.persij.dbsync.DBPrimaryKey;
import org.beltalix.persij.dbsync.DBTable;

/**
 * Mapped to table dbmappingtest, the target of Test2's foreign key.
 */
@DBTable(dbTableName="dbmappingtest")
public class DBMappingTest
{
	@DBPrimaryKey
	@DBField(name = "id")
	private int id;
}
