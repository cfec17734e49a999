/*
 * Builds MongoDB exit-call records from driver command events by reflection and prepares their
 * query text for snapshots. createCurrentExitCall checks the event and pulls the command document
 * as text through extractBsonFromEvent. It then reads the command name, host, port and database
 * name through reflective getters. Configuration decides whether insert documents are kept, how
 * long the text may grow, and whether generalizeQueryText masks literals.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFastTransactionExitPointInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.lexer.MongoMasker;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class CommandEventUtil implements MongoDBConstants
{
    private final JDBCConfiguration jdbcConfiguration;
    private final MongoDBConfiguration mongoDBConfiguration;
    private final MongoMasker mongoMasker;

    @Inject
    public CommandEventUtil(JDBCConfiguration jdbcConfiguration,
            MongoDBConfiguration mongoDBConfiguration, MongoMasker mongoMasker) {
        this.jdbcConfiguration = jdbcConfiguration;
        this.mongoDBConfiguration = mongoDBConfiguration;
        this.mongoMasker = mongoMasker;
    }

    /**
     * Returns null after a debug log when the array is null or empty, the first argument is null
     * or not a CommandEvent, or no document text is obtained. Any exception inside the try is
     * logged as an error and also yields null. Only paramValues[0] is read.
     */
    public MongoDBExitCall createCurrentExitCall(IADLogger logger, AFastTransactionExitPointInterceptor exitInterceptor, Object[] paramValues)
    {
        if(paramValues == null || paramValues.length < 1){
            logger.debug("Expecting exactly one parameter to 'commandStarted' method");
            return null;
        }

        Object event = paramValues[0];
        if(event == null){
            logger.debug("Event is null!");
            return null;
        }

        MongoDBExitCall mongoDBExitCall = null;
        try
        {
            if(!isCommandEvent(logger, event))
            {
                logger.debugParams("Event class [{}] is not [{}]",event.getClass().getName(),
                        "com.mongodb.event.CommandEvent");
                return mongoDBExitCall;
            }

            String bson = extractBsonFromEvent(event, logger);

            if(bson == null){
                logger.debug("Extracted bson is null!");
                return mongoDBExitCall;
            }

            String command = getCommandName(event);

            String host = getHost(event);
            // getPort yields -1 when the getter chain returns null, and String.valueOf then stores
            // it as "-1".
            int port = getPort(event);

            String databaseName = getDatabaseName(event);

            mongoDBExitCall = new MongoDBExitCall(exitInterceptor,command, host, String.valueOf
                    (port),databaseName,  bson);

        } catch (Exception e)
        {
            logger.error("Error in constructing MongoDBExitCall", e);
        }


        return mongoDBExitCall;
    }

    int getPort(Object commandEvent)
    {
        // Follows a chain of getter names from the event's connection description down to the
        // server address; the same chain ending in getHost gives the host.
        Integer port = (Integer)ReflectionUtility.invokeSimpleGetterRecursiveWithString(commandEvent, "getConnectionDescription.getConnectionId.getServerId.getAddress.getPort");
        return (port!=null ? port.intValue() : -1);
    }

    String getHost(Object commandEvent)
    {
        return (String)ReflectionUtility.invokeSimpleGetterRecursiveWithString(commandEvent, "getConnectionDescription.getConnectionId.getServerId.getAddress.getHost");
    }

    String getDatabaseName(Object commandEvent)
    {
        return (String)ReflectionUtility.invokeSimpleGetterRecursiveWithString(commandEvent, "databaseName");
    }

    String getCommandName(Object commandStartedEvent) throws ReflectionException
    {
        return (String) ReflectionUtility.invokeMethod(commandStartedEvent, "getCommandName");

    }

    protected boolean isCommandEvent(IADLogger logger, Object commandEvent) throws
            ClassNotFoundException
    {

        // A ClassNotFoundException from this name-based check propagates to createCurrentExitCall,
        // whose catch turns it into a null result.
        if(!ReflectionUtility.isAssignableFrom("com.mongodb.event.CommandEvent",
                commandEvent)){
            logger.debug("commandEvent is not of expected type com.mongodb.event.CommandEvent");
            return false;
        }

        return true;
    }
    
    String extractBsonFromEvent(Object event, IADLogger logger)
    {
	    String commandName = null;
	    try
	    {
	    	// A reflection failure is logged only when its isCached() is false; either way
	    	// commandName stays null and the method returns null.
	    	commandName = (String)(ReflectionUtility.getField(event, "commandName", true));
	    }
	    catch(ReflectionException e)
	    {
	    	if(!e.isCached())
	    	{
	    		logger.error("Error fetching commandName for MongoDB query", e);
	    	}
	    }
    	
        if(commandName == null){
            logger.debug("commandName is null!");
            return null;
        }

        String bson = null;
        Object command = null;
        try
        {
        	command = (ReflectionUtility.getField(event, "command"));
        }
        catch(ReflectionException e)
        {
        	if(!e.isCached())
        	{
        		logger.error("Error in fetching BSON document for MongoDB query", e);
        	}
        }

        if(command == null){
            logger.debug("command is null");
            return bson;
        }

        // Insert documents are replaced by a fixed notice unless insert collection is enabled, so
        // neither their text nor the length limit applies.
        if(commandName.equals("insert") && !mongoDBConfiguration.isInsertBSONCollectionEnabled()){
            bson = "Insert command. To enable BSON for 'insert' commands, enable node property \"mongodb-collect-insert-bson\".";
            return bson;
        }

        try
        {
            bson = command.toString();
        }
        catch(Exception e)
        {
            logger.debugParams("Exception \"{}\" trying to obtain Bson string",e);
        }

        // Cuts the text to the configured maximum and appends "..."; with a limit of 10, a
        // 25-character document becomes its first 10 characters plus the marker, 13 in all.
        if(bson.length() > mongoDBConfiguration.getMaxBsonLengthMongo()){
            bson = bson.substring(0, mongoDBConfiguration.getMaxBsonLengthMongo());
            bson = bson + "...";
        }

        return bson;
    }



    /**
     * Chooses by substring: class names containing "async" or "reactivestreams" get the async
     * listener name, all others the synchronous one.
     */
    protected String getCommandListenerClassName(String className)
    {
        if( className.contains("async") || className.contains
                ("reactivestreams") )
        {
            return "com.appdynamics.AppDynamicsMongoDBAsyncEventListener";
        }
        else
        {
            return "com.fenvetra.AppDynamicsMongoDBEventListener";
        }
    }

    public String generalizeQueryText(String bson) {
        // Only text opening with "{" is treated as a document and may be masked; notices such as
        // the insert placeholder pass through unchanged.
        if(!bson.startsWith("{"))
        {
            // if the string is not of the format {"find" : "deptMaster",..}}
            return bson;
        }
        // Literals are generalized only when bind variables are not captured; the masker is given
        // the maximum number length from configuration.
        if(!jdbcConfiguration.areBindVariablesCaptured())
        {
            // Whether the input ended in "..." is taken before masking, and the marker is appended
            // to the masked result in that case.
            boolean isTruncatedBson = bson.endsWith("...");
            bson =  mongoMasker.generalizeQueryText(bson, mongoDBConfiguration.getMaxNumberLengthInBson());
            if(isTruncatedBson) {
                bson = bson + "...";
            }
        }
        return bson;
    }
}
