/*
 * Shared string constants for instrumenting the Vert.x SQL client. They hold fully qualified class
 * names to match, method names with their parameter-type lists, simple class names, and
 * accessor-chain expressions for reading connection metadata, plus labels and defaults for
 * reported SQL exit details.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.db;

import java.util.Arrays;
import java.util.List;

public class VertxDBConstants {
    public static final String SCHEDULE_METHOD = "schedule";
    /**
     * Holds the pool class itself; the inner PooledConnection class is in
     * SQL_CONNECTION_POOL_CLASS.
     */
    public static final String SQL_CONNECTION_CLASS = "io.vertx.sqlclient.impl.pool.SqlConnectionPool";
    public static final String SQL_CONNECTION_POOL_CLASS = "io.vertx.sqlclient.impl.pool.SqlConnectionPool$PooledConnection";
    public static final String COMMAND_RESPONSE = "io.vertx.sqlclient.impl.command.CommandResponse";
    public static final String TRANSACTION_IMPL = "io.vertx.sqlclient.impl.TransactionImpl";
    public static final String POOL_IMPL = "io.vertx.sqlclient.impl.PoolImpl";
    /**
     * Parameter types, in declaration order, for doSchedule(CommandBase, Handler);
     * EXECUTE_METHOD_PARAMS does the same for execute(ContextInternal, CommandBase).
     */
    public static String[] DO_SCHEDULE_METHOD_PARAMS = {"io.vertx.sqlclient.impl.command.CommandBase", "io.vertx.core.Handler"};
    public static String[] EXECUTE_METHOD_PARAMS = {"io.vertx.core.impl.ContextInternal", "io.vertx.sqlclient.impl.command.CommandBase"};
    public static final String THIS = "this";
    public static final String SOCKET_CONNECTION_CLASS = "io.vertx.sqlclient.impl.SocketConnectionBase";
    /**
     * Accessor expressions, each ending in "()"; SERVER_HOST and SERVER_PORT chain two calls,
     * server() and then host() or port().
     */
    public static final String MAJOR_VERSION = "majorVersion()";
    public static final String MINOR_VERSION = "minorVersion()";
    public static final String PRODUCT_NAME = "productName()";
    public static final String SERVER_HOST = "server().host()";
    public static final String SERVER_PORT = "server().port()";
    public static final String DATABASE = "database()";
    /**
     * Ends in a dot, so it reads as a prefix: joined with MAJOR_VERSION it gives
     * "getDatabaseMetaData().majorVersion()".
     */
    public static final String GET_DATABASE_METADATA = "getDatabaseMetaData().";

    public static final String PREPARE_STATEMENT_COMMAND = "io.vertx.sqlclient.impl.command.PrepareStatementCommand";
    public static final String EXTENDED_QUERY_COMMAND = "io.vertx.sqlclient.impl.command.ExtendedQueryCommand";
    public static final String SIMPLE_QUERY_COMMAND = "io.vertx.sqlclient.impl.command.SimpleQueryCommand";
    /**
     * Built with Arrays.asList, so the list is fixed-size: add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> COMMAND_CLASSES_WITH_SQL = Arrays.asList(
            PREPARE_STATEMENT_COMMAND,
            EXTENDED_QUERY_COMMAND,
            SIMPLE_QUERY_COMMAND);
    public static final String DEFAULT_SQL_EXIT_DETAILS = "Vertx DB Exit Call";
    public static final String QUERY_TYPE = "Query Type";
    public static final String STATEMENT_TYPE = "Statement Type";
    public static final String SQL_METHOD = "sql";
    public static final String QUERY_DEFAULT_VALUE = "Query";
    /**
     * The four-letter text "null" for reporting, not a null reference.
     */
    public static final String NULL_VALUE = "null";
    public static final String DO_SCHEDULE = "doSchedule";
    public static final String FIRE = "fire";
    public static final String RESULT = "result";
    public static final String TX = "tx";
    public static final String CMD = "cmd";
    public static final String HOLDER = "holder";
    public static final String END = "end";
    /**
     * Simple class names without a package, unlike the fully qualified names above; COMMAND_BASE,
     * HANDLER and CONTEXT_INTERNAL below are of the same kind.
     */
    public static final String INITIAL_HANDSHAKE_COMMAND = "InitialHandshakeCommand";
    public static final String COMMAND_BASE = "CommandBase";
    public static final String HANDLER = "Handler";
    public static final String CONTEXT = "context";
    public static final String GET_CONNECTION = "getConnection";
    public static final String EXECUTE = "execute";
    public static final String CONTEXT_INTERNAL = "ContextInternal";
    public static final String EMPTY_BRACKETS = "()";
}
