/*
 * Python flavour of the proxy delegate: it registers a web entry-point delegate under the key
 * "PYTHON_WEB" and turns controller-side settings into protobuf messages for the proxied Python
 * agent. notifyTxConfigChange, notifyErrorConfigChange and constructBackendDiscoveryCfg each build
 * one such message, and getErrorKey maps an incoming error's threshold to a fixed error-category
 * name. The same "PYTHON_WEB" string ties these together: the registered delegate, the transaction
 * match config that is looked up, and the overflow entry-point type all use it. Several lifecycle
 * and configuration hooks are left empty, so Python agents get no extra metrics, config extensions
 * or process call-graph requests.
 */
package com.appdynamics.ee.agent.proxy.python;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.PHPAgentProtobufs;

import com.appdynamics.agent.toproto.EntryPointProtobufs;
import com.appdynamics.ee.agent.proxy.ProtoConversionUtil;
import com.appdynamics.ee.agent.proxy.kernel.ProxyDelegate;
import com.appdynamics.ee.agent.proxy.python.entrypointDelegate.PythonWebEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.EntryPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ExitPointDelegateContainer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IEntryPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.AgentType;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.PythonErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.BusinessTransactionType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionMatchPointConfig;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.List;
import java.util.Map;

public class PythonAgentDelegate extends ProxyDelegate {
    /**
     * Written to only from constructBackendDiscoveryCfg, for backend rule keys it cannot route.
     */
    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.PythonAgentDelegate");

    @Override
    public void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates,
                              IExitPointDelegate[] exitPointDelegates,
                              ADConcurrentHashMap<String, IExitPointDelegate> pluggableExitPointDelegates,
                              ITransactionMonitor txMonitor,
                              EntryPointDelegateContainer entryPointDelegateContainer) {
        // The superclass sets up its defaults first, and the Python web delegate is put into the
        // shared map afterwards, so on return a Python delegate sits under "PYTHON_WEB".
        super.initDelegates(entryPointDelegates, exitPointDelegates, pluggableExitPointDelegates, txMonitor, entryPointDelegateContainer);
        entryPointDelegates.put("PYTHON_WEB", new PythonWebEntryPointDelegate());
    }

    @Override
    public void initDelegates(ADConcurrentHashMap<String, IEntryPointDelegate> entryPointDelegates,
                              IExitPointDelegate[] exitPointDelegates,
                              ADConcurrentHashMap<String, IExitPointDelegate> pluggableExitPointDelegates,
                              ITransactionMonitor txMonitor,
                              ExitPointDelegateContainer exitPointDelegateContainer,
                              EntryPointDelegateContainer entryPointDelegateContainer) {
        // Unlike the other overload, this one does not call super; it only registers the Python
        // web delegate.
        entryPointDelegates.put("PYTHON_WEB", new PythonWebEntryPointDelegate());
    }

    @Override
    public AgentType getAgentType() {
        return AgentType.PYTHON_APP_AGENT;
    }

    @Override
    public PHPAgentProtobufs.TransactionConfig notifyTxConfigChange() {
        PHPAgentProtobufs.TransactionConfig.Builder txConfig = PHPAgentProtobufs.TransactionConfig.newBuilder();

        // The looked-up config is dereferenced right away, so a config must exist for "PYTHON_WEB"
        // or this throws a NullPointerException.
        TransactionMatchPointConfig webMatchConfig =
                getTransactionConfig("PYTHON_WEB");
        // Sets the type string on the returned config object itself, before conversion, so the
        // built protobuf match point carries "PYTHON_WEB".
        webMatchConfig.setEntryPointTypeString("PYTHON_WEB");
        EntryPointProtobufs.addPythonWebTxMatchPointCfgToTxCfgBuilder(txConfig, webMatchConfig);

        return txConfig.build();
    }

    @Override
    public void handleConfigExtension(PHPAgentProtobufs.ConfigRequest configRequest) {
        // do nothing
    }

    @Override
    public void reportAdditionalMetrics(ICurrentTransactionContext txContext,
                                        PHPAgentProtobufs.BTMetrics btMetrics) {
        // do nothing
    }

    @Override
    public PHPAgentProtobufs.ErrorConfig.Builder notifyErrorConfigChange(ErrorConfiguration errorConfiguration) {
        // The cast means callers must pass a PythonErrorConfiguration; any other
        // ErrorConfiguration subtype fails with ClassCastException.
        return ProtoConversionUtil.constructPythonErrorConfig((PythonErrorConfiguration) errorConfiguration);
    }

    @Override
    public void setLastUpdatedServiceConfiguration(IAppAgentConfigurationRequest appAgentConfigRequest) {
        // nothing to do
    }

    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData) {
        // Do nothing
    }

    @Override
    public PHPAgentProtobufs.ProcessCallGraphRequest attachProcCGReqIfPresent() {
        // Always null, so no process call-graph request is ever attached for Python agents.
        return null;
    }

    @Override
    public void init() {
        // do nothing
    }

    @Override
    public BusinessTransactionType getOverflowBTType(){
        // Overflow transactions are filed under the same web type that the registered entry-point
        // delegate uses.
        return BusinessTransactionType.PYTHON_WEB;
    }

    @Override
    public String getOverflowEntryPointType(){
        return "PYTHON_WEB";
    }

    @Override
    public BackendCfg.BackendConfig constructBackendDiscoveryCfg(Map<String, List<BackendCfg.BackendRule>> backendRuleMap) {
        BackendCfg.BackendConfig.Builder pBackendDiscoveryConfig = BackendCfg.BackendConfig.newBuilder();
        BackendCfg.BackendConfig.Python.Builder pythonCfg = BackendCfg.BackendConfig.Python.newBuilder();
        // Each entry's rule list is routed by its key: "CACHE", "DB" and "HTTP" (the exit-point
        // enum names) and the literal "Mongo DB" each fill their own list. Any other key, for
        // example "Redis", is only logged and its rules are dropped. An empty map gives a Python
        // section with no rules.
        for(Map.Entry<String, List<BackendCfg.BackendRule>> entry : backendRuleMap.entrySet()){
            if(TransactionExitPointType.CACHE.name().equals(entry.getKey())){
                pythonCfg.addAllCacheBackendConfig(entry.getValue());
            }else if(TransactionExitPointType.DB.name().equals(entry.getKey())){
                pythonCfg.addAllDbBackendConfig(entry.getValue());
            }else if(TransactionExitPointType.HTTP.name().equals(entry.getKey())){
                pythonCfg.addAllHttpBackendConfig(entry.getValue());
            }else if("Mongo DB".equals(entry.getKey())){
                pythonCfg.addAllMongodbBackendConfig(entry.getValue());
            }
            else{
                 logger.info("Unknown backend type: "+ entry.getKey());
            }
        }
        // The Python section is set even when it is empty, so the built config always carries a
        // Python definition.
        pBackendDiscoveryConfig.setPythonDefinition(pythonCfg);
        return pBackendDiscoveryConfig.build();
    }

    @Override
    public String getErrorKey(Object callerObject, String methodClassName, String internalName, Object[] args, int callDepth) {
        // Expects args[0] to be a PHPAgentProtobufs.Error. An empty array, or another type, throws
        // instead of returning null.
        PHPAgentProtobufs.Error errorObj = (PHPAgentProtobufs.Error) args[0];
        // Returns null when the error has no threshold set, and also when the threshold matches
        // none of the four cases below. For example, PY_WARNING yields "Python Warning Messages".
        if (errorObj.hasPythonErrorThreshold()) {
            switch (errorObj.getPythonErrorThreshold()) {
                case PY_ERROR:
                    return "Python Error Messages";
                case PY_WARNING:
                    return "Python Warning Messages";
                case PY_INFO:
                    return "Python Info Messages";
                case PY_HTTP_ERROR:
                    return "Python HTTP Error Codes";
            }
        }
        return null;
    }
}
