/*
 * Gives boot-level code one object for reaching the agent kernel: config manager, running
 * services, schedulers, instrumentation, debug sender, interceptor status and the agent event
 * channel. Most calls are forwarded through javaAgent.getKernel() at call time. The transaction
 * monitor arrives later through setTransactionMonitor. Until then, getTransactionMonitor hands out
 * a delegator that answers null or false, and error reports are dropped. Dev-mode observers
 * registered in that window are queued in devModeObservers and moved to the real monitor when it
 * is set. Boot event types are converted to kernel event data before being sent.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.AgentEntryPoint;
import com.fenvetra.ee.agent.appagent.boot.transactionmonitor.IBootTransactionContext;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.MethodExecutionEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IBootServiceProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServicePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.Service;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.AgentErrorHandler;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.InterceptorStatusMediator;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi.IAgentErrorHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common.spi.AgentInternalError;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.AgentInternalThrowableErrorObject;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ICurrentTransactionContextBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.ITransactionMonitorBase;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.AgentDebugEventSender;
import com.fenvetra.ee.agent.debug.spi.IAgentDebugEventSenderBase;
import com.fenvetra.ee.agent.util.log4j.IAgentLogger;
import com.fenvetra.ee.events.AgentEventData;
import com.fenvetra.ee.util.dtobootimpl.EventMessageBoot;
import com.fenvetra.ee.util.dtobootimpl.EventTypeBoot;
import com.fenvetra.ee.util.dtobootimpl.NotificationSeverityBoot;
import com.fenvetra.ee.util.dtoconvert.EventMessageConverter;
import com.fenvetra.ee.util.dtoconvert.EventTypeConverter;
import com.fenvetra.ee.util.dtoconvert.NotificationSeverityConverter;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observer;

public class BootServiceProvider implements IBootServiceProvider {

	/**
	 * Source of the kernel and instrumentation; kernel lookups go through it on each call, so they
	 * see the kernel's state at that moment.
	 */
	private final JavaAgent javaAgent;

	//which is set upon startup of the agent
	private volatile ITransactionMonitorBase transactionMonitor;

	//returned when transactionMonitor is null, to guard against early transactions
	private final ITransactionMonitorBase transactionMonitorDelegator;

	//Observers to be notified on developer mode (added while transactionMonitor is still null, moved over to transactionMonitor after)
	private final List<Observer> devModeObservers = new ArrayList<Observer>();

	private Instrumentation instrumentation;
	
	BootServiceProvider(JavaAgent javaAgent) {
		this.javaAgent = javaAgent;
		// Captured once at construction; getInstrumentation returns this copy rather than asking
		// javaAgent again.
		instrumentation = javaAgent.getInstrumentation();
		
		// This is used when transaction monitor hasn't been created yet. If it's
		// created, we return its delegators.
		transactionMonitorDelegator = new ITransactionMonitorBase() {
			
			@Override
			public IErrorMonitor getErrorMonitorIntf() {
				ITransactionMonitorBase tempTxMonitor = transactionMonitor;
				return tempTxMonitor == null ? null : tempTxMonitor.getErrorMonitorIntf();
			}
			
			@Override
			public IBCIEngineService getBciEngine() {
				ITransactionMonitorBase tempTxMonitor = transactionMonitor;
				return tempTxMonitor == null ? null : tempTxMonitor.getBciEngine();
			}
			
			@Override
			public ICurrentTransactionContextBase getCurrentTransactionBase() {
				ITransactionMonitorBase tempTxMonitor = transactionMonitor;
				return tempTxMonitor == null ? null : tempTxMonitor.getCurrentTransactionBase();
			}
			
			@Override
			public boolean isDevMode() {
				ITransactionMonitorBase tempTxMonitor = transactionMonitor;
				return tempTxMonitor == null ? false : tempTxMonitor.isDevMode();
			}
			
			@Override
			public void registerDevModeListener(Observer observer) {
				ITransactionMonitorBase tempTxMonitor = transactionMonitor;
				if (tempTxMonitor == null) {
					devModeObservers.add(observer);
				}
				else {
					tempTxMonitor.registerDevModeListener(observer);
				}
			}
			
			@Override
			public long getNodeID() {
				// Does not depend on the monitor: the node id comes from the config channel even
				// before a monitor is set.
				return BootServiceProvider.this.getConfigChannel().getNodeID();
			}
			
			@Override
			public IBootTransactionContext getBootCurrentTransaction() {
				ITransactionMonitorBase tempTxMonitor = transactionMonitor;
				return tempTxMonitor == null ? null : tempTxMonitor.getBootCurrentTransaction();
			}
			
		};

	}
	
	/**
	 * Returns null both when the lifecycle manager has no running-services map and when no service
	 * is registered under the name.
	 */
	public Service getServiceForName(String name){
		Service returnService = null;
		Map<String, Service> mapOfServices = javaAgent.getKernel().getLifeCycleManager().getRunningServices();
		if(mapOfServices != null){
			returnService = mapOfServices.get(name);
		}
		return returnService;
	}
	
	public void registerConfigPropertyChangeListener(String serviceName, String propName, IServicePropertyListener listener){
		javaAgent.getKernel().getConfigManager().registerConfigPropertyChangeListener(serviceName, propName, listener);
	}

	public IConfigManager getConfigManager(){
		return javaAgent.getKernel().getConfigManager();
	}

	public boolean isInPreMain() {
		return AgentProperties.getInstance().isInPreMain();
	}	

    public boolean isRunningAtJVMInit() {
        return AgentEntryPoint.isRunningAtJVMInit();
    }

	public IAgentScheduledExecutorService getAgentGlobalScheduler(){
		// The cast requires the kernel from javaAgent to be an AgentKernel; any other kernel type
		// throws ClassCastException.
		return ((AgentKernel)javaAgent.getKernel()).getAgentSchedulerManager().getAgentGlobalScheduler();
	}

	public IAgentSchedulerManager getAgentSchedulerManager() {
		return ((AgentKernel)javaAgent.getKernel()).getAgentSchedulerManager();
	}
	
	public void reportError(AgentInternalError error) {		
		// Nothing is reported until the transaction monitor has been set.
		ITransactionMonitorBase tempTxMonitor = transactionMonitor;
		if (tempTxMonitor == null) {
			return;
		}
		tempTxMonitor.getErrorMonitorIntf().reportError(error);
	}
	
	public IConfigurationChannel getConfigChannel() {
		return javaAgent.getKernel().getConfigManager().getIConfigChannel();
	}

	public Object createObject(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		// Class.forName(String) loads and initializes the class through this class's own loader;
		// newInstance then needs an accessible no-argument constructor.
		Class<?> clazz = Class.forName(className);
		return clazz.newInstance();
	}

    public Object createObjectUsingGetInstanceMethod(String className) throws ClassNotFoundException, IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException{
        Class<?> clazz = Class.forName(className);
        // getMethod finds only public methods, inherited ones included; invoke(null) works only if
        // getInstance is static, and anything it throws arrives wrapped in
        // InvocationTargetException.
        Method getInstanceMethod = clazz.getMethod("getInstance");
        Object returnObject = getInstanceMethod.invoke(null);
        
        return returnObject;
    }
	
	public boolean agentDebugEventSenderHasTransformationListeners(){
		// Reads the static flag directly, so the answer is whatever AgentDebugEventSender holds at
		// call time.
		return AgentDebugEventSender.hasTransformationListeners;
	}
	
	public IAgentDebugEventSenderBase getDebugEventSender() {
		return AgentDebugEventSender.getInstance();
	}

	public boolean agentDebugEventSenderHasLogListeners(){
		 return AgentDebugEventSender.hasLogListeners;
	}
	
	public void safeReportStatusToInterceptorStatusMediator(String className, String methodName,  int status, Class transformer){
		InterceptorStatusMediator.safeReportStatus(className, methodName, status, transformer);
	}
	
	public void safeReportStatusToInterceptorStatusMediator(MethodExecutionEnvironment env){
		InterceptorStatusMediator.safeReportStatus(env);
	}

	/**
	 * Never returns null: before the monitor is set, callers get the delegator and its null or
	 * false answers.
	 */
	public ITransactionMonitorBase getTransactionMonitor(){
		if ( null == transactionMonitor ) {
			return transactionMonitorDelegator;
		}
		return transactionMonitor;
	}
	
	@Override
	public void setTransactionMonitor(ITransactionMonitorBase transactionMonitor) {
		// The monitor is published before the queued observers are moved, so from here the
		// delegator forwards new registrations directly and only earlier ones come from the list.
		this.transactionMonitor = transactionMonitor;
		for (Observer observer : devModeObservers) {
			transactionMonitor.registerDevModeListener(observer);
		}
		// Emptied so a later call to setTransactionMonitor does not register the same observers
		// again.
		devModeObservers.clear();
	}

	public IAgentErrorHandler createAgentErrorHandler(IAgentLogger agentLogger){
		return new AgentErrorHandler(agentLogger);
	}

	public void writeAgentEventData(long timestamp, NotificationSeverityBoot notificationSeverity, EventTypeBoot eventType, Map<String, String> eventDetails, String summary, long errorID, String eventSubType){
		//Convert from an Boot event to a SP event
		AgentEventData eventData = new AgentEventData(timestamp, NotificationSeverityConverter.convert(notificationSeverity), EventTypeConverter.convert(eventType), eventDetails, summary, errorID);
		// A subtype is set only when one is given; the five-argument overload passes null, so it
		// never sets one.
		if (eventSubType != null) {
			eventData.setSubType(eventSubType);
		}
		AgentEventChannel.sendAgentEvent(eventData);
	}

	public void writeAgentEventData(long timestamp, NotificationSeverityBoot notificationSeverity, EventTypeBoot eventType, Map<String, String> eventDetails, String summary){
		// Uses error id 0 and no subtype.
		this.writeAgentEventData(timestamp, notificationSeverity, eventType, eventDetails, summary, 0, null);
	}

	@Override
	public void writeAgentEventData(long timestamp, NotificationSeverityBoot notificationSeverity, EventTypeBoot eventType, Map<String, String> eventDetails, EventMessageBoot eventMessage){
		// Carries a converted EventMessageBoot in place of a summary string, and sets no error id
		// or subtype.
		AgentEventData eventData = new AgentEventData(timestamp, NotificationSeverityConverter.convert(notificationSeverity), EventTypeConverter.convert(eventType), eventDetails, EventMessageConverter.convert(eventMessage));
		AgentEventChannel.sendAgentEvent(eventData);
	}

	public Instrumentation getInstrumentation(){
		return instrumentation;
	}

	public void reportDetailedError(AgentInternalError error, Throwable throwable){
		// Like reportError, but bundles the error and the throwable into one
		// AgentInternalThrowableErrorObject; it is dropped while no monitor is set.
		ITransactionMonitorBase tempTxMonitor = transactionMonitor;
		if (tempTxMonitor == null) {
			return;
		}
		tempTxMonitor.getErrorMonitorIntf().reportError(new AgentInternalThrowableErrorObject(error, throwable));
	}

}
