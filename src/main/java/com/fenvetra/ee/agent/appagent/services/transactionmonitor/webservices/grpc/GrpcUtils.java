/*
 * Adds headers to io.grpc.Metadata purely by reflection. addHeader loads Metadata$Key from the
 * metadata's own class loader, createMetadataKey builds a key with the ASCII string marshaller,
 * and the value is stored with put. Loaded classes and the marshaller are cached in
 * WeakReferences, filled from whichever metadata object arrives first. Other methods decide
 * whether a sync or async exit interceptor may proceed, using the configuration switch and a sync
 * exit marker in the current request data store, and copy service details onto a snapshot exit
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.RequestDataStoreMetadataType;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IWebServiceInvokeInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit.GrpcServiceInvokeInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GrpcUtils
{
	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc.GrpcUtils");
	/**
	 * This starts with a null referent. Once loaded, the class can still be cleared by the
	 * collector, after which initializeMetadataKeyClass loads it again.
	 */
	protected  WeakReference<Class<?>> metadataKeyClass = new WeakReference<Class<?>>(null);
	private WeakReference<Class<?>> asciiMarshallerClass = new WeakReference<Class<?>>(null);
	/**
	 * This holds the marshaller instance read from the metadata object. It is checked separately
	 * from its class, since either lookup can yield null.
	 */
	private WeakReference<Object> asciiMarshallerObject = new WeakReference<Object>(null);
	private final GrpcConfiguration grpcConfiguration;

	@Inject
	public GrpcUtils(GrpcConfiguration grpcConfiguration) {
		this.grpcConfiguration = grpcConfiguration;
	}

	/**
	 * Any reflective or class-loading failure returns null rather than throwing. metadata must be
	 * non-null: its class loader is read first, and the NullPointerException is not caught.
	 */
	public Object createMetadataKey(Object metadata, String metadatakey) {
		Object metadataKeyObj = null;
		try {
			ClassLoader classLoader = metadata.getClass().getClassLoader();

			if(asciiMarshallerClass.get() == null) {
				asciiMarshallerClass = new WeakReference<Class<?>>(Class.forName("io.grpc.Metadata$AsciiMarshaller", 
						false, classLoader));
			}
			if(asciiMarshallerObject.get() == null) {
				asciiMarshallerObject = new WeakReference<Object>(ReflectionUtility.getField(metadata,
						"ASCII_STRING_MARSHALLER"));
			}
			// Both values are rechecked after the lookups because either may be null, in which
			// case Key.of is never attempted.
			if(asciiMarshallerClass.get() == null || asciiMarshallerObject.get() == null) {
				logger.debugParams("Cannot create Metadata key as ASCII_STRING_MARSHALLER object is {} or class is {}.", 
							new Object[]{asciiMarshallerObject.get(), asciiMarshallerClass.get()});
				return metadataKeyObj;
			}

			// Calls the static Metadata.Key.of(String, AsciiMarshaller) through the metadata's
			// class loader, passing the header name and the marshaller.
			metadataKeyObj = ReflectionUtility.invokeStaticMethod("io.grpc.Metadata$Key", classLoader,
					"of", new Class<?>[]{String.class, asciiMarshallerClass.get()},
					new Object[]{metadatakey, asciiMarshallerObject.get()});

		} catch (ReflectionException e) {
			// Error-level logging happens only for exceptions that report themselves as not
			// cached. Class-not-found failures are logged at debug only.
			if(!e.isCached()) {
				logger.error("Unable to create Metadata Key object.", e);
			}
		} catch (ClassNotFoundException c) {
			logger.debug("Unable to create Metadata Key object.", c);
		}

		return metadataKeyObj;
	}

	/**
	 * Any failure leaves the metadata unchanged and is only logged. Example: key "x-id" with value
	 * "42" becomes metadata.put(Key.of("x-id", marshaller), "42").
	 */
	public void addHeader(Object metadata, String key, String value) {
		try {
			// The key class must be loaded before put is looked up, because it is the first
			// parameter type in put's signature.
			initializeMetadataKeyClass(metadata);
			Object metadataKey = createMetadataKey(metadata, key);

			if(metadataKey == null || metadataKeyClass.get() == null) {
				logger.debugParams("Cannot add header to metadata object as metadataKey is {} or metadataKeyClass is {}", 
						new Object[]{metadataKey, metadataKeyClass.get()});
				return;
			}

			ReflectionUtility.invokeMethod(metadata, "put", new Class[] {metadataKeyClass.get(), Object.class}, 
					new Object[] {metadataKey, value});
		} catch (ReflectionException e) {
			if(!e.isCached()) {
				logger.error("Unable to add header to metadata object", e);
			}
		} catch (ClassNotFoundException c) {
			logger.debug("Unable to add header.", c);
		}            
	}

	/**
	 * Synchronized so that concurrent callers load and store the key class one at a time. A
	 * ClassNotFoundException propagates to the caller.
	 */
	protected synchronized void initializeMetadataKeyClass(Object metadata) throws ClassNotFoundException {
		if(metadataKeyClass.get() == null) {
			ClassLoader classLoader = metadata.getClass().getClassLoader();
			metadataKeyClass = new WeakReference<Class<?>>(Class.forName("io.grpc.Metadata$Key", 
					false, classLoader));
		}
	}

	/**
	 * Example: a first argument of class ClientCalls$StreamObserverToCallListenerAdapter gives
	 * true, and any other class gives false, subclasses included, since names are compared
	 * exactly. An empty array or a null first argument also gives true.
	 */
	public boolean isAsyncListener(Object[] paramValues){
		if(paramValues.length > 0 && paramValues[0] != null){
			return "io.grpc.stub.ClientCalls$StreamObserverToCallListenerAdapter".equals(paramValues[0].getClass().getName());
		} else{
			return true;
		}
	}

	/**
	 * Returns false when there is no current transaction, so an exit outside any transaction
	 * counts as having no sync marker.
	 */
	public boolean hasSyncExitMarker(TransactionMonitor txMonitor){	
		ICurrentTransactionContext ctc = txMonitor.getBTContext().getCurrentTransaction();
		if(ctc != null) {
			return  ctc.getRequestDataStore().containsRequestDataStoreMetadataKey(RequestDataStoreMetadataType.GRPC_SYNC_EXIT);
		}
		return false;
	}

	/**
	 * The logger parameter shadows the static one, so trace messages go to the caller's logger.
	 * Outcomes: disabled configuration gives false, async with a marker gives false, sync without
	 * a marker gives false, and the two remaining cases give true.
	 */
	public boolean isExitAllowed(boolean isAsyncInterceptor, TransactionMonitor txMonitor, IADLogger logger){

		if(!grpcConfiguration.isEnabled()){
			logger.trace("Returning as gRPC configuration is disabled!");
			return false;
		}

		boolean foundSyncExitMarker = hasSyncExitMarker(txMonitor);

		//async interceptors are skipped when a sync exit marker is present,
		//sync interceptors are skipped when it is absent
		if(isAsyncInterceptor && foundSyncExitMarker) {
			logger.trace("Returning as detected a Grpc Sync exit marker!");
			return false;
		}

		if(!isAsyncInterceptor && !foundSyncExitMarker) {
			logger.trace("Returning as did not detect a Grpc Sync exit marker!");
			return false;
		}

		return true;
	}

	/**
	 * Adds up to four pairs in the fixed order ServiceUrl, ServiceName, MethodName, MethodType,
	 * skipping each empty value. When all four are empty, an empty array is still set.
	 */
	public void setSnapshotExitCallProperties(SnapshotExitCall exitCallDetail, IWebServiceInvokeInfo serviceInfo) {
		ArrayList<NameValuePair> props = new ArrayList<NameValuePair>();

		String serviceUrl = serviceInfo.getServiceURL();
		if(StringOperations.isNotEmpty(serviceUrl)){
			props.add(new NameValuePair("ServiceUrl", serviceUrl));
		}
		
		String serviceName = serviceInfo.getWebServiceName();
		if(StringOperations.isNotEmpty(serviceName)){
			props.add(new NameValuePair("ServiceName", serviceName));
		}
		
		String methodName =serviceInfo.getOperationName();
		if(StringOperations.isNotEmpty(methodName)){
			props.add(new NameValuePair("MethodName",methodName));
		}
		
		String methodType = serviceInfo.getActionName();
		if(StringOperations.isNotEmpty(methodType)){
			props.add(new NameValuePair("MethodType",methodType));
		}
		
		exitCallDetail.setProperties(props.toArray(new NameValuePair[props.size()]));		
	}

	public void setSnapshotExitCallDetailString(SnapshotExitCall exitCallDetail, IWebServiceInvokeInfo serviceInfo) {
		// Only GrpcServiceInvokeInfo supplies a detail string; other implementations leave the
		// exit call's detail string untouched.
		if(serviceInfo instanceof GrpcServiceInvokeInfo){
			exitCallDetail.setDetailString(((GrpcServiceInvokeInfo)serviceInfo).getDetailString());
		}
	}
}
