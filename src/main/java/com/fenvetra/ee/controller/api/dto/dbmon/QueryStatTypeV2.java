/*
 * Maps each database server type to the numbered query statistics it reports, and converts between
 * a numeric id and the constant. Ids restart at 1 for every server type, so a constant is found
 * only by the pair of id and server type, never by id alone. The static block runs after all
 * constants exist and builds one read-only id-to-constant map per server type. The lookup methods
 * read those maps, and getTotalElapsedTimeByServerType gives the id of each type's elapsed-time
 * statistic.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Separate QueryStatType based on server type.
 *
 */
@IgnoreProtoGen
@UiCodeGen
@TSCodeGen(exclude = true)
public enum QueryStatTypeV2 {

    EXECUTIONS(1, DBServerType.ORACLE),
    CPU_TIME(2, DBServerType.ORACLE),
    ELAPSED_TIME(3, DBServerType.ORACLE),
    ROWS_PROCESSED(4, DBServerType.ORACLE),
    BUFFER_GETS(5, DBServerType.ORACLE),
    DISK_READS(6, DBServerType.ORACLE),
    PARSE_CALLS(7, DBServerType.ORACLE),
    PLAN_HASH_VALUE(8, DBServerType.ORACLE),

    EXECUTION_COUNT(1, DBServerType.MSSQL),
    TOTAL_WORKER_TIME(2, DBServerType.MSSQL),
    TOTAL_ELAPSED_TIME(3, DBServerType.MSSQL),
    TOTAL_PHYSICAL_READS(4, DBServerType.MSSQL),
    TOTAL_LOGICAL_READS(5, DBServerType.MSSQL),
    TOTAL_LOGICAL_WRITES(6, DBServerType.MSSQL),
    TOTAL_CLR_TIME(7, DBServerType.MSSQL),
    PLAN_HANDLE(8, DBServerType.MSSQL),

    NUM_EXECUTIONS(1, DBServerType.DB2),
    TOTAL_EXEC_TIME(2, DBServerType.DB2),
    TOTAL_USR_CPU_TIME(3, DBServerType.DB2),
    NUM_COMPILATIONS(4, DBServerType.DB2),
    ROWS_READ(5, DBServerType.DB2),
    ROWS_WRITTEN(6, DBServerType.DB2),
    STMT_SORTS(7, DBServerType.DB2),

    COUCHBASE_EXECUTIONS(1, DBServerType.COUCHBASE),
    COUCHBASE_ELAPSED_TIME(2, DBServerType.COUCHBASE),

    CALLS(1, DBServerType.POSTGRESQL),
    TOTAL_TIME(2, DBServerType.POSTGRESQL),
    ROWS(3, DBServerType.POSTGRESQL),
    SHARED_BLKS_HIT(4, DBServerType.POSTGRESQL),
    SHARED_BLKS_READ(5, DBServerType.POSTGRESQL),
    SHARED_BLKS_WRITTEN(6, DBServerType.POSTGRESQL),

    CASSANDRA_EXECUTIONS(1, DBServerType.CASSANDRA),
    CASSANDRA_ELAPSED_TIME(2, DBServerType.CASSANDRA),

    HANA_EXECUTION_COUNT(1, DBServerType.HANA),
    HANA_TOTAL_EXECUTION_CPU_TIME(2, DBServerType.HANA),
    HANA_ELAPSED_TIME(3, DBServerType.HANA);

    // dbserver type -> query stat type
    private static Map<DBServerType, Map<Integer, QueryStatTypeV2>> serverTypeToStatTypes = new HashMap<DBServerType, Map<Integer, QueryStatTypeV2>>();

    /**
     * Position of the statistic within its server type; for example, EXECUTIONS, EXECUTION_COUNT,
     * NUM_EXECUTIONS and CALLS all carry 1.
     */
    private int id;

    /**
     * Server type whose table this constant is filed under in the lookup map.
     */
    private DBServerType dbType;

    // fill the map on class load
    static {
        // Built in mutable maps first and wrapped only once every constant has been added.
        Map<DBServerType, Map<Integer, QueryStatTypeV2>> typeToStatusTypesMutable = new HashMap<DBServerType, Map<Integer, QueryStatTypeV2>>();

        // Pre-seeding every server type means a type with no constants, such as SQLAZURE, gets an
        // empty map instead of none. This keeps the put below and the later lookups from hitting a
        // null map.
        for (DBServerType serverType : DBServerType.values()) {
            typeToStatusTypesMutable.put(serverType, new HashMap<Integer, QueryStatTypeV2>());
        }

        // go over all query statuses and accumulate them by dbtype
        for (QueryStatTypeV2 statType : QueryStatTypeV2.values()) {
            DBServerType type = statType.dbType();
            // store the identifier in the map of identifiers for the relevant DB type
            typeToStatusTypesMutable.get(type).put(statType.id, statType);
        }

        // create the structure holding unmodifiable map of identifiers for the DB type
        for (Map.Entry<DBServerType, Map<Integer, QueryStatTypeV2>> entry : typeToStatusTypesMutable.entrySet()) {
            DBServerType type = entry.getKey();
            Map<Integer, QueryStatTypeV2> identifiers = entry.getValue();

            // Readers get a read-only view, so the per-type tables cannot be changed after class
            // loading.
            Map<Integer, QueryStatTypeV2> identifiersUnmodifiable = Collections.unmodifiableMap(identifiers);

            serverTypeToStatTypes.put(type, identifiersUnmodifiable);
        }
    }

    /**
     * Returns null when the server type has no table (for example a null type) or when the id is
     * not defined for that type. The long id is narrowed to int before the lookup.
     */
    public static QueryStatTypeV2 valueOf(long id, DBServerType serverType) {
        if (serverTypeToStatTypes.get(serverType) == null) {
            return null;
        }

        return serverTypeToStatTypes.get(serverType).get((int) id);
    }

    private QueryStatTypeV2(int id, DBServerType dbType) {
        this.id = id;
        this.dbType = dbType;
    }

    public DBServerType dbType() {
        return dbType;
    }

    public int id() {
        return id;
    }

    /**
     * Returns the values of the read-only table, so callers cannot add or remove entries; SQLAZURE
     * yields an empty collection.
     */
    public static Collection<QueryStatTypeV2> queryStatTypesForServerType(DBServerType dbType) {
        return serverTypeToStatTypes.get(dbType).values();
    }

    /**
     * Example: ORACLE gives ELAPSED_TIME's id 3, DB2 gives TOTAL_EXEC_TIME's id 2, and SQLAZURE
     * shares MSSQL's id 3. Any server type not listed keeps -1.
     */
    public static long getTotalElapsedTimeByServerType(DBServerType dbServerType) {
        long statId = -1;
        switch (dbServerType) {
            case ORACLE:
                statId = QueryStatTypeV2.ELAPSED_TIME.id();
                break;
            case MSSQL:
            case SQLAZURE:
                statId = QueryStatTypeV2.TOTAL_ELAPSED_TIME.id();
                break;
            case DB2:
                statId = QueryStatTypeV2.TOTAL_EXEC_TIME.id();
                break;
            case COUCHBASE:
                statId = QueryStatTypeV2.COUCHBASE_ELAPSED_TIME.id();
                break;
            case POSTGRESQL:
                statId = QueryStatTypeV2.TOTAL_TIME.id();
                break;
            case CASSANDRA:
                statId = QueryStatTypeV2.CASSANDRA_ELAPSED_TIME.id();
                break;
            case HANA:
                statId = QueryStatTypeV2.HANA_ELAPSED_TIME.id();
                break;
            default:
                break;
        }
        return statId;
    }
}
