/*
 * Intercepts WebLogic EJB calls. On method begin it takes the inbound request from the second
 * argument, reads a context value from it by reflection and stores that value as correlation
 * headers in the RMI correlation holder, where the acceptor later looks for them. It then passes
 * control to the base class. For snapshots it walks a reflective getter chain on the runtime
 * descriptor in the first argument. Simple bean names are cached by full class name in a static
 * concurrent map that every instance shares.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CorrelationHeaders;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.WLEJBMatchPointPayload;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMICorelationHolder;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.agent.util.reflect.Types;
import com.fenvetra.ee.controller.api.constants.CallType;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Intercept a WebLogic EJB business invoke call
 *
 */
public class WLSEJBInterceptor extends AEJBInterceptor {
	private static final int ID = FastInterceptorClassRegistry.Id.WLSEJBInterceptor.ordinal();
	
	public static boolean disabled = false;
	
	/**
	 * The cache gets one entry for each distinct bean class name and is shared across threads.
	 */
	private static Map<String, String> fullToSimpleName = new ConcurrentHashMap<String, String>(128);
	/**
	 * The getters are called in sequence, each on the previous result: the descriptor's declaring
	 * class, then that class's fully qualified name.
	 */
	private static final String[] beanClassNameMethods = new String[] { "getDeclaringClass", "getName" };
	private static final String[] beanClassSimpleNameMethods = new String[] { "getDeclaringClass", "getSimpleName" };

	@Override
	protected IMatchPointPayload initPayLoad(IBTContext btContext, Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        WLEJBMatchPointPayload payload = (WLEJBMatchPointPayload) btContext.getCachedPayloadInstance(WLEJBMatchPointPayload.class);
        return payload.init(invokedObject, className, methodName, paramValues);
	}

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
		// read the correlation header from the inbound request (second parameter)
        IBTContext btContext = TransactionMonitoringService.getTransactionMonitor().getBTContext();
        ICurrentTransactionContext context = btContext.getCurrentTransaction();
        // The base class pops any exit call left on the current transaction before the new entry
        // is handled.
        super.popExitCallIfExists(context);
        // Index 1 holds the inbound request and index 0 holds the runtime descriptor, so at least
        // two parameters are required.
        Object inboundRequest = paramValues[1];
        try {
            Object header = ReflectionUtility.invokeMethod(inboundRequest, "getContext", Types.INT_CLASS_ARRAY, new Object[] { Integer.valueOf(31) });
            if(header != null) {
                // The header's string form is parsed into CorrelationHeaders; when getContext
                // returns null, the holder is left as it was.
                RMICorelationHolder.getRMICorelationHolder().setHeaders(CorrelationHeaders.create(header.toString()));
                if (logger.isDebugEnabled()) {
                    logger.debug("Weblogic RMI Correlation header set to " + header);
                }
            }
        } catch (ReflectionException e) {
            // Only exceptions whose isCached() is false are logged; in both cases processing
            // continues to the base call below.
            if(!e.isCached()) {
                logger.error("Error in retrieving header " + MethodExecutionEnvironment.toString(invokedObject, className, methodName, paramValues), e);
            }
        }
    	// The base begin handling runs even when the header could not be read.
    	return super.onMethodBeginTracked(invokedObject, className, methodName, paramValues, transformationId);
	}

    @Override
	protected void addDisplayNameForSnapshot(IBTContext btContext, String className, IMatchPointPayload payload) {
		MethodExecutionEnvironment env = ((WLEJBMatchPointPayload) payload).getMethodEnv();
		//first parameter is the runtime descriptor instance
		Object runtimeDescriptor = env.getParamValues()[0];
		if(runtimeDescriptor != null) {
		    try {
		        // retrieve bean class name via reflection
		    	String beanClassName = (String) ReflectionUtility.invokeSimpleGetterRecursive(runtimeDescriptor, beanClassNameMethods);
				// A cache hit skips the second reflective chain; on a miss, the simple name is
				// computed once and then stored.
				String simpleName = fullToSimpleName.get(beanClassName);
				if(simpleName == null) {
					simpleName = (String) ReflectionUtility.invokeSimpleGetterRecursive(runtimeDescriptor, beanClassSimpleNameMethods);
					fullToSimpleName.put(beanClassName, simpleName);
				}
                ITransactionSnapshotService snapshotService = TransactionMonitoringService.getTransactionMonitor().getSnapshotService();
                // Two mappings are made: the bean class gets the simple-name label, and the
                // intercepted class gets a label built from its full name.
                snapshotService.addClassMapping(beanClassName, CallType.EJB, "EJB - " + simpleName);
                snapshotService.addClassMapping(className, CallType.EJB, "EJB - " + className);

            } catch (Exception e) {
                logger.error("Error in adding display name to Snapshot " + env.toString(), e);
            }
		}
	}

    @Override
    public String getName() {
        return "com.fenvetra.WLSEJBInterceptor";
    }

    public String getDescription() {
        return "entry.ejb.WLS.Identifier";
    }

    @Override
    public String getLoggerName() {
    	// The logger name is separate from the name returned by getName.
    	return "com.fenvetra.tm.WLSEJBInterceptor";
    }

}
