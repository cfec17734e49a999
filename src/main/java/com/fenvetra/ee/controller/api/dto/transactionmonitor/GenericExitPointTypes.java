/*
 * Holds string constants naming exit point types, whose values are display names such as Kafka or
 * Mongo DB. The constants annotated with GenericExitPointType also record whether the call is
 * synchronous, a supported version string and the fully qualified name of a delegate class.
 * Because that name is given as a string, this class has no compile-time link to the delegate.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.TypeScriptConstantClass;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.util.javaspecific.annotations.GenericExitPointType;

@TypeScriptConstantClass
@UiCodeGen
@TSCodeGen(exclude = true)
public class GenericExitPointTypes {
	
	/**
	 * These carry no GenericExitPointType annotation, so they supply only a name, with no delegate
	 * or synchronous flag.
	 */
	public static final String AMAZON_SQS = "Amazon SQS";
	public static final String AMAZON_S3 = "Amazon S3";
	public static final String AMAZON_SNS = "Amazon SNS";
	

	/**
	 * Marked asynchronous, like KAFKA, VERTX_MESSAGE_ASYNC and AXON; every other annotated entry
	 * is synchronous.
	 */
	@GenericExitPointType(isSynchronous= false,supportedVersion="4.4.1.0",delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase.CouchbaseExitPointDelegate")
	public static final String COUCH_BASE = "Couchbase";



	@GenericExitPointType(isSynchronous= true,supportedVersion="4.2.0.0",delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.mongodb.MongoDBExitPointDelegate")
	public static final String MONGO_DB = "Mongo DB";

	/**
	 * Neither Azure entry is annotated, so both are names only.
	 */
	public static final String SERVICE_FABRIC = "Azure Service Fabric";
	public static final String AZURE_SERVICE_BUS = "Azure Service Bus";


	/**
	 * Each GenericExitPointType names the delegate class that handles
	 * the custom behavior for that exit point type.
	 */
	    
	@GenericExitPointType(isSynchronous= true,supportedVersion="4.2.0.0",delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.cql.CQLExitPointDelegate")
	public static final String CASSANDRA = "Cassandra CQL";

	@GenericExitPointType(isSynchronous= true,supportedVersion="4.2.0.0",delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.AWSExitPointDelegate")
	public static final String AMAZON_WEB_SERVICES = "Amazon Web Services";
	
	/**
	 * Plain name with no annotation, written in upper case unlike the display-style values around
	 * it.
	 */
	public static final String MODULE = "MODULE";
	
	
	@GenericExitPointType(isSynchronous= true,supportedVersion="4.2.0.0", delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.jolt.JoltExitPointDelegate")
	public static final String JOLT = "Jolt"; // This is synchronous with supportedVersion="4.2"

	@GenericExitPointType(isSynchronous= false,supportedVersion="4.3.0.0", delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka.KafkaExitPointDelegate")
	public static final String KAFKA = "Kafka"; // This is async with supportedVersion="4.3"

	/**
	 * VERTX_MESSAGE and VERTX_MESSAGE_ASYNC share a delegate package but name separate classes,
	 * one for each synchronous setting.
	 */
	@GenericExitPointType(isSynchronous= true,supportedVersion="4.4.0.0", delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageExitPointDelegate")
	public static final String VERTX_MESSAGE = "Vertx-Msg"; // This is synchronous with supportedVersion="4.4"

	@GenericExitPointType(isSynchronous= false,supportedVersion="4.4.0.0", delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message.VertxMessageAsyncExitPointDelegate")
	public static final String VERTX_MESSAGE_ASYNC = "Vertx-Msg-Async"; // This is asynchronous with supportedVersion="4.4"
	
	@GenericExitPointType(isSynchronous= false,supportedVersion="4.5.0.0", delegateClassName = "com.fenvetra.ee.agent.appagent.services.transactionmonitor.axon.AxonExitPointDelegate")
	public static final String AXON = "Axon";

}
