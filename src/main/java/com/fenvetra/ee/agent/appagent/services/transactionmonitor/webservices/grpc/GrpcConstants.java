/*
 * Holds the names this agent uses to find gRPC classes, methods and fields by reflection or
 * bytecode rules without compiling against gRPC, plus default and placeholder names. Nested gRPC
 * classes are written in binary form with "$", as Class.getName reports them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

public class GrpcConstants {

	/**
	 * Server-side call handlers and the server call types whose startCall and close methods are
	 * named below.
	 */
	public static final String UNARY_CALL_HANDLER_CLASS = "io.grpc.stub.ServerCalls$UnaryServerCallHandler";
	public static final String STREAMING_CALL_HANDLER_CLASS = "io.grpc.stub.ServerCalls$StreamingServerCallHandler";
	public static final String SERVER_CALL_CLASS = "io.grpc.ServerCall";
	public static final String SERVER_CALL_IMPL_CLASS = "io.grpc.internal.ServerCallImpl";
	public static final String METADATA_CLASS = "io.grpc.Metadata";
	public static final String STATUS_CLASS = "io.grpc.Status";
	
	public static final String START_CALL_METHOD = "startCall";
	public static final String CLOSE_METHOD = "close";

	//STREAM
	public static final String STREAMING_SERVER_CALL_LISTENER = "io.grpc.stub.ServerCalls$StreamingServerCallHandler$StreamingServerCallListener";
	public static final String UNARY_SERVER_CALL_LISTENER = "io.grpc.stub.ServerCalls$UnaryServerCallHandler$UnaryServerCallListener";
	/**
	 * "<init>" is the JVM's internal name for a constructor, so a rule can target listener
	 * construction.
	 */
	public static final String INIT_METHOD = "<init>";
	/**
	 * Callbacks grouped as message processing versus stream completion.
	 */
	public static final String[] STREAM_PROCESSING_METHODS = {"onMessage", "onReady"};
	public static final String[] STREAM_COMPLETION_METHODS = {"onHalfClose", "onCancel", "onComplete"};
	
	/**
	 * Client-side call implementation and the lifecycle methods named for it.
	 */
	public static final String CLIENT_CALL_IMPL_CLASS = "io.grpc.internal.ClientCallImpl";
	public static final String START_METHOD = "start";
	public static final String CLOSE_OBSERVER_METHOD = "closeObserver";
	public static final String CANCEL_METHOD = "cancel";
	
	public static final String CLIENTCALL_LISTENER_CLASS = "io.grpc.ClientCall$Listener";
	public static final String STREAM_LISTENER_CLASS = "io.grpc.stub.ClientCalls$StreamObserverToCallListenerAdapter";
	
	/**
	 * Names for building a metadata header key reflectively: Metadata.Key.of with the
	 * ASCII_STRING_MARSHALLER static field, then put and get on Metadata.
	 */
	public static final String METADATA_KEY_CLASS = "io.grpc.Metadata$Key";
	public static final String METADATA_ASCIIMARSHALLER_CLASS = "io.grpc.Metadata$AsciiMarshaller";
	public static final String ASCII_STRING_MARSHALLER = "ASCII_STRING_MARSHALLER";
	
	public static final String OF_METHOD = "of";
	public static final String PUT_METHOD = "put";
	public static final String GET_METHOD = "get";
	
	public static final String GRPC_NAME_PREFIX = "com.fenvetra.grpc.";
	public static final String GRPC_VENDOR = "gRPC";
	
	/**
	 * Each dotted chain names successive fields or getters walked from a starting object; "this$0"
	 * is the synthetic field that holds an inner class's outer instance.
	 */
	public static final String FULL_METHOD_NAME_GETTER_CHAIN = "method.fullMethodName";
	public static final String THIS = "this";
	public static final String DELEGATE_FULL_METHOD_NAME_GETTER_CHAIN = "delegate.method.fullMethodName";
	public static final String SERVICE_URL_GETTER_CHAIN = "clientTransportProvider.this$0.target";
	/**
	 * Alternate service URL chain for gRPC builds where the provider field is named
	 * clientStreamProvider.
	 */
	public static final String SERVICE_URL_GETTER_CHAIN_1_32_x = "clientStreamProvider.this$0.target";
	public static final String METHOD_TYPE_GETTER_CHAIN = "method.getType";
	public static final String CAUSE_FIELD = "cause";
	
	public static final String DEFAULT_SERVICE_NAME = "gRPC_Service";
	public static final String DEFAULT_METHOD_NAME = "method";
	/**
	 * Matches the slash gRPC puts between service and method in a full method name, as in
	 * "pkg.Greeter/SayHello".
	 */
	public static final String SEPARATOR = "/";
	public static final String UNKNOWN_SERVICE_NAME = "UnknownService";
	public static final String UNKNOWN_METHOD_NAME = "UnknownOperation";
	public static final String UNKNOWN_METHOD_TYPE = "UnknownMethodType";
}
