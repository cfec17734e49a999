/*
 * Enumerates the database kinds a monitor can target, with a static check for which kinds report
 * query statistics.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@UiCodeGen
@TSCodeGen(exclude = true)
public enum DBServerType
{
	DB2,
	MYSQL,
	MSSQL,
	SQLAZURE,	
	ORACLE,
	POSTGRESQL,
	SYBASE,
	MONGO,
	COUCHBASE,
	CASSANDRA,
	HANA;	//SAP HANA

	public static boolean hasQueryStats(DBServerType type)
	{
		// False for MYSQL, SYBASE, MONGO and a null argument; true for the other eight constants.
		return type == ORACLE ||
				type == MSSQL ||
				type == DB2 ||
				type == COUCHBASE ||
				type == DBServerType.SQLAZURE ||
				type == POSTGRESQL ||
				type == HANA ||
				type == CASSANDRA
				;
	}

	public boolean isAzure()
	{
		return this == SQLAZURE;
	}
}
