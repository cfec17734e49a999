/*
 * Enumerates query statistic kinds, each tagged with a numeric id and the DBServerType it belongs
 * to. When the enum class initializes, its static block walks every constant once, filling an
 * id-to-constant map for valueOf(int) and a map from server type to its constants, and fails class
 * loading if two constants share an id. Ids are grouped in blocks per server type, starting at 1,
 * 101, 201 and so on up to 601. A new constant must take an id that no other constant in the enum
 * uses, not just one that is unused within its own block.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * All the query stat types for every data collector are listed here, each
 * with a unique id and the database server type it belongs to.
 */
@IgnoreProtoGen
@UiCodeGen
@TSCodeGen(exclude = true)
public enum QueryStatType {

  // Oracle
  EXECUTIONS						(1, DBServerType.ORACLE),
  CPU_TIME							(2, DBServerType.ORACLE),
  ELAPSED_TIME						(3, DBServerType.ORACLE),
  ROWS_PROCESSED					(4, DBServerType.ORACLE),
  BUFFER_GETS						(5, DBServerType.ORACLE),
  DISK_READS						(6, DBServerType.ORACLE),
  PARSE_CALLS						(7, DBServerType.ORACLE),
  PLAN_HASH_VALUE					(8, DBServerType.ORACLE),
  DIRECT_WRITES						(9, DBServerType.ORACLE),
  SERIALIZABLE_ABORTS				(10, DBServerType.ORACLE),
  FETCHES							(11, DBServerType.ORACLE),
  END_OF_FETCH_COUNT				(12, DBServerType.ORACLE),
  LOADS								(13, DBServerType.ORACLE),
  VERSION_COUNT						(14, DBServerType.ORACLE),
  INVALIDATIONS						(15, DBServerType.ORACLE),
  PX_SERVERS_EXECUTIONS				(16, DBServerType.ORACLE),
  PLSQL_EXEC_TIME					(17, DBServerType.ORACLE),
  APPLICATION_WAIT_TIME				(18, DBServerType.ORACLE),
  CONCURRENCY_WAIT_TIME				(19, DBServerType.ORACLE),
  CLUSTER_WAIT_TIME					(20, DBServerType.ORACLE),
  USER_IO_WAIT_TIME					(21, DBServerType.ORACLE),  		  
  JAVA_EXEC_TIME					(22, DBServerType.ORACLE),
  SORTS								(23, DBServerType.ORACLE),
  SHARABLE_MEM						(24, DBServerType.ORACLE),
  TYPECHECK_MEM						(25, DBServerType.ORACLE),
  IO_CELL_OFFLOAD_ELIGIBLE_BYTES	(26, DBServerType.ORACLE), 
  IO_INTERCONNECT_BYTES				(27, DBServerType.ORACLE),
  PHYSICAL_READ_REQUESTS			(28, DBServerType.ORACLE), 
  PHYSICAL_READ_BYTES				(29, DBServerType.ORACLE),
  PHYSICAL_WRITE_REQUESTS			(30, DBServerType.ORACLE),
  PHYSICAL_WRITE_BYTES				(31, DBServerType.ORACLE),
  EXACT_MATCHING_SIGNATURE			(32, DBServerType.ORACLE),
  FORCE_MATCHING_SIGNATURE			(33, DBServerType.ORACLE),
  IO_CELL_UNCOMPRESSED_BYTES		(34, DBServerType.ORACLE),
  IO_CELL_OFFLOAD_RETURNED_BYTES	(35, DBServerType.ORACLE),
  
  // MSSQL
  EXECUTION_COUNT					(101, DBServerType.MSSQL),
  TOTAL_WORKER_TIME					(102, DBServerType.MSSQL),
  TOTAL_ELAPSED_TIME				(103, DBServerType.MSSQL),
  TOTAL_PHYSICAL_READS				(104, DBServerType.MSSQL),
  TOTAL_LOGICAL_READS				(105, DBServerType.MSSQL),
  TOTAL_LOGICAL_WRITES				(106, DBServerType.MSSQL),
  TOTAL_CLR_TIME					(107, DBServerType.MSSQL),
  PLAN_HANDLE						(108, DBServerType.MSSQL),
  
  // IBM DB2
  NUM_EXECUTIONS					(201, DBServerType.DB2),
  TOTAL_EXEC_TIME					(202, DBServerType.DB2),
  TOTAL_USR_CPU_TIME				(203, DBServerType.DB2),
  NUM_COMPILATIONS					(204, DBServerType.DB2),
  ROWS_READ							(205, DBServerType.DB2),
  ROWS_WRITTEN						(206, DBServerType.DB2),
  STMT_SORTS						(207, DBServerType.DB2),
  
  // COUCHBASE
  COUCHBASE_EXECUTIONS              (301, DBServerType.COUCHBASE),
  COUCHBASE_ELAPSED_TIME            (302, DBServerType.COUCHBASE),
  
  // POSTGRESQL
  CALLS 							(401, DBServerType.POSTGRESQL),
  TOTAL_TIME 						(402, DBServerType.POSTGRESQL),
  ROWS 								(404, DBServerType.POSTGRESQL),
  SHARED_BLKS_HIT 					(405, DBServerType.POSTGRESQL),
  SHARED_BLKS_READ 					(406, DBServerType.POSTGRESQL),
  SHARED_BLKS_WRITTEN 				(407, DBServerType.POSTGRESQL),

  // Cassandra
  CASSANDRA_EXECUTIONS              (501, DBServerType.CASSANDRA),
  CASSANDRA_ELAPSED_TIME            (502, DBServerType.CASSANDRA),

  // SAP HANA
  HANA_EXECUTION_COUNT              (601, DBServerType.HANA),
  HANA_TOTAL_EXECUTION_CPU_TIME     (602, DBServerType.HANA),
  HANA_ELAPSED_TIME                 (603, DBServerType.HANA);

  /**
   * Filled in the static block with one unmodifiable collection per DBServerType, including an
   * empty one for any type with no constants.
   */
  private static Map<DBServerType, Collection<QueryStatType>> serverTypeToStatTypes = new HashMap<>();
  
  /**
   * Filled in the static block rather than in the constructor, because an enum constructor cannot
   * refer to the enum's own non-constant static fields.
   */
  private static Map<Integer, QueryStatType> idToStatType = new HashMap<>();

  /**
   * Returns null for an id that no constant carries, such as 403 or 0; valueOf(101) returns
   * EXECUTION_COUNT. This int overload sits beside the built-in valueOf(String), which looks
   * constants up by name.
   */
  public static QueryStatType valueOf(int id) {
    return idToStatType.get(id);
  }

  private int id;
  // Each metric has a corresponding server type.
  private DBServerType dbType;

  QueryStatType(int id, DBServerType dbType) {
    this.id = id;
    this.dbType = dbType;
  }


  public DBServerType dbType() {
    return dbType;
  }

  public int id() {
    return id;
  }
  
  static  {
    // Each QueryStatType has a DBServerType.
    // So map the QueryStatTypes in the enum to the server types.
    Map<DBServerType, Collection<QueryStatType>> typeToStatusTypesMutable = new HashMap<>();
    
    // Seeds an empty LinkedList for every DBServerType first, so the get in the next loop never
    // returns null and types without stat constants still end up with an empty collection.
    for (DBServerType serverType : DBServerType.values()) {
      typeToStatusTypesMutable.put(serverType, new LinkedList<QueryStatType>());
    }
    
    for (QueryStatType statType : values()) {
      DBServerType type = statType.dbType();
      // values() returns constants in declaration order, so each list keeps the written order; the
      // ORACLE list, for example, starts EXECUTIONS, CPU_TIME, ELAPSED_TIME.
      typeToStatusTypesMutable.get(type).add(statType);
      
      // The IDs for the QueryStatType should be unique for each QueryStatType.
      Integer id = statType.id();
      // A duplicate id throws during class initialization, so the first use of QueryStatType fails
      // with ExceptionInInitializerError and valueOf is never left to pick silently between the
      // two constants.
      if(idToStatType.containsKey(id))
          throw new IllegalArgumentException("There are multiple QueryStatTypes with the same ID. Both "+ idToStatType.get(id) + " and "+ statType + " have an ID of " + id + ".");
      idToStatType.put(id, statType);
    }
    
    // Each collection of QueryStatTypes stored in serverTypeToStatTypes is unmodifiable.
    for (Map.Entry<DBServerType, Collection<QueryStatType>> entry : typeToStatusTypesMutable.entrySet()) {
      DBServerType type = entry.getKey();
      Collection<QueryStatType> identifiers = entry.getValue();
      
      // Each list is published only as a read-only view, and the mutable map that built it is not
      // kept, so callers cannot change the grouping through serverTypeToStatTypes.
      Collection<QueryStatType> identifiersUnmodifiable = Collections.unmodifiableCollection(identifiers);
      serverTypeToStatTypes.put(type, identifiersUnmodifiable);
    }
  }
}
