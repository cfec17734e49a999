/*
 * Keeps the configuration served to connected agents as one immutable, versioned snapshot in a
 * shared atomic reference, and turns configuration pushed from the controller into the protobuf
 * sections of that snapshot. Writers copy the current snapshot into a builder, replace the
 * sections they touch (each replacement stamped with the builder's version, one above its base),
 * and publish the result with compare-and-set, retrying when another writer got there first.
 * Readers call getConfig with the last version they saw. The reply carries the current version,
 * state and uuid, plus only the sections stamped newer than that version, or every section when
 * the caller claims a version above the current one. The nested wrapper classes pair each section
 * with the version at which it last changed, which is what makes that per-section comparison
 * possible.
 */
package com.appdynamics.ee.agent.proxy.config;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.BackendCfg.BackendConfig;
import appdynamics.pb.Common;
import appdynamics.pb.EPType;
import appdynamics.pb.Instrumentation;
import appdynamics.pb.PHPAgentProtobufs;
import appdynamics.pb.PHPAgentProtobufs.AgentIdentity;
import appdynamics.pb.PHPAgentProtobufs.AnalyticsConfig;
import appdynamics.pb.PHPAgentProtobufs.BackendInfo;
import appdynamics.pb.PHPAgentProtobufs.CallgraphConfig;
import appdynamics.pb.PHPAgentProtobufs.ConfigResponse;
import appdynamics.pb.PHPAgentProtobufs.ConfigResponse.AgentState;
import appdynamics.pb.PHPAgentProtobufs.DataGatherer;
import appdynamics.pb.PHPAgentProtobufs.DataGathererBTConfig;
import appdynamics.pb.PHPAgentProtobufs.EUMConfig;
import appdynamics.pb.PHPAgentProtobufs.ErrorConfig;
import appdynamics.pb.PHPAgentProtobufs.InformationPointConfig;
import appdynamics.pb.PHPAgentProtobufs.InstanceTrackingConfig;
import appdynamics.pb.PHPAgentProtobufs.TransactionConfig;
import appdynamics.pb.PHPAgentProtobufs.TransactionInfo;
import appdynamics.pb.TransactionMatchPointConfig;
import appdynamics.pb.TransactionMatchPointConfig.MatchPointConfig;

import com.appdynamics.ee.agent.proxy.ProtoConversionUtil;
import com.appdynamics.ee.agent.proxy.ProxyHealthDataHolder;
import com.appdynamics.ee.agent.proxy.kernel.Proxy;
import com.appdynamics.ee.agent.proxy.kernel.ProxyDelegate;
import org.w3c.dom.Document;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.ProtocolMessageEnum;
import com.googlecode.protobuf.format.JsonFormat;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelState;
import com.fenvetra.ee.agent.appagent.services.objectmonitor.config.boot.ObjectMonitoringServiceConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.AgentBusinessTransaction;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InformationPointRuleContext;
import com.fenvetra.ee.agent.util.bounded.collections.BoundedHashMap;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.ApplicationConfiguration;
import com.fenvetra.ee.controller.api.dto.CallGraphConfiguration;
import com.fenvetra.ee.controller.api.dto.EUMConfiguration;
import com.fenvetra.ee.controller.api.dto.ErrorConfiguration;
import com.fenvetra.ee.controller.api.dto.InfoPointGathererConfig;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.memory.InstanceTrackerConfiguration;
import com.fenvetra.ee.controller.api.dto.serviceendpoint.ServiceEndpointDefinition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.HTTPMethod;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.CookieMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.HTTPParameterMatchData;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.rest.controller.request.BTConfigurations;
import com.fenvetra.ee.rest.controller.request.CustomExitPointDefinitons;
import com.fenvetra.ee.rest.controller.request.DataGathererConfigs;
import com.fenvetra.ee.rest.controller.request.ExcludedBT;
import com.fenvetra.ee.rest.controller.request.MemoryConfigurationInfo;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements both listener interfaces over the one static snapshot, so every instance reads and
 * publishes through the same configReference; analyticsEnabled is the only per-instance state that
 * feeds into a snapshot.
 */
public class ConfigHandler implements IServiceConfigListener, IConfigHandler {
    /**
     * Both this field and the next are read in the static initializer, so the transaction
     * monitoring service must already hold its monitor when this class is first loaded; a null
     * monitor makes the next line throw and class loading fail.
     */
    private static final TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
    /**
     * Registry that supplies the locally registered and the blacklisted business transactions when
     * transaction info is rebuilt.
     */
    private static final IBusinessTransactionRegistry btRegistry = TransactionMonitoringService.getTransactionMonitor().getTransactionRegistry();
    /**
     * Last skew seen by notifySkewChange; it starts at 0, so a first report of 0 publishes
     * nothing.
     */
    private static volatile long oldSkew;

    static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.ConfigHandler");

    /**
     * Hands out the holder itself rather than a snapshot, so callers can read the current Config
     * or publish one of their own with compareAndSet.
     */
    public static AtomicReference<Config> getConfigReference() {
        return configReference;
    }

    /**
     * Starts with an empty Config whose version is the current wall-clock time in milliseconds and
     * whose state is UNREGISTERED; every snapshot built later from a builder or a reset is one
     * version above its base.
     */
    protected final static AtomicReference<Config> configReference = new AtomicReference<Config>(new Config());

    /**
     * Copied into each AnalyticsConfig built by updateAnalyticsConfig; changing it publishes
     * nothing by itself, and takes effect at the next serviceConfigChanged.
     */
    private boolean analyticsEnabled = false;

    public ConfigHandler() {}

    /**
     * Builds the reply to one agent poll and returns it serialized. The snapshot is read once at
     * the start, so every section in the reply comes from the same version even if a writer
     * publishes meanwhile.
     */
    @Override
    public byte[] getConfig(PHPAgentProtobufs.ConfigRequest configReq) {
        // Times the request for the CONFIG health metric; the end is recorded in the finally
        // block, so the measurement is closed on early returns and on exceptions as well.
        ProxyHealthDataHolder.captureStart();
        try {
            long version = configReq.getLastVersion();

            Config config = configReference.get();
            long currentConfigVersion = config.getVersion();

            PHPAgentProtobufs.ConfigResponse.Builder configResp = null;

            // Called on every poll before any version check, so extension handling runs even when
            // the agent is already up to date.
            ProxyDelegate.getProxyDelegate().handleConfigExtension(configReq);

            // Any pending process call graph request is attached further down whether or not the
            // configuration changed, so it also rides on header-only replies.
            PHPAgentProtobufs.ProcessCallGraphRequest procCGReq = ProxyDelegate.getProxyDelegate().attachProcCGReqIfPresent();

            configResp = PHPAgentProtobufs.ConfigResponse.newBuilder();
            configResp.setCurrentVersion(currentConfigVersion);
            configResp.setAgentState(config.getState());
            // The uuid is sent as its decimal string form.
            configResp.setUuid(Long.toString(Proxy.uuid));
            if (configReq.hasRequestID()) {
                configResp.setRequestID(configReq.getRequestID());
            }

            if (procCGReq != null) {
                configResp.setProcessCallGraphReq(procCGReq);
            }

            // The agent is current: it gets only the header fields set above. Example: snapshot
            // version 105 and lastVersion 105 give a reply with version, state, uuid, request id
            // and any call graph request, but no sections.
            if (version == currentConfigVersion) {
                return configResp.build().toByteArray();
            }

            // A lastVersion above the current one cannot come from this snapshot chain, so every
            // section check below is forced true. Example: current 105, request 110,
            // invalidVersion is true and all sections are resent.
            boolean invalidVersion = (version > currentConfigVersion);

            // Identity is added for any version mismatch without a per-section check, with the
            // account and controller GUIDs read from the config channel at send time.
            setAgentIdentity(configResp, config);

            // Each section goes out only when its own stamp is newer than what the agent last saw.
            // Example: lastVersion 102, command stamped 100 and transaction config stamped 103, so
            // the command is skipped and the transaction config is sent.
            if (version < config.getCommand().getVersion() || invalidVersion) {
                setCommand(configResp, config);
            }

            if (version < config.getTransactionConfig().getVersion() || invalidVersion) {
                setTxConfig(configResp, config);
            }

            if (version < config.getTransactionInfo().getVersion() || invalidVersion) {
                setTxInfo(configResp, config);
            }

            if (version < config.getBackendConfig().getVersion() || invalidVersion) {
                setBackendConfig(configResp, config);
            }

            if (version < config.getBackendInfo().getVersion() || invalidVersion) {
                setBackendInfo(configResp, config);
            }

            if (version < config.getErrorConfig().getVersion() || invalidVersion) {
                setErrorConfig(configResp, config);
            }

            if (version < config.getCallgraphConfig().getVersion() || invalidVersion) {
                setCallgraphConfig(configResp, config);
            }

            if (version < config.getEumConfig().getVersion() || invalidVersion) {
                setEUMConfig(configResp, config);
            }

            if (version < config.getSepConfig().getVersion() || invalidVersion) {
                setSEPConfig(configResp, config);
            }

            // Data gatherers are a repeated field, so their stamp and list come from the list
            // wrapper rather than a single message.
            if (version < config.getDataGatherers().getVersion() || invalidVersion) {
                setDataGatherers(configResp, config);
            }

            if (version < config.getInstanceTrackingConfig().getVersion() || invalidVersion) {
                setInstanceTrackingConfig(configResp, config);
            }

            if (version < config.getDataGathererBTConfig().getVersion() || invalidVersion) {
                setDataGathererBTConfig(configResp, config);
            }

            if (version < config.getInformationPointConfig().getVersion() || invalidVersion) {
                setInformationPointConfig(configResp, config);
            }

            if (version < config.getAnalyticsConfig().getVersion() || invalidVersion) {
                setAnalyticsConfig(configResp, config);
            }

            // Skew is a plain number, so once its stamp qualifies a value is written even when it
            // is 0.
            if (version < config.getTimestampSkew().getVersion() || invalidVersion) {
                setTimestampSkew(configResp, config);
            }

            return configResp.build().toByteArray();
        }
        finally {
            ProxyHealthDataHolder.captureEnd(ProxyHealthDataHolder.METRIC.CONFIG);
        }
    }


    /**
     * Works on a copy made by toBuilder, so the stored identity and the snapshot stay unchanged;
     * nothing is added while no identity has been stored.
     */
    private void setAgentIdentity(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        PHPAgentProtobufs.AgentIdentity identity = config.getAgentIdentity().getMessage();
        if (identity != null) {
            PHPAgentProtobufs.AgentIdentity.Builder identityB = identity.toBuilder();
            identityB.setAccountGUID(txMonitor.getConfigChannel().getAccountGUID());
            identityB.setControllerGUID(txMonitor.getConfigChannel().getControllerGUID());
            configResp.setAgentIdentity(identityB.build());
        }
    }

    /**
     * This and the following set helpers copy one section into the reply only when a message
     * exists; a section that was never populated holds a null message and is left out even when
     * its stamp qualifies, as happens for every message section after a reset.
     */
    private void setTxConfig(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        PHPAgentProtobufs.TransactionConfig txConfig = config.getTransactionConfig().getMessage();
        if (txConfig != null) {
            configResp.setTxConfig(txConfig);
        }
    }

    private void setTxInfo(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        PHPAgentProtobufs.TransactionInfo txInfo = config.getTransactionInfo().getMessage();
        if (txInfo != null) {
            configResp.setTxInfo(txInfo);
        }
    }

    /**
     * Custom exit-point backend discovery rules, filled by updateBackendConfig.
     */
    private void setBackendConfig(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        BackendCfg.BackendConfig backendDiscoveryConfig = config.getBackendConfig().getMessage();
        if (backendDiscoveryConfig != null) {
            configResp.setBckConfig(backendDiscoveryConfig);
        }
    }

    /**
     * Backend ids and component resolutions taken from the exit call registry, filled by
     * updateBackendInfo.
     */
    private void setBackendInfo(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        PHPAgentProtobufs.BackendInfo backendInfo = config.getBackendInfo().getMessage();
        if (backendInfo != null) {
            configResp.setBckInfo(backendInfo);
        }
    }

    private void setErrorConfig(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        PHPAgentProtobufs.ErrorConfig errorConfig = config.getErrorConfig().getMessage();
        if (errorConfig != null) {
            configResp.setErrorConfig(errorConfig);
        }
    }

    private void setCallgraphConfig(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        PHPAgentProtobufs.CallgraphConfig callgraphConfig = config.getCallgraphConfig().getMessage();
        if (callgraphConfig != null) {
            configResp.setCallgraphConfig(callgraphConfig);
        }
    }

    private void setEUMConfig(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        PHPAgentProtobufs.EUMConfig eumConfig = config.getEumConfig().getMessage();
        if (eumConfig != null) {
            configResp.setEumConfig(eumConfig);
        }
    }

    /**
     * Service endpoint match rules, filled by updateSEPConfig.
     */
    private void setSEPConfig(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        TransactionMatchPointConfig.MatchPointConfig sepConfig = config.getSepConfig().getMessage();
        if (sepConfig != null) {
            configResp.setSepConfig(sepConfig);
        }
    }

    /**
     * The stored list is added as it is; an empty list adds no entries and a never-set section has
     * a null list that is skipped.
     */
    private void setDataGatherers(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        List<PHPAgentProtobufs.DataGatherer> dataGatherers = config.getDataGatherers().getMessages();
        if (dataGatherers != null) {
            configResp.addAllDataGatherers(dataGatherers);
        }
    }

    private void setDataGathererBTConfig(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        PHPAgentProtobufs.DataGathererBTConfig dataGathererBTConfig = config.getDataGathererBTConfig().getMessage();
        if (dataGathererBTConfig != null) {
            configResp.setDataGathererBTConfig(dataGathererBTConfig);
        }
    }

    /**
     * Instance tracking flag and custom types, filled by updateInstanceTrackingConfig or toggled
     * by updateInstanceTrackingConfigEnabled.
     */
    private void setInstanceTrackingConfig(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        PHPAgentProtobufs.InstanceTrackingConfig instanceTrackingConfig = config.getInstanceTrackingConfig().getMessage();
        if (instanceTrackingConfig != null) {
            configResp.setInstanceTrackingConfig(instanceTrackingConfig);
        }
    }

    private void setInformationPointConfig(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        PHPAgentProtobufs.InformationPointConfig informationPointConfig = config.getInformationPointConfig().getMessage();
        if (informationPointConfig != null) {
            configResp.setInfoPointConfig(informationPointConfig);
        }
    }

    private void setAnalyticsConfig(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        PHPAgentProtobufs.AnalyticsConfig analyticsConfig = config.getAnalyticsConfig().getMessage();
        if (analyticsConfig != null) {
            configResp.setAnalyticsConfig(analyticsConfig);
        }
    }

    /**
     * No null check is needed: a LongWrapper that was never given a skew reads as 0.
     */
    private void setTimestampSkew(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        long timestampSkew = config.getTimestampSkew().getValue();

        configResp.setTimestampSkew(timestampSkew);
    }

    /**
     * The command is filled either by createResetConfig with RESET or through Builder.command.
     */
    private void setCommand(PHPAgentProtobufs.ConfigResponse.Builder configResp, Config config) {
        PHPAgentProtobufs.ConfigResponse.Command command = config.getCommand().getMessage();
        if (command != null)
            configResp.setCommand(command);
    }

    /**
     * Converts the controller's data gatherer settings together with the method gatherer configs
     * derived from them, and replaces the whole list in one step.
     */
    private void updateDataGatherers(Config.Builder configBuilder,
                                     DataGathererConfigs dataGathererConfig,
                                     List<Instrumentation.MethodDataGathererConfig> methodDataGathererConfigs) {
        List<PHPAgentProtobufs.DataGatherer> pDataGatherers =
                ProtoConversionUtil.constructPDataGatherers(dataGathererConfig, methodDataGathererConfigs);
        configBuilder.dataGatherers(pDataGatherers);
    }

    /**
     * Either argument may be null, because serviceConfigChanged calls this when at least one of
     * the two configurations is present.
     */
    private void updateDataGathererBTConfig(Config.Builder configBuilder,
                                            BTConfigurations btConfigurations,
                                            BTConfigurations btNonOriginatingConfigurations) {
        PHPAgentProtobufs.DataGathererBTConfig.Builder pDataGathererBTConfig =
                ProtoConversionUtil.constructPDataGathererBTConfig(btConfigurations, btNonOriginatingConfigurations);
        configBuilder.dataGathererBTConfig(pDataGathererBTConfig.build());
    }

    /**
     * The delegate both reacts to the new error configuration and returns the protobuf form that
     * is stored in the snapshot.
     */
    private void updateErrorConfig(Config.Builder configBuilder, ErrorConfiguration errorConfig) {
        PHPAgentProtobufs.ErrorConfig.Builder pErrorConfig =
                ProxyDelegate.getProxyDelegate().notifyErrorConfigChange(errorConfig);

        configBuilder.errorConfig(pErrorConfig.build());
    }

    /**
     * Replaces the call graph section with the conversion of the controller settings.
     */
    private void updateCallgraphConfig(Config.Builder configBuilder, CallGraphConfiguration phpCallgraphCfg) {
        PHPAgentProtobufs.CallgraphConfig.Builder pCallgraphConfig =
                ProtoConversionUtil.constructPCallgraphConfig(phpCallgraphCfg);

        configBuilder.callgraphConfig(pCallgraphConfig.build());
    }

    /**
     * The global account name is optional and set only when present; the enabled flag and both
     * rule lists are always written, so an empty rule array yields an empty list.
     */
    private void updateEUMConfig(Config.Builder builder, EUMConfiguration eumConfiguration) {
        PHPAgentProtobufs.EUMConfig.Builder eumConfigurationBuilder = PHPAgentProtobufs.EUMConfig.newBuilder();
        String globalAccountName = eumConfiguration.getGlobalAccountName();

        if(globalAccountName != null) {
            eumConfigurationBuilder.setGlobalAccountName(globalAccountName);
        }
        eumConfigurationBuilder.setEnabled(eumConfiguration.isEnabled());

        // Exclude and include rule arrays go through the same servlet rule conversion that service
        // endpoints use.
        ArrayList<TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule> excludeRulesCollection = processEUMBtRules(eumConfiguration.getBtExcludeRules());
        ArrayList<TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule> includeRulesCollection = processEUMBtRules(eumConfiguration.getBtIncludeRules());
        eumConfigurationBuilder.addAllExcludeRules(excludeRulesCollection);
        eumConfigurationBuilder.addAllIncludeRules(includeRulesCollection);

        builder.eumConfig(eumConfigurationBuilder.build());
    }

    /**
     * Does nothing for a null or empty array, which leaves the previous endpoint section and its
     * stamp untouched.
     */
    private void updateSEPConfig(Config.Builder builder, ServiceEndpointDefinition[] sepConfiguration) {
        if (null != sepConfiguration && sepConfiguration.length > 0) {
            // The entry point type of the whole section is taken from the first definition only;
            // valueOf throws IllegalArgumentException when that name is not a constant of
            // EntryPointType.
            String sepEntryPointType = sepConfiguration[0].getEntryPointTypeString();
            TransactionMatchPointConfig.MatchPointConfig.Builder sepConfigBuilder = TransactionMatchPointConfig.MatchPointConfig.newBuilder();
            sepConfigBuilder.setEntryPointType(EPType.EntryPointType.valueOf(sepEntryPointType));
            // The section is published with enabled set to false.
            sepConfigBuilder.setEnabled(false);

            ArrayList<TransactionMatchPointConfig.MatchPointConfig.CustomMatch> customMatchRules = new ArrayList<>();

            for (ServiceEndpointDefinition sepDef : sepConfiguration) {
                // The cast throws ClassCastException for a rule of another type; a definition with
                // no rule is skipped and adds no custom match.
                ServletMatchRule servletMatchRule = (ServletMatchRule) sepDef.getMatchPointRule();

                if (null != servletMatchRule) {
                    TransactionMatchPointConfig.MatchPointConfig.CustomMatch.Builder customMatchBuilder = TransactionMatchPointConfig.MatchPointConfig.CustomMatch.newBuilder();

                    String sepDefName = sepDef.getDefinitionName();
                    if (null != sepDefName) {
                        customMatchBuilder.setBtName(sepDefName);
                    }
                    // Priority is copied from the rule unchanged.
                    customMatchBuilder.setPriority(servletMatchRule.getPriority());

                    // The exclusion flag travels in the match id: 1 for an excluded rule, 0
                    // otherwise. isExcluded must not return null here, since unboxing it would
                    // throw.
                    Boolean isExcluded = servletMatchRule.isExcluded();
                    if (isExcluded) {
                        customMatchBuilder.setId(1);
                    } else {
                        customMatchBuilder.setId(0);
                    }

                    TransactionMatchPointConfig.EntryPointMatchCondition.Builder entryPointMatchBuilder = TransactionMatchPointConfig.EntryPointMatchCondition.newBuilder();
                    // The HTTP part of the condition comes from the shared servlet rule
                    // conversion.
                    TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule.Builder httpMatchBuilder = processServletRule(servletMatchRule);

                    entryPointMatchBuilder.setHttp(httpMatchBuilder.build());
                    customMatchBuilder.setCondition(entryPointMatchBuilder.build());
                    customMatchRules.add(customMatchBuilder.build());
                }
            }
            // If every definition lacked a rule, the section is still published, with no custom
            // definitions.
            sepConfigBuilder.addAllCustomDefinitions(customMatchRules);
            builder.sepConfig(sepConfigBuilder.build());
        }
    }
    /**
     * Rebuilds the information point section from scratch. Each usable entry adds its parsed
     * definition and id to the protobuf and a rule context, keyed by the same id, to a bounded map
     * that is published together with the section.
     */
    private void updateInfoPointConfig(Config.Builder builder, Collection<InfoPointGathererConfig> infoPointConfigs) {
        PHPAgentProtobufs.InformationPointConfig.Builder infoPointConfigBuilder = PHPAgentProtobufs.InformationPointConfig.newBuilder();
        BoundedHashMap<Long, InformationPointRuleContext> infoPointContextMap = new BoundedHashMap<>(10, 1000);

        for (InfoPointGathererConfig config : infoPointConfigs) {
            try {
                // Entries without a JSON definition are skipped without logging.
                if (config.getJsonDefinition() == null) {
                    continue;
                }
                // The JSON is parsed before anything is added, so a parse error leaves no partial
                // entry for that point; the catch below logs it and the loop moves on to the next
                // point.
                Instrumentation.InformationPoint.Builder infoPointBuilder = Instrumentation.InformationPoint.newBuilder();
                JsonFormat jsonFormat = new JsonFormat();
                // To merge a JSON string into the Protobuf message builder.
                jsonFormat.merge(new ByteArrayInputStream(config.getJsonDefinition().getBytes(StandardCharsets.UTF_8)), infoPointBuilder);
                Instrumentation.InformationPoint infoPoint = infoPointBuilder.build();
                infoPointConfigBuilder.addInfoPoints(infoPoint);
                // The long id is narrowed to int for the protobuf list, while the context map
                // keeps the full long as its key.
                infoPointConfigBuilder.addInfoPointIDs((int) config.getId());

                // The context is named by the id's decimal string and carries the point's name and
                // custom metric definitions.
                InformationPointRuleContext infoPointRuleContext = new InformationPointRuleContext(String.valueOf(config.getId()));
                infoPointRuleContext.setName(config.getName());
                infoPointRuleContext.setCustomMetrics(config.getMetricDefinitions());
                infoPointContextMap.put(config.getId(), infoPointRuleContext);
            } catch (Exception e) {
                logger.error("Error converting info point JSON to protobuf: " + e.getMessage());
            }
        }
        // Published even when every entry was skipped, which gives an empty section and an empty
        // map.
        builder.informationPointConfig(infoPointConfigBuilder.build(), infoPointContextMap);
    }

    /**
     * The enabled flag comes from this instance's analyticsEnabled, not from whether the id set is
     * empty.
     */
    private void updateAnalyticsConfig(Config.Builder builder, Set<Long> bts) {
        PHPAgentProtobufs.AnalyticsConfig.Builder config = PHPAgentProtobufs.AnalyticsConfig.newBuilder();

        config.setIsEnabled(analyticsEnabled);
        config.addAllAnalyticsBTIDs(bts);

        builder.analyticsConfig(config.build());
    }

    /**
     * Affects only AnalyticsConfig sections built after this call.
     */
    public void updateAnalyticsEnabled(boolean enabled) {
        analyticsEnabled = enabled;
    }

    /**
     * The on/off flag comes from the object monitoring service setting; the request contributes
     * only the class names of its enabled trackers.
     */
    private void updateInstanceTrackingConfig(Config.Builder builder, MemoryConfigurationInfo memoryConfigurationInfo) {
        PHPAgentProtobufs.InstanceTrackingConfig.Builder config = PHPAgentProtobufs.InstanceTrackingConfig.newBuilder();

        boolean enabled = ObjectMonitoringServiceConfig.isInstanceMonitoringEnabled();
        config.setEnabled(enabled);
        InstanceTrackerConfiguration[] customClasses = memoryConfigurationInfo.getInstanceTrackerConfigs();

        // Disabled trackers are left out. Example: with three trackers of which the second is
        // disabled, the section lists the class names of the first and third.
        for (int i = 0; i < customClasses.length; i++) {
            if (customClasses[i].isEnabled()) {
                config.addCustomTypes(customClasses[i].getPojoClass().getPojoMethod().getClassName());
            }
        }
        builder.instanceTrackingConfig(config.build());
    }

    /**
     * Toggles only the enabled flag of the stored section and keeps its custom type list.
     */
    public void updateInstanceTrackingConfigEnabled(boolean enabled) {
        Config existingConfig = configReference.get();
        Config.Builder configBuilder = new Config.Builder(existingConfig);
        PHPAgentProtobufs.InstanceTrackingConfig instanceTrackingConfig = existingConfig.getInstanceTrackingConfig().getMessage();

        // If no instance tracking section has been stored yet there is nothing to toggle and no
        // snapshot is published.
        if (instanceTrackingConfig != null) {
            PHPAgentProtobufs.InstanceTrackingConfig.Builder config = PHPAgentProtobufs.InstanceTrackingConfig.newBuilder(instanceTrackingConfig);
            config.setEnabled(enabled);

            configBuilder.instanceTrackingConfig(config.build());
            // A single compareAndSet without a retry loop: when another writer has replaced the
            // snapshot since it was read, this call returns without applying the flag.
            configReference.compareAndSet(existingConfig, configBuilder.build());
        }
    }

    /**
     * Publishes a new skew only when it differs from the last reported one, so repeated reports of
     * the same skew do not raise the version and make agents take the full update path.
     */
    public void notifySkewChange(long skew) {
        if (oldSkew != skew) {
            if (logger.isDebugEnabled()) {
                logger.debug("Skew changes reported.");
            }
            oldSkew = skew;
            updateSkew(skew);
        }
    }

    /**
     * Rebuilds backend info from the current exit call registry and publishes it. The method is
     * not synchronized, so the compareAndSet loop is what keeps a concurrent writer's snapshot
     * from being overwritten; on a failed attempt the registry is read again.
     */
    public void notifyBackendInfoChange() {
        boolean didSet;
        do {
            //  Get the existing Config
            Config existingConfig = configReference.get();
            Config.Builder configBuilder = new Config.Builder(existingConfig);
            updateBackendInfo(configBuilder);
            //  Attempt to set the configuration if the existing configuration has not changed
            didSet = configReference.compareAndSet(existingConfig, configBuilder.build());
        } while (!didSet);
    }

    /**
     * Builds the section in three passes over the registry: unresolved backends, resolved backends
     * with their component, and backends moving from resolved back to unresolved.
     */
    private void updateBackendInfo(Config.Builder configBuilder){
        ExitCallRegistry exitCallRegistry = TransactionMonitoringService.getTransactionMonitor().getTransactionRegistry().getExitCallRegistry();
        Map<ExitCallInfo, AExitComponent> unresolvedBackendMap = exitCallRegistry.getUnresolvedBackendMap();
        PHPAgentProtobufs.BackendInfo.Builder backendInfo = PHPAgentProtobufs.BackendInfo.newBuilder();

        for (Map.Entry<ExitCallInfo, AExitComponent> backendEntry : unresolvedBackendMap.entrySet()) {
            // Unresolved entries have no component yet, hence the null component id and the false
            // foreign flag.
            ProtoConversionUtil.addExitCallInfoToBackendInfoBuilder(backendInfo, backendEntry.getKey(), backendEntry.getValue().getBackendId(), null, false);
        }

        Map<ExitCallInfo, AExitComponent> resolvedBackendsMap = exitCallRegistry.getResolvedComponentMap();

        for (Map.Entry<ExitCallInfo, AExitComponent> backendEntry : resolvedBackendsMap.entrySet()) {
            AExitComponent exitComponent = backendEntry.getValue();
            // Resolved entries carry the component id string and whether it names a foreign
            // application.
            String componentID = exitComponent.getComponentIdString();
            boolean componentIsForiegnAppId = exitComponent.isComponentIsAForeignAppId();
            ProtoConversionUtil.addExitCallInfoToBackendInfoBuilder(backendInfo, backendEntry.getKey(), exitComponent.getBackendId(), componentID, componentIsForiegnAppId);
        }

        // Only the backend id of these entries is used; the exit call key is not read.
        Map<ExitCallInfo, AExitComponent> resolvedToUnresolvedBackendsMap = exitCallRegistry.getExitCallVsComponentFromResolvedToUnresolved();
        for (Map.Entry<ExitCallInfo, AExitComponent> backendEntry : resolvedToUnresolvedBackendsMap.entrySet()) {
            AExitComponent exitComponent = backendEntry.getValue();
            ProtoConversionUtil.addResolvedBackendsToBeUnresolvedToBackendInfoBuilder(backendInfo, exitComponent.getBackendId());
        }

        // Always replaces the section, so even an empty registry produces a new, empty backend
        // info stamped with the builder's version.
        configBuilder.backendInfo(backendInfo.build());
    }

    /**
     * Base of every section holder: it records the snapshot version at which the section was last
     * replaced, which getConfig compares with the agent's lastVersion.
     */
    public static class Wrapper {
        private final long version;

        Wrapper(long version) {
            this.version = version;
        }

        public final long getVersion() {
            return version;
        }
    }


    /**
     * Holds one protobuf section; the one-argument constructor marks a section that has never been
     * set, giving a null message that the set helpers skip.
     */
    public static final class MessageWrapper<T extends GeneratedMessageV3> extends Wrapper {
        private final T message;

        MessageWrapper(long version, T message) {
            super(version);
            // Checked only when Java assertions are enabled; the builder setters pass whatever
            // message they receive.
            assert(message != null);
            this.message = message;
        }

        MessageWrapper(long version) {
            super(version);
            this.message = null;
        }

        public T getMessage() {
            return message;
        }
    }


    /**
     * List form used for repeated sections; the list is stored by reference and is null when never
     * set.
     */
    public static final class RepeatedMessageWrapper<T extends GeneratedMessageV3> extends Wrapper {
        private final List<T> messages;

        public RepeatedMessageWrapper(long version, List<T> messages) {
            super(version);
            this.messages = messages;
        }

        public RepeatedMessageWrapper(long version) {
            super(version);
            this.messages = null;
        }

        public List<T> getMessages() {
            return this.messages;
        }
    }


    /**
     * Numeric section used for the skew; an unset value reads as 0.
     */
    public static final class LongWrapper extends Wrapper {
        private final long value;

        LongWrapper(long version, long value) {
            super(version);
            this.value = value;
        }

        LongWrapper(long version) {
            this(version, 0);
        }

        public long getValue() {
            return value;
        }
    }

    /**
     * Enum section used for the command; the message is null until a command is set.
     */
    public static class MessageEnumWrapper<T extends ProtocolMessageEnum> extends Wrapper {
        private final T message;

        MessageEnumWrapper(long version) {
            this(version, null);
        }

        MessageEnumWrapper(long version, T message) {
            super(version);
            this.message = message;
        }

        public T getMessage() {
            return message;
        }
    }

    /**
     * One immutable snapshot: every field is final, and each section keeps the version at which it
     * changed, which can be lower than the snapshot's own version. Example: a snapshot at 105 may
     * hold an error config stamped 101 if no later update touched it.
     */
    public static final class Config {
        private final long version;
        private final MessageWrapper<TransactionConfig> transactionConfig;
        private final MessageWrapper<TransactionInfo> transactionInfo;
        private final MessageWrapper<AgentIdentity> agentIdentity;
        private final MessageWrapper<BackendConfig> backendConfig;
        private final MessageWrapper<BackendInfo> backendInfo;
        private final MessageWrapper<ErrorConfig> errorConfig;
        private final MessageWrapper<CallgraphConfig> callgraphConfig;
        private final MessageWrapper<EUMConfig> eumConfig;
        private final RepeatedMessageWrapper<DataGatherer> dataGatherers;
        private final MessageWrapper<DataGathererBTConfig> dataGathererBTConfig;
        private final MessageWrapper<InstanceTrackingConfig> instanceTrackingConfig;
        private final MessageWrapper<InformationPointConfig> informationPointConfig;
        private final MessageWrapper<AnalyticsConfig> analyticsConfig;
        private final MessageWrapper<MatchPointConfig> sepConfig;
        private final AgentState state;
        private final LongWrapper timestampSkew;
        private final MessageEnumWrapper<ConfigResponse.Command> command;
        /**
         * Serialized reply holding only version and state, computed once in the constructor.
         */
        private final byte[] noNewConfigBytes;
        /**
         * Rule contexts for information points keyed by id; null in a fresh or reset snapshot.
         */
        private final BoundedHashMap<Long, InformationPointRuleContext> infoPointContextMap;

        /**
         * Default snapshot, versioned by wall-clock milliseconds.
         */
        private Config() {
            this(System.currentTimeMillis());
        }

        /**
         * Starts with no command, stamped at the same version as everything else.
         */
        private Config(long initialVersion) {
            this(initialVersion, new MessageEnumWrapper<>(initialVersion));
        }

        /**
         * Creates an empty snapshot: all sections share the given version with no message, the
         * context map is null, state is UNREGISTERED and skew is 0.
         */
        private Config(long version, MessageEnumWrapper<ConfigResponse.Command> command) {
            this(version,
                    new MessageWrapper<>(version),
                    new MessageWrapper<>(version),
                    new MessageWrapper<>(version),
                    new MessageWrapper<>(version),
                    new MessageWrapper<>(version),
                    new MessageWrapper<>(version),
                    new MessageWrapper<>(version),
                    new MessageWrapper<>(version),
                    new RepeatedMessageWrapper<>(version),
                    new MessageWrapper<>(version),
                    new MessageWrapper<>(version),
                    new MessageWrapper<>(version),
                    new MessageWrapper<>(version),
                    new MessageWrapper<>(version),
                    null,
                    AgentState.UNREGISTERED,
                    new LongWrapper(version),
                    command);
        }

        /**
         * Stores the given holders as they are; the builder decides which holders are new and
         * which are carried over from the base.
         */
        private Config(long version,
                               MessageWrapper<TransactionConfig> transactionConfig,
                               MessageWrapper<TransactionInfo> transactionInfo,
                               MessageWrapper<AgentIdentity> agentIdentity,
                               MessageWrapper<BackendConfig> backendConfig,
                               MessageWrapper<BackendInfo> backendInfo,
                               MessageWrapper<ErrorConfig> errorConfig,
                               MessageWrapper<CallgraphConfig> callgraphConfig,
                               MessageWrapper<EUMConfig> eumConfig,
                               RepeatedMessageWrapper<DataGatherer> dataGatherers,
                               MessageWrapper<DataGathererBTConfig> dataGathererBTConfig,
                               MessageWrapper<InstanceTrackingConfig> instanceTrackingConfig,
                               MessageWrapper<InformationPointConfig> informationPointConfig,
                               MessageWrapper<AnalyticsConfig> analyticsConfig,
                               MessageWrapper<MatchPointConfig> sepConfig,
                               BoundedHashMap<Long, InformationPointRuleContext> infoPointContextMap,
                               AgentState state,
                               LongWrapper timestampSkew,
                               MessageEnumWrapper<ConfigResponse.Command> command) {
            this.version = version;
            this.transactionConfig = transactionConfig;
            this.transactionInfo = transactionInfo;
            this.agentIdentity = agentIdentity;
            this.backendConfig = backendConfig;
            this.backendInfo = backendInfo;
            this.errorConfig = errorConfig;
            this.callgraphConfig = callgraphConfig;
            this.eumConfig = eumConfig;
            this.dataGatherers = dataGatherers;
            this.dataGathererBTConfig = dataGathererBTConfig;
            this.instanceTrackingConfig = instanceTrackingConfig;
            this.informationPointConfig = informationPointConfig;
            this.analyticsConfig = analyticsConfig;
            this.sepConfig = sepConfig;
            this.infoPointContextMap = infoPointContextMap;
            this.state = state;
            this.timestampSkew = timestampSkew;
            this.command = command;

            // Precomputes the bytes of a reply that has only version and state.
            ConfigResponse.Builder newNewConfigResponseBuilder = ConfigResponse.newBuilder();
            newNewConfigResponseBuilder.setCurrentVersion(version);
            newNewConfigResponseBuilder.setAgentState(state);

            noNewConfigBytes = newNewConfigResponseBuilder.build().toByteArray();
        }

        private long getVersion() {
            return version;
        }

        private MessageWrapper<TransactionConfig> getTransactionConfig() {
            return transactionConfig;
        }

        private MessageWrapper<TransactionInfo> getTransactionInfo() {
            return transactionInfo;
        }

        private MessageWrapper<AgentIdentity> getAgentIdentity() {
            return agentIdentity;
        }

        private MessageWrapper<BackendConfig> getBackendConfig() {
            return backendConfig;
        }

        private MessageWrapper<BackendInfo> getBackendInfo() {
            return backendInfo;
        }

        private MessageWrapper<ErrorConfig> getErrorConfig() {
            return errorConfig;
        }

        private MessageWrapper<CallgraphConfig> getCallgraphConfig() {
            return callgraphConfig;
        }

        private MessageWrapper<EUMConfig> getEumConfig() {
            return eumConfig;
        }

        private RepeatedMessageWrapper<DataGatherer> getDataGatherers() {
            return dataGatherers;
        }

        private MessageWrapper<DataGathererBTConfig> getDataGathererBTConfig() {
            return dataGathererBTConfig;
        }

        private MessageWrapper<InstanceTrackingConfig> getInstanceTrackingConfig() {
            return instanceTrackingConfig;
        }

        private MessageWrapper<InformationPointConfig> getInformationPointConfig() {
            return informationPointConfig;
        }

        private MessageWrapper<AnalyticsConfig> getAnalyticsConfig() {
            return analyticsConfig;
        }

        private MessageWrapper<MatchPointConfig> getSepConfig() {
            return sepConfig;
        }

        /**
         * Public, so rule contexts can be looked up by id from outside; may return null.
         */
        public BoundedHashMap<Long, InformationPointRuleContext> getInfoPointContextMap() { return infoPointContextMap; }

        private AgentState getState() {
            return state;
        }

        private LongWrapper getTimestampSkew() {
            return timestampSkew;
        }


        private MessageEnumWrapper<ConfigResponse.Command> getCommand() {
            return command;
        }

        private byte[] getNoNewConfigBytes() {
            return noNewConfigBytes;
        }


        /**
         * Makes a fresh empty snapshot one version above the existing one, with the RESET command.
         * Every section is restamped at the new version, so any agent with an older lastVersion
         * receives RESET and a skew of 0, while all message sections are empty and left out.
         * Example: existing version 105 gives a reset snapshot at 106.
         */
        public static Config createResetConfig(Config existingConfig) {
            long newVersion = existingConfig.getVersion() + 1;
            return new Config(newVersion, new MessageEnumWrapper<>(newVersion, ConfigResponse.Command.RESET));
        }

        /**
         * Copy-on-write editor over a base snapshot: it starts with every holder of the base and
         * replaces only those whose setter is called.
         */
        static public class Builder {
            private final Config baseConfig;

            /**
             * Set by every setter; build returns the base unchanged while it is false.
             */
            private boolean dirty;

            /**
             * Fixed at base version plus one when the builder is created, and used as the stamp of
             * every holder replaced through this builder.
             */
            private final long version;
            private MessageWrapper<TransactionConfig> transactionConfig;
            private MessageWrapper<TransactionInfo> transactionInfo;
            private MessageWrapper<AgentIdentity> agentIdentity;
            private MessageWrapper<BackendConfig> backendConfig;
            private MessageWrapper<BackendInfo> backendInfo;
            private MessageWrapper<ErrorConfig> errorConfig;
            private MessageWrapper<CallgraphConfig> callgraphConfig;
            private MessageWrapper<EUMConfig> eumConfig;
            private AgentState state;
            private LongWrapper timestampSkew;
            private MessageEnumWrapper<ConfigResponse.Command> command;
            private RepeatedMessageWrapper<DataGatherer> dataGatherers;
            private MessageWrapper<DataGathererBTConfig> dataGathererBTConfig;
            private MessageWrapper<InstanceTrackingConfig> instanceTrackingConfig;
            private MessageWrapper<InformationPointConfig> informationPointConfig;
            private MessageWrapper<AnalyticsConfig> analyticsConfig;
            private MessageWrapper<MatchPointConfig> sepConfig;
            private BoundedHashMap<Long, InformationPointRuleContext> infoPointContextMap;

            /**
             * Holders are shared with the base rather than copied; each wrapper has only final
             * fields.
             */
            public Builder(Config baseConfig) {
                this.baseConfig = baseConfig;
                this.dirty = false;
                this.version = baseConfig.getVersion() + 1;
                this.transactionConfig = baseConfig.getTransactionConfig();
                this.transactionInfo = baseConfig.getTransactionInfo();
                this.agentIdentity = baseConfig.getAgentIdentity();
                this.backendConfig = baseConfig.getBackendConfig();
                this.backendInfo = baseConfig.getBackendInfo();
                this.errorConfig = baseConfig.getErrorConfig();
                this.callgraphConfig = baseConfig.getCallgraphConfig();
                this.eumConfig = baseConfig.getEumConfig();
                this.dataGatherers = baseConfig.getDataGatherers();
                this.dataGathererBTConfig = baseConfig.getDataGathererBTConfig();
                this.instanceTrackingConfig = baseConfig.getInstanceTrackingConfig();
                this.informationPointConfig = baseConfig.getInformationPointConfig();
                this.analyticsConfig = baseConfig.getAnalyticsConfig();
                this.sepConfig = baseConfig.getSepConfig();
                this.infoPointContextMap = baseConfig.getInfoPointContextMap();
                this.state = baseConfig.getState();
                this.timestampSkew = baseConfig.getTimestampSkew();
                this.command = baseConfig.getCommand();
            }

            public Builder transactionConfig(TransactionConfig txConfig) {
                this.transactionConfig = new MessageWrapper<>(this.version, txConfig);
                dirty = true;
                return this;
            }

            public Builder transactionInfo(TransactionInfo txInfo) {
                this.transactionInfo = new MessageWrapper<>(this.version, txInfo);
                dirty = true;
                return this;
            }

            public Builder agentIdentity(AgentIdentity aIdentity) {
                this.agentIdentity = new MessageWrapper<>(this.version, aIdentity);
                dirty = true;
                return this;
            }

            public Builder backendConfig(BackendConfig backendDiscoveryConfig) {
                this.backendConfig = new MessageWrapper<>(this.version, backendDiscoveryConfig);
                dirty = true;
                return this;
            }

            public Builder backendInfo(BackendInfo backendInfo) {
                this.backendInfo = new MessageWrapper<>(this.version, backendInfo);
                dirty = true;
                return this;
            }

            public Builder errorConfig(ErrorConfig errorConfig) {
                this.errorConfig = new MessageWrapper<>(this.version, errorConfig);
                dirty = true;
                return this;
            }

            public Builder callgraphConfig(CallgraphConfig callgraphConfig) {
                this.callgraphConfig = new MessageWrapper<>(this.version, callgraphConfig);
                dirty = true;
                return this;
            }

            public Builder eumConfig(EUMConfig eumConfig) {
                this.eumConfig = new MessageWrapper<>(this.version, eumConfig);
                dirty = true;
                return this;
            }

            public Builder dataGatherers(List<DataGatherer> dataGatherers) {
                this.dataGatherers = new RepeatedMessageWrapper<>(this.version, dataGatherers);
                dirty = true;
                return this;
            }

            public Builder dataGathererBTConfig(DataGathererBTConfig dataGathererBTConfig) {
                this.dataGathererBTConfig = new MessageWrapper<>(this.version, dataGathererBTConfig);
                dirty = true;
                return this;
            }

            public Builder instanceTrackingConfig(InstanceTrackingConfig instanceTrackingConfig) {
                this.instanceTrackingConfig = new MessageWrapper<>(this.version, instanceTrackingConfig);
                dirty = true;
                return this;
            }

            /**
             * The section and its context map are replaced together, so lookups by id match the
             * ids that agents receive.
             */
            public Builder informationPointConfig(InformationPointConfig informationPointConfig, BoundedHashMap<Long, InformationPointRuleContext> infoPointContextMap) {
                this.informationPointConfig = new MessageWrapper<>(this.version, informationPointConfig);
                this.infoPointContextMap = infoPointContextMap;
                dirty = true;
                return this;
            }

            public Builder analyticsConfig(AnalyticsConfig analyticsConfig) {
                this.analyticsConfig = new MessageWrapper<>(this.version, analyticsConfig);
                dirty = true;
                return this;
            }

            public Builder sepConfig(MatchPointConfig sepConfig) {
                this.sepConfig = new MessageWrapper<>(this.version, sepConfig);
                dirty = true;
                return this;
            }

            /**
             * State carries no stamp of its own; it is written into the header of every reply, so
             * agents see a change on their next poll.
             */
            public Builder setState(AgentState newState) {
                this.state = newState;
                dirty = true;
                return this;
            }

            /**
             * Replacing the skew stamps it with this builder's version, so agents behind that
             * version receive the new value.
             */
            public Builder timestampSkew(long skew) {
                this.timestampSkew = new LongWrapper(this.version, skew);
                dirty = true;
                return this;
            }

            public Builder command(ConfigResponse.Command command) {
                this.command = new MessageEnumWrapper<>(this.version, command);
                dirty = true;
                return this;
            }

            /**
             * With no setter called, the base itself is returned, so a compareAndSet with it
             * succeeds without changing anything and the version does not grow. Example: base 105
             * and nothing set gives the same 105 snapshot; one setter called gives a new snapshot
             * at 106.
             */
            public Config build() {
                if (!dirty) {
                    return baseConfig;
                }
                return new Config(version,
                        transactionConfig,
                        transactionInfo,
                        agentIdentity,
                        backendConfig,
                        backendInfo,
                        errorConfig,
                        callgraphConfig,
                        eumConfig,
                        dataGatherers,
                        dataGathererBTConfig,
                        instanceTrackingConfig,
                        informationPointConfig,
                        analyticsConfig,
                        sepConfig,
                        infoPointContextMap,
                        state,
                        timestampSkew,
                        command);
            }
        }
    }

    /**
     * Replaces the identity with node, tier, account and controller values and the application id
     * parsed from appIDStr, retrying until the publish succeeds.
     */
    @Override
    public synchronized void updateAgentIdentity(long nodeID, long componentID, String appIDStr) {
        boolean didSet;
        do {
            Config existingConfig = configReference.get();
            Config.Builder configBuilder = new Config.Builder(existingConfig);

            AgentIdentity.Builder identityB = AgentIdentity.newBuilder();
            identityB.setNodeID(nodeID);
            identityB.setTierID(componentID);
            identityB.setAccountGUID(txMonitor.getConfigChannel().getAccountGUID());
            identityB.setControllerGUID(txMonitor.getConfigChannel().getControllerGUID());

            // A non-numeric application id is logged and the method returns without publishing, so
            // the previous identity stays. Example: "42" is stored as 42, while "app-42" leaves
            // the snapshot as it was.
            try {
                identityB.setAppID(Long.parseLong(appIDStr));
            } catch (NumberFormatException ex) {
                logger.error("Application ID is not a number");
                return;
            }

            configBuilder.agentIdentity(identityB.build());

            didSet = configReference.compareAndSet(existingConfig, configBuilder.build());
        } while (!didSet);
    }

    /**
     * Sets the skew whatever its value, so even an unchanged skew yields a new version;
     * notifySkewChange filters repeats before calling here.
     */
    public synchronized void updateSkew(long skew) {
        boolean didSet;
        do {
            Config existingConfig = configReference.get();
            Config.Builder configBuilder = new Config.Builder(existingConfig);
            configBuilder.timestampSkew(skew);
            didSet = configReference.compareAndSet(existingConfig, configBuilder.build());
        } while (!didSet);
    }

    /**
     * Maps the configuration channel state to an agent state and publishes it; setState always
     * marks the builder dirty, so a new version appears even when the state is unchanged.
     */
    @Override
    public synchronized void updateState(IConfigurationChannelState configState) {
        boolean didSet;
        do {
            Config existingConfig = configReference.get();
            Config.Builder configBuilder = new Config.Builder(existingConfig);
            configBuilder.setState(getState(configState));
            didSet = configReference.compareAndSet(existingConfig, configBuilder.build());
        } while (!didSet);
    }

    /**
     * Swaps in a reset snapshot, discarding every section of the current one.
     */
    @Override
    public synchronized void updateRESET() {
        boolean didSet;
        do {
            Config existingConfig = configReference.get();
            Config newConfig = Config.createResetConfig(existingConfig);
            didSet = configReference.compareAndSet(existingConfig, newConfig);
        } while (!didSet);
    }

    /**
     * Marks the agent DISABLED while keeping every section.
     */
    @Override
    public synchronized void setStateToDisabled() {
        boolean didSet;
        do {
            Config existingConfig = configReference.get();
            Config.Builder configBuilder = new Config.Builder(existingConfig);
            configBuilder.setState(AgentState.DISABLED);
            didSet = configReference.compareAndSet(existingConfig, configBuilder.build());
        } while (!didSet);
    }

    /**
     * Rebuilds transaction info on notification, with the same retry loop as the other publishers;
     * it is not synchronized, so the loop alone guards against concurrent writers.
     */
    public void notifyTxInfoChange(){
        boolean didSet;
        do {
            //  Get the existing Config
            Config existingConfig = configReference.get();
            Config.Builder configBuilder = new Config.Builder(existingConfig);
            updateTransactionInfo(configBuilder);
            //  Attempt to set the configuration if the existing configuration has not changed
            didSet = configReference.compareAndSet(existingConfig, configBuilder.build());
        } while (!didSet);
    }

    /**
     * Builds transaction info in three passes: locally registered business transactions, then
     * exclusions from the monitor, then the registry's blacklisted transactions; exclusions and
     * blacklisted entries share one conversion.
     */
    public  void updateTransactionInfo(Config.Builder configBuilder) {

        // This local monitor shadows the static field of the same name.
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        TransactionInfo.Builder txInfo = TransactionInfo.newBuilder();

        addFromRegisteredTransactions(txInfo);

        Set<ExcludedBT> excludedBTSet = txMonitor.getExcludedBTs();

        // A null exclusion set is skipped; the blacklist collection is iterated without a null
        // check.
        if (excludedBTSet != null) {
            for (ExcludedBT excludedBT : excludedBTSet) {
                ProtoConversionUtil.addBlackListedAndExcludedBTToTransactionInfoBuilder(txInfo, excludedBT.getName(), excludedBT.getEntryPointTypeString());
            }
        }

        Collection<BTInfo> blackListBTCollection = btRegistry.getBlackListedTransactions();

        for (BTInfo blackListedBT : blackListBTCollection) {
            ProtoConversionUtil.addBlackListedAndExcludedBTToTransactionInfoBuilder(txInfo, blackListedBT.getInternalName(), blackListedBT.getType());
        }

        // Always replaces the section, even when all three sources are empty.
        configBuilder.transactionInfo(txInfo.build());
    }

    /**
     * Each transaction in the local registry map becomes one registered entry.
     */
    private void addFromRegisteredTransactions(TransactionInfo.Builder txInfo) {
        ADConcurrentHashMap<Long, AgentBusinessTransaction> localRegisteredTransactions = btRegistry.getLocalRegisteredTransactions();

        for (AgentBusinessTransaction agentBusinessTransaction : localRegisteredTransactions.values()) {
            ProtoConversionUtil.addRegisteredBTToTransactionInfoBuilder(txInfo, agentBusinessTransaction);
        }
    }


    /**
     * Parses only to test the text: null input gives null without logging, and a parse error is
     * logged at warn level with the full XML text and also gives null.
     */
    private Document safeGetXMLDocumentFromString(String xml, String docType) {
        if (xml == null) return null;
        try {
            return XMLParseUtility.getXmlDocumentFromString(xml);
        } catch (Exception e) {
            logger.warn("Error in parsing " + docType + " XML\n" + xml, e);
            return null;
        }
    }

    /**
     * Registering maps to REGISTERED, Unregistered to UNREGISTERED and Initialized to INITIALIZED;
     * any other state, including null, falls back to UNREGISTERED.
     */
    private AgentState getState(IConfigurationChannelState configState) {
        if (configState instanceof ConfigurationChannel.RegisteringConfigurationState) {
            return AgentState.REGISTERED;
        }
        else if (configState instanceof ConfigurationChannel.UnregisteredConfigurationState) {
            return AgentState.UNREGISTERED;
        }
        else if (configState instanceof ConfigurationChannel.InitializedConfigurationState) {
            return AgentState.INITIALIZED;
        }
        else {
            return AgentState.UNREGISTERED;
        }
    }

    /**
     * True as soon as the request lists a set of deleted ids under this entity type's name from
     * EnumHelper; an empty set still counts, while a missing map or missing key gives false.
     */
    private static boolean hasDeletedEntities(IAppAgentConfigurationRequest serviceConfigData, EntityType entityType) {
        Map<String, Set<Long>> deletedEntitiesMap = serviceConfigData.getDeletedEntities();
        if (deletedEntitiesMap == null) return false;
        Set<Long> deletedEntities = deletedEntitiesMap.get(EnumHelper.getNameForEnumConstant(entityType, entityType));
        if (deletedEntities == null) return false;
        return true;
    }

    /**
     * Applies one controller push. Each section is rebuilt only when its part of the request is
     * present, and all changes land in a single new snapshot, so agents see them together under
     * one version.
     */
    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest serviceConfigData) {
        boolean didSet;
        do {
            //  Get the existing Config
            Config existingConfig = configReference.get();

            Config.Builder configBuilder = new Config.Builder(existingConfig);

            // The parsed document serves only as a presence and validity test; the transaction
            // config itself comes from the delegate.
            Document txConfigDoc = safeGetXMLDocumentFromString(
                    serviceConfigData.getMatchPointConfigurations(), "Transaction Config");

            if (logger.isDebugEnabled()) {
                logger.debug(" Service Config received " + serviceConfigData.getMatchPointConfigurations());
            }


            if (txConfigDoc != null) {
                ProxyDelegate proxyDelegate = ProxyDelegate.getProxyDelegate();
                TransactionConfig txConfig = proxyDelegate.notifyTxConfigChange();
                configBuilder.transactionConfig(txConfig);
            }

            // Transaction info is rebuilt when exclusions arrive or business transactions were
            // deleted.
            if (serviceConfigData.getBTNameExcludes() != null || hasDeletedEntities(serviceConfigData, EntityType.BUSINESS_TRANSACTION)) {
                updateTransactionInfo(configBuilder);
            }

            // Backend info is rebuilt when unresolved backend data, deleted backends or a binary
            // information point config is present.
            if (serviceConfigData.getUnResolvedBackendCallInfosMap() != null || hasDeletedEntities(serviceConfigData, EntityType.BACKEND) || serviceConfigData.getBinaryIPConfig() != null) {
                updateBackendInfo(configBuilder);
            }

            if (serviceConfigData.getErrorConfig() != null) {
                updateErrorConfig(configBuilder, serviceConfigData.getErrorConfig());
            }

            // Method gatherer configs are derived from the same data gatherer settings before
            // conversion.
            if (serviceConfigData.getDataGathererConfigurations() != null) {
                updateDataGatherers(configBuilder,
                        serviceConfigData.getDataGathererConfigurations(),
                        DataGathererHandler.getMethodDataGathererConfigs(serviceConfigData.getDataGathererConfigurations()));
            }

            if (serviceConfigData.getBTConfigurations() != null || serviceConfigData.getNonOriginatingBTConfiguration() != null) {
                updateDataGathererBTConfig(configBuilder,
                        serviceConfigData.getBTConfigurations(),
                        serviceConfigData.getNonOriginatingBTConfiguration());
            }

            // Call graph and end user monitoring settings are read from the application
            // configuration, each only when present.
            ApplicationConfiguration applicationConfiguration = serviceConfigData.getApplicationConfiguration();
            if (applicationConfiguration != null) {
                if (applicationConfiguration.getCallGraphConfiguration() != null) {
                    updateCallgraphConfig(configBuilder, applicationConfiguration.getCallGraphConfiguration());
                }
                EUMConfiguration eumConfig = applicationConfiguration.getEumConfiguration();
                if (eumConfig != null) {
                    updateEUMConfig(configBuilder, eumConfig);
                }
            }

            if (serviceConfigData.getInfoPointGathererConfigurations() != null) {
                updateInfoPointConfig(configBuilder, serviceConfigData.getInfoPointGathererConfigurations().getInfoPointGathererConfigs());
            }

            // Analytics is rebuilt on every push, so the builder is always dirty and each call
            // produces a new snapshot version. The raw cast takes the config objects to be Long
            // ids.
            Set<Long> analyticsBTs = (Set) serviceConfigData.getAnalyticsEnabledBTs().getConfigObjects();
            updateAnalyticsConfig(configBuilder, analyticsBTs);

            CustomExitPointDefinitons customExitPointDefs = serviceConfigData.getCustomExitPointDefinitons();
            // Backend config is replaced only for a non-empty list of custom exit point rules; an
            // empty list keeps the previous rules and their stamp.
            if (customExitPointDefs != null && customExitPointDefs.getBackendConfigs() != null && customExitPointDefs.getBackendConfigs().size() != 0) {
                updateBackendConfig(configBuilder, customExitPointDefs.getBackendConfigs());

            }

            // The same null and empty check also guards the inside of updateSEPConfig.
            ServiceEndpointDefinition[] sepConfig = serviceConfigData.getServiceEndPointDefinitions();
            if (sepConfig != null && sepConfig.length > 0) {
                updateSEPConfig(configBuilder, sepConfig);
            }

            if (serviceConfigData.getMemoryConfigurationInfo() != null) {
                MemoryConfigurationInfo memoryConfigurationInfo = serviceConfigData.getMemoryConfigurationInfo();
                updateInstanceTrackingConfig(configBuilder, memoryConfigurationInfo);
            }

            // The delegate is told about the push inside the loop, so after a failed compareAndSet
            // it runs again, along with every conversion and delegate call above.
            ProxyDelegate.getProxyDelegate().serviceConfigChanged(serviceConfigData);

            //  Attempt to set the configuration if the existing configuration has not changed
            didSet = configReference.compareAndSet(existingConfig, configBuilder.build());
        } while (!didSet);
    }

    /**
     * Converts the custom exit point discovery rules into one backend config section.
     */
    private void updateBackendConfig(Config.Builder configBuilder, Collection<BackendDiscoveryConfig> backendConfigs) {
        BackendConfig backendDiscoveryConfig =
                BackendConfigHandler.constructBackendDiscoveryConfig(backendConfigs);
        configBuilder.backendConfig(backendDiscoveryConfig);
    }

    /**
     * Only records the request with the delegate; the snapshot is not changed here.
     */
    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest appAgentConfigRequest) {
        ProxyDelegate.getProxyDelegate().setLastUpdatedServiceConfiguration(appAgentConfigRequest);
    }


    /**
     * Turns one string match into a condition with its match type and a single pattern; a null
     * match gives null, and callers then leave the key or value unset.
     */
    @SuppressWarnings("Since15")
    private Common.StringMatchCondition.Builder builderFunction(StringMatch item) {
        if (item == null) {
            return null;
        }

        Common.StringMatchCondition.Builder itemBuilder = Common.StringMatchCondition.newBuilder();
        itemBuilder.setType(ConfigUtil.getStringMatchType(item.getMatchType()));
        itemBuilder.addAllMatchStrings(Collections.singletonList(item.getMatchPattern()));

        return itemBuilder;
    }

    /**
     * Converts a servlet rule field by field; any part absent from the rule is left unset in the
     * HTTP match rule.
     */
    @SuppressWarnings("Since15")
    private TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule.Builder processServletRule(ServletMatchRule servletRule) {
        TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule.Builder httpMatchRuleBuilder = TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule.newBuilder();

        HTTPMethod method = servletRule.getHttpMethod();

        if (method != null) {
            // The HTTP method is mapped by constant name, so both enums must share names; valueOf
            // throws IllegalArgumentException otherwise.
            httpMatchRuleBuilder.setMethod(TransactionMatchPointConfig.HTTPMethod.valueOf(method.name()));
        }
        // URI, host and port each become a condition with one pattern, built the same way
        // builderFunction builds one.
        StringMatch uri = servletRule.getUri();
        if (uri != null) {
            Common.StringMatchCondition.Builder uriBuilder = Common.StringMatchCondition.newBuilder();
            uriBuilder.setType(ConfigUtil.getStringMatchType(uri.getMatchType()));
            uriBuilder.addAllMatchStrings(Collections.singletonList(uri.getMatchPattern()));
            httpMatchRuleBuilder.setUri(uriBuilder.build());
        }

        StringMatch host = servletRule.getHost();
        if (host != null) {
            Common.StringMatchCondition.Builder hostBuilder = Common.StringMatchCondition.newBuilder();
            hostBuilder.setType(ConfigUtil.getStringMatchType(host.getMatchType()));
            hostBuilder.addAllMatchStrings(Collections.singletonList(host.getMatchPattern()));
            httpMatchRuleBuilder.setHost(hostBuilder.build());
        }

        StringMatch port = servletRule.getPort();
        if (port != null) {
            Common.StringMatchCondition.Builder portBuilder = Common.StringMatchCondition.newBuilder();
            portBuilder.setType(ConfigUtil.getStringMatchType(port.getMatchType()));
            portBuilder.addAllMatchStrings(Collections.singletonList(port.getMatchPattern()));
            httpMatchRuleBuilder.setPort(portBuilder.build());
        }

        // Parameters become key-value matches whose type is mapped by enum constant name, with key
        // and value set only when present.
        HTTPParameterMatchData[] params = servletRule.getParameters();
        if (params != null && params.length > 0) {

            for (HTTPParameterMatchData param : params) {

                TransactionMatchPointConfig.KeyValueMatch.Builder paramBuilder = TransactionMatchPointConfig.KeyValueMatch.newBuilder();
                paramBuilder.setType(TransactionMatchPointConfig.KeyValueMatch.Type.valueOf(param.getMatchType().name()));

                Common.StringMatchCondition.Builder paramNameBuilder = builderFunction(param.getName());
                Common.StringMatchCondition.Builder paramValueBuilder = builderFunction(param.getValue());

                if (paramNameBuilder != null) {
                    paramBuilder.setKey(paramNameBuilder.build());
                }

                if (paramValueBuilder != null) {
                    paramBuilder.setValue(paramValueBuilder.build());
                }

                httpMatchRuleBuilder.addParams(paramBuilder.build());
            }
        }

        // Cookies follow the same key-value pattern as parameters.
        CookieMatchData[] cookies = servletRule.getCookies();
        if (cookies != null && cookies.length > 0) {

            for (CookieMatchData cookie : cookies) {
                TransactionMatchPointConfig.KeyValueMatch.Builder cookieBuilder = TransactionMatchPointConfig.KeyValueMatch.newBuilder();
                cookieBuilder.setType(TransactionMatchPointConfig.KeyValueMatch.Type.valueOf(cookie.getMatchType().name()));

                Common.StringMatchCondition.Builder cookieNameBuilder = builderFunction(cookie.getName());
                Common.StringMatchCondition.Builder cookieValueBuilder = builderFunction(cookie.getValue());

                if (cookieNameBuilder != null) {
                    cookieBuilder.setKey(cookieNameBuilder.build());
                }

                if (cookieValueBuilder != null) {
                    cookieBuilder.setValue(cookieValueBuilder.build());
                }

                httpMatchRuleBuilder.addCookies(cookieBuilder.build());
            }
        }

        // Headers use the same parameter match data type and the same conversion.
        HTTPParameterMatchData[] headers = servletRule.getHeaders();
        if (headers != null && headers.length > 0) {

            for (HTTPParameterMatchData header : headers) {
                TransactionMatchPointConfig.KeyValueMatch.Builder headerBuilder = TransactionMatchPointConfig.KeyValueMatch.newBuilder();
                headerBuilder.setType(TransactionMatchPointConfig.KeyValueMatch.Type.valueOf(header.getMatchType().name()));

                Common.StringMatchCondition.Builder headerNameBuilder = builderFunction(header.getName());
                Common.StringMatchCondition.Builder headerValueBuilder = builderFunction(header.getValue());

                if (headerNameBuilder != null) {
                    headerBuilder.setKey(headerNameBuilder.build());
                }

                if (headerValueBuilder != null) {
                    headerBuilder.setValue(headerValueBuilder.build());
                }

                httpMatchRuleBuilder.addHeaders(headerBuilder.build());
            }
        }

        // Rule properties are copied as plain name and value pairs.
        NameValuePair[] properties = servletRule.getRuleProperties();
        if (null != properties && properties.length > 0) {
            for (NameValuePair property : properties) {
                Common.NameValuePair.Builder propertyBuilder = Common.NameValuePair.newBuilder();
                propertyBuilder.setName(property.getName());
                propertyBuilder.setValue(property.getValue());
                httpMatchRuleBuilder.addProperties(propertyBuilder.build());
            }
        }

        // Returned unbuilt so callers can build it where they embed it.
        return httpMatchRuleBuilder;
    }

    /**
     * Converts each rule with processServletRule, keeping their order; an empty array gives an
     * empty list.
     */
    @SuppressWarnings("Since15")
    private ArrayList<TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule> processEUMBtRules(ServletMatchRule[] eumBtRules) {
        ArrayList<TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule> eumBtRulesCollection = new ArrayList<>();

        for (ServletMatchRule eumBtRule : eumBtRules) {
            TransactionMatchPointConfig.EntryPointMatchCondition.HTTPMatchRule.Builder httpMatchRuleBuilder = processServletRule(eumBtRule);
            eumBtRulesCollection.add(httpMatchRuleBuilder.build());
        }

        return eumBtRulesCollection;
    }
}
