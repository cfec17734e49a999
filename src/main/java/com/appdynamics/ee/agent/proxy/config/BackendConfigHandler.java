/*
 * Turns a collection of backend discovery configs into a BackendCfg.BackendConfig by grouping the
 * enabled configs by exit point type, or by subtype string for CUSTOM, and sorting each group by
 * priority. For each config, a type-specific construct*Rule method starts from constructRule's
 * common fields, adds an optional match rule made of string match conditions, and adds a naming
 * rule made of expression nodes. constructExpressionNode builds those naming expressions from
 * naming options and actions as a small tree of entity, split, regex capture, getter and merge
 * nodes. The sorted groups are flattened into lists and handed to ProxyDelegate, while three
 * public helpers build one-rule lists directly. All methods are static, and the only shared object
 * is the stateless PriorityComparator singleton.
 */
package com.appdynamics.ee.agent.proxy.config;

import appdynamics.pb.BackendCfg;
import appdynamics.pb.Common;
import appdynamics.pb.Instrumentation;
import appdynamics.pb.Instrumentation.EntityCollector;
import appdynamics.pb.Instrumentation.ExpressionNode;
import appdynamics.pb.Instrumentation.Operator;
import appdynamics.pb.Instrumentation.Segments;

import com.appdynamics.ee.agent.proxy.kernel.ProxyDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryCondition;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendDiscoveryConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BackendIdentityOption;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.string.ArrayEncoder;
import com.fenvetra.ee.util.string.StringOperations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Stateless utility: every member is static, so the conversion methods can be called from any
 * thread without an instance.
 */
public class BackendConfigHandler
{
    /**
     * Problems in the input go here instead of being thrown: warnings for unsupported exit types,
     * and errors for unknown property names or regex groups that fail to parse. The offending
     * entry is then skipped.
     */
    protected static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.proxy.BackendConfigHandler");

    /**
     * Separator for the integer lists in the segment-numbers and regexp-groups actions; a value of
     * "1,3" is parsed into the integers 1 and 3.
     */
    private static final String DELIMITER_COMMA = ",";
    /**
     * An escaped period, the regular-expression form of a literal dot, passed to ArrayEncoder to
     * break a getter chain such as "a.b" into its field names.
     */
    private static final String DELIMITER_PERIOD = "\\.";
    /**
     * Split delimiter used when a use-segments option has no split-delimiter action, so a URL-like
     * value is cut at each slash.
     */
    private static final String DELIMITER_SLASH = "/";
    /**
     * Merge delimiter used after a split or regex capture when no merge-delimiter action with a
     * non-empty value exists.
     */
    private static final String DEFAULT_DELIMITER_MERGE = "-";

    //Wrapper to hold all backend per type of exit call and sort the different rules individually
    public static class BackendRuleWrapper
    {

        /**
         * Id of the source discovery config. PriorityComparator uses it only to order rules that
         * have the same priority.
         */
        private long id;
        /**
         * The finished rule. Its message is built without the config id, which is why the wrapper
         * carries the id beside it for sorting.
         */
        private BackendCfg.BackendRule backendRule;

        public BackendRuleWrapper(long id, BackendCfg.BackendRule backendRule)
        {
            this.id = id;
            this.backendRule = backendRule;
        }

        public long getId()
        {
            return id;
        }

        public BackendCfg.BackendRule getBackendRule()
        {
            return backendRule;
        }
    }

    /**
     * Two passes. The first skips disabled configs, builds one wrapped rule per supported config,
     * and files it in a priority-sorted set under its type key. The second copies each set into a
     * list in sorted order. An empty collection yields an empty map for ProxyDelegate. Configs
     * with unsupported types are logged and dropped rather than failing the whole conversion.
     */
    public static BackendCfg.BackendConfig constructBackendDiscoveryConfig(Collection<BackendDiscoveryConfig>  backendDiscoveryConfigs)
    {
        // Keys are TransactionExitPointType names such as "HTTP" for the built-in types, or the
        // raw subtype string for CUSTOM configs. The values are sets ordered by
        // PriorityComparator.
        Map<String, TreeSet<BackendRuleWrapper>> map = new HashMap<String, TreeSet<BackendRuleWrapper>>();
        for (BackendDiscoveryConfig backendDiscoveryConfig : backendDiscoveryConfigs)
        {

            // Disabled configs produce no rule at all, not even an empty one, so they are absent
            // from the result.
            if (!backendDiscoveryConfig.isDiscoveryEnabled())
                continue;

            // The exit point type arrives as a string and is compared with the enum constant's
            // name(). A config whose type is "CACHE" goes here, and its rule is filed under the
            // key "CACHE".
            if (TransactionExitPointType.CACHE.name().equals(backendDiscoveryConfig.getExitPointType()))
            {
                getValueFromMap(TransactionExitPointType.CACHE.name(), map).add(constructCacheRule(backendDiscoveryConfig));
            }

            /*TODO : use polymorphism instead of this chain to construct different backends */
            else if (TransactionExitPointType.DB.name().equals(backendDiscoveryConfig.getExitPointType()))
            {
                getValueFromMap(TransactionExitPointType.DB.name(), map).add(constructDBRule(backendDiscoveryConfig));
            }
            else if (TransactionExitPointType.HTTP.name().equals(backendDiscoveryConfig.getExitPointType()))
            {
                getValueFromMap(TransactionExitPointType.HTTP.name(), map).add(constructHttpRule(backendDiscoveryConfig));
            }
            else if (TransactionExitPointType.WEB_SERVICE.name().equals(backendDiscoveryConfig.getExitPointType()))
            {
                getValueFromMap(TransactionExitPointType.WEB_SERVICE.name(), map).add(constructWebServiceRule(backendDiscoveryConfig));
            }
            else if( TransactionExitPointType.RABBITMQ.name().equals(backendDiscoveryConfig.getExitPointType()))
            {
                getValueFromMap(TransactionExitPointType.RABBITMQ.name(), map).add(constructRabbitmqRule(backendDiscoveryConfig));
            }
            else if(TransactionExitPointType.CUSTOM.name().equals(backendDiscoveryConfig.getExitPointType()) && "MODULE".equals(backendDiscoveryConfig.getExitPointSubType()))
            {
                // CUSTOM configs are told apart only by exact subtype strings. A CUSTOM config
                // with subtype "MODULE" is filed under "MODULE", and a CUSTOM config with any
                // subtype not listed below falls through to the warning.
                getValueFromMap("MODULE", map).add(constructModuleRule(backendDiscoveryConfig));
            }
            else if(TransactionExitPointType.CUSTOM.name().equals(backendDiscoveryConfig.getExitPointType()) && "Mongo DB".equals(backendDiscoveryConfig.getExitPointSubType()))
            {
                getValueFromMap("Mongo DB", map).add(constructMongoDbRule(backendDiscoveryConfig));
            }
            else if (TransactionExitPointType.CUSTOM.name().equals(backendDiscoveryConfig.getExitPointType())
                && "Amazon Web Services".equals(backendDiscoveryConfig.getExitPointSubType()))
            {
                getValueFromMap("Amazon Web Services", map).add(constructAmazonWebServicesRule(backendDiscoveryConfig));
            }
            else if (TransactionExitPointType.CUSTOM.name().equals(backendDiscoveryConfig.getExitPointType()) && "Couchbase".equals(
                backendDiscoveryConfig.getExitPointSubType()))
            {
                getValueFromMap("Couchbase", map).add(constructCouchBaseRule(backendDiscoveryConfig));
            }
            else if(TransactionExitPointType.CUSTOM.name().equals(backendDiscoveryConfig.getExitPointType()) && "Cassandra CQL".equals(backendDiscoveryConfig.getExitPointSubType()))
            {
                getValueFromMap("Cassandra CQL", map).add(constructCassandraRule(backendDiscoveryConfig));
            }
            else
            {
                // Reached for any type or CUSTOM subtype without a matching branch. The config is
                // ignored after the warning.
                logger.warn("Unsupported backend configuration for exit type: " + backendDiscoveryConfig.getExitPointType());
            }
        }

        // The sets were needed only for ordering. Each one becomes a plain list whose capacity
        // equals the set size.
        Map<String, List<BackendCfg.BackendRule>> newMap = new HashMap<String, List<BackendCfg.BackendRule>>(map.size());
        for (Map.Entry<String, TreeSet<BackendRuleWrapper>> entry : map.entrySet())
        {

            List<BackendCfg.BackendRule> backendRuleList = new ArrayList<BackendCfg.BackendRule>(entry.getValue().size());
            // TreeSet iteration follows the comparator, so each list holds its rules highest
            // priority first, with ties ordered by ascending config id.
            for (BackendRuleWrapper wrapper : entry.getValue())
                backendRuleList.add(wrapper.getBackendRule());
            newMap.put(entry.getKey(), backendRuleList);
        }
        // The keyed, ordered lists are handed to the proxy delegate, which builds the final
        // BackendConfig message.
        return ProxyDelegate.getProxyDelegate().constructBackendDiscoveryCfg(newMap);
    }

    /**
     * Get-or-create for the grouping map: the first rule of a type creates that type's sorted set,
     * and later rules reuse it. The method always returns a non-null set that is already stored in
     * the map.
     */
    private static TreeSet<BackendRuleWrapper> getValueFromMap(String key, Map<String, TreeSet<BackendRuleWrapper>> map)
    {
        TreeSet<BackendRuleWrapper> set = map.get(key);
        if( set == null)
        {
            // Every set shares the one comparator instance. That works because the comparator
            // keeps no state.
            TreeSet<BackendRuleWrapper> value = new TreeSet<BackendRuleWrapper>( PriorityComparator.getInstance());
            map.put(key, value);
            set = value;
        }
        return set;
    }


    /**
     * Builds the rule for one config through constructAmazonWebServicesRule and returns it as a
     * one-element list. Unlike the main method, it does not check isDiscoveryEnabled or the exit
     * point type. The single-entry TreeSet has nothing to sort, so the list is simply [rule].
     */
    public static List<BackendCfg.BackendRule> getAwsBackendRuleList(BackendDiscoveryConfig config)
    {
        TreeSet<BackendRuleWrapper> awsRulesWrapper = new TreeSet<BackendRuleWrapper>(PriorityComparator.getInstance());
        BackendRuleWrapper awsBckRuleWrapper = constructAmazonWebServicesRule(config);
        awsRulesWrapper.add(awsBckRuleWrapper);
        List<BackendCfg.BackendRule> awsBackendRuleList = new ArrayList<BackendCfg.BackendRule>(awsRulesWrapper.size());
        for (BackendRuleWrapper wrapper : awsRulesWrapper)
            awsBackendRuleList.add(wrapper.getBackendRule());
        return awsBackendRuleList;
    }


    /**
     * Same one-element pattern as getAwsBackendRuleList, built with constructCouchBaseRule. The
     * discovery-enabled flag is not checked.
     */
    public static List<BackendCfg.BackendRule> getCouchBaseBackendRuleList(BackendDiscoveryConfig config)
    {
        TreeSet<BackendRuleWrapper> couchBaseRulesWrapper = new TreeSet<BackendRuleWrapper>(PriorityComparator.getInstance());
        BackendRuleWrapper couchBaseBckRuleWrapper = constructCouchBaseRule(config);
        couchBaseRulesWrapper.add(couchBaseBckRuleWrapper);
        List<BackendCfg.BackendRule> couchBaseBackendRuleList = new ArrayList<BackendCfg.BackendRule>(couchBaseRulesWrapper.size());
        for (BackendRuleWrapper wrapper : couchBaseRulesWrapper)
            couchBaseBackendRuleList.add(wrapper.getBackendRule());
        return couchBaseBackendRuleList;
    }

    /**
     * Same one-element pattern, built with constructCassandraRule for a single config. The
     * discovery-enabled flag is not checked.
     */
    public static List<BackendCfg.BackendRule> getCassandraBackendRuleList(BackendDiscoveryConfig config)
    {
        TreeSet<BackendRuleWrapper> cassandraRulesWrapper = new TreeSet<BackendRuleWrapper>(PriorityComparator.getInstance());
        BackendRuleWrapper cassandraBckRuleWrapper = constructCassandraRule(config);
        cassandraRulesWrapper.add(cassandraBckRuleWrapper);
        List<BackendCfg.BackendRule> cassandraBackendRuleList = new ArrayList<BackendCfg.BackendRule>(cassandraRulesWrapper.size());
        for (BackendRuleWrapper wrapper : cassandraRulesWrapper)
            cassandraBackendRuleList.add(wrapper.getBackendRule());
        return cassandraBackendRuleList;
    }

    /**
     * Orders wrapped rules by descending priority, then by ascending id. compare never returns 0,
     * so a TreeSet using it never treats two wrappers as duplicates and keeps every rule added,
     * even two with the same priority and id.
     */
    private static class PriorityComparator implements Comparator<BackendRuleWrapper>
    {

        /**
         * Created eagerly when the class loads. It has no fields, so one shared instance can serve
         * all sets.
         */
        private static PriorityComparator instance = new PriorityComparator();

        public static PriorityComparator getInstance()
        {
            return instance;
        }

        /**
         * Worked example with (priority, id) pairs (5, 7), (5, 3) and (9, 1): the sorted order is
         * (9, 1), (5, 3), (5, 7). A negative result puts left first.
         */
        @Override
        public int compare(BackendRuleWrapper left, BackendRuleWrapper right)
        {
            BackendCfg.BackendRule leftRule = left.getBackendRule();
            BackendCfg.BackendRule rightRule = right.getBackendRule();
            // The higher priority is ordered first, which is why this case returns -1 instead of
            // the usual positive value.
            if (leftRule.getPriority() > rightRule.getPriority())
            {
                return -1;
            }
            else if (leftRule.getPriority() == rightRule.getPriority())
            {
                // Equal priorities fall back to the config id, so the smaller id comes first.
                if (left.getId() > right.getId())
                {
                    return 1;
                }
                else
                {
                    // Also reached when the ids are equal. That keeps the result non-zero, and so
                    // neither entry is dropped from the set.
                    return -1;
                }
            }
            else
            {
                return 1;
            }
        }
    }

    /**
     * Shared shape of every construct*Rule method: take the common fields from constructRule,
     * attach a type-specific match rule only when discovery conditions exist, always attach a
     * type-specific naming rule, then build and wrap the result with the config id.
     */
    private static BackendRuleWrapper constructCacheRule(BackendDiscoveryConfig backendDiscoveryConfig)
    {
        BackendCfg.BackendRule.Builder rule = constructRule(backendDiscoveryConfig);
        // construct matching rules
        if (backendDiscoveryConfig.getDiscoveryConditions() != null
            && backendDiscoveryConfig.getDiscoveryConditions().length > 0)
        {
            // Runs only when the condition array is non-null and non-empty, so a config with no
            // conditions yields a rule whose match rule is never set.
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.Cache.Builder cacheMatchRule = BackendCfg.BackendMatchRule.Cache.newBuilder();
            constructCacheMatchRule(backendDiscoveryConfig.getDiscoveryConditions(), cacheMatchRule);
            matchRule.setCacheMatchRule(cacheMatchRule);
            rule.setMatchRule(matchRule);
        }

        // The naming rule is set even when no identity option is enabled. In that case it carries
        // an empty cache sub-message.
        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.Cache.Builder cache = BackendCfg.BackendNamingRule.Cache.newBuilder();
        constructCacheNamingRule(backendDiscoveryConfig.getIdentityOptions(), cache);

        namingRule.setCacheNamingRule(cache);
        rule.setNamingRule(namingRule);

        // build() freezes the rule. The id is kept outside the message for PriorityComparator.
        return new BackendRuleWrapper(backendDiscoveryConfig.getId(), rule.build());
    }


    /**
     * Same shape as constructCacheRule. The match and naming conditions can use vendor, server
     * pool and bucket name properties.
     */
    private static BackendRuleWrapper constructCouchBaseRule(BackendDiscoveryConfig backendDiscoveryConfig)
    {
        BackendCfg.BackendRule.Builder rule = constructRule(backendDiscoveryConfig);
        if (backendDiscoveryConfig.getDiscoveryConditions() != null
            && backendDiscoveryConfig.getDiscoveryConditions().length > 0)
        {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.CouchBaseDb.Builder couchBaseRule = BackendCfg.BackendMatchRule.CouchBaseDb.newBuilder();
            constructCouchBaseMatchRule(backendDiscoveryConfig.getDiscoveryConditions(), couchBaseRule);
            matchRule.setCouchbasedbMatchRule(couchBaseRule);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.CouchBaseDb.Builder couchbaseNamingRule = BackendCfg.BackendNamingRule.CouchBaseDb.newBuilder();
        constructCouchBaseNamingRule(backendDiscoveryConfig.getIdentityOptions(), couchbaseNamingRule);

        namingRule.setCouchbasedbNamingRule(couchbaseNamingRule);
        rule.setNamingRule(namingRule);

        return new BackendRuleWrapper(backendDiscoveryConfig.getId(), rule.build());
    }

    /**
     * Same shape as constructCacheRule, with the wider set of cluster, keyspace, host, port, data
     * center and rack properties on both the match and naming sides.
     */
    private static BackendRuleWrapper constructCassandraRule(BackendDiscoveryConfig backendDiscoveryConfig)
    {
        BackendCfg.BackendRule.Builder rule = constructRule(backendDiscoveryConfig);
        if (backendDiscoveryConfig.getDiscoveryConditions() != null
            && backendDiscoveryConfig.getDiscoveryConditions().length > 0)
        {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.CassandraDb.Builder cassandraRule = BackendCfg.BackendMatchRule.CassandraDb.newBuilder();
            constructCassandraMatchRule(backendDiscoveryConfig.getDiscoveryConditions(), cassandraRule);
            matchRule.setCassandradbMatchRule(cassandraRule);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.CassandraDb.Builder cassandraNamingRule = BackendCfg.BackendNamingRule.CassandraDb.newBuilder();
        constructCassandraNamingRule(backendDiscoveryConfig.getIdentityOptions(), cassandraNamingRule);

        namingRule.setCassandradbNamingRule(cassandraNamingRule);
        rule.setNamingRule(namingRule);

        return new BackendRuleWrapper(backendDiscoveryConfig.getId(), rule.build());
    }

    /**
     * Database rules. Conditions and identity options can address host, port, URL, database,
     * vendor and version.
     */
    private static BackendRuleWrapper constructDBRule(BackendDiscoveryConfig backendDiscoveryConfig)
    {
        BackendCfg.BackendRule.Builder rule = constructRule(backendDiscoveryConfig);
        if (backendDiscoveryConfig.getDiscoveryConditions() != null
            && backendDiscoveryConfig.getDiscoveryConditions().length > 0)
        {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.DB.Builder dbMatchRule = BackendCfg.BackendMatchRule.DB.newBuilder();
            constructDBMatchRule(backendDiscoveryConfig.getDiscoveryConditions(), dbMatchRule);
            matchRule.setDbMatchRule(dbMatchRule);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.DB.Builder db = BackendCfg.BackendNamingRule.DB.newBuilder();
        constructDBNamingRule(backendDiscoveryConfig.getIdentityOptions(), db);

        namingRule.setDbNamingRule(db);
        rule.setNamingRule(namingRule);

        return new BackendRuleWrapper(backendDiscoveryConfig.getId(), rule.build());
    }

    /**
     * HTTP rules. The match side and the naming side accept the same four property names: Host,
     * Port, Query String and URL.
     */
    private static BackendRuleWrapper constructHttpRule(BackendDiscoveryConfig backendDiscoveryConfig)
    {
        BackendCfg.BackendRule.Builder rule = constructRule(backendDiscoveryConfig);
        if (backendDiscoveryConfig.getDiscoveryConditions() != null
            && backendDiscoveryConfig.getDiscoveryConditions().length > 0)
        {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.HTTP.Builder httpMatchRule = BackendCfg.BackendMatchRule.HTTP.newBuilder();
            constructHttpMatchRule(backendDiscoveryConfig.getDiscoveryConditions(), httpMatchRule);
            matchRule.setHttpMatchRule(httpMatchRule);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.HTTP.Builder http = BackendCfg.BackendNamingRule.HTTP.newBuilder();
        constructHttpNamingRule(backendDiscoveryConfig.getIdentityOptions(), http);

        namingRule.setHttpNamingRule(http);
        rule.setNamingRule(namingRule);

        return new BackendRuleWrapper(backendDiscoveryConfig.getId(), rule.build());
    }

    /**
     * Message-queue rules keyed by host, port, routing key and exchange. The sub-messages are set
     * through setRabbitMQMatchRule and setRabbitMQNamingRule.
     */
    private static BackendRuleWrapper constructRabbitmqRule(BackendDiscoveryConfig backendDiscoveryConfig)
    {
        BackendCfg.BackendRule.Builder rule = constructRule(backendDiscoveryConfig);
        if (backendDiscoveryConfig.getDiscoveryConditions() != null
            && backendDiscoveryConfig.getDiscoveryConditions().length > 0)
        {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.Rabbitmq.Builder rabbitmqMatchRule = BackendCfg.BackendMatchRule.Rabbitmq.newBuilder();
            constructRabbitmqMatchRule(backendDiscoveryConfig.getDiscoveryConditions(), rabbitmqMatchRule);
            matchRule.setRabbitMQMatchRule(rabbitmqMatchRule);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.Rabbitmq.Builder rabbitmq = BackendCfg.BackendNamingRule.Rabbitmq.newBuilder();
        constructRabbitmqNamingRule(backendDiscoveryConfig.getIdentityOptions(), rabbitmq);

        namingRule.setRabbitMQNamingRule(rabbitmq);
        rule.setNamingRule(namingRule);

        return new BackendRuleWrapper(backendDiscoveryConfig.getId(), rule.build());
    }

    /**
     * Rules for the CUSTOM "MODULE" subtype. Only the "Mod Name" and "Version" properties are
     * recognised on either side.
     */
    private static BackendRuleWrapper constructModuleRule(BackendDiscoveryConfig backendDiscoveryConfig)
    {
        BackendCfg.BackendRule.Builder rule = constructRule(backendDiscoveryConfig);
        if (backendDiscoveryConfig.getDiscoveryConditions() != null
            && backendDiscoveryConfig.getDiscoveryConditions().length > 0)
        {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.Module.Builder moduleMatchRule = BackendCfg.BackendMatchRule.Module.newBuilder();
            constructModuleMatchRule(backendDiscoveryConfig.getDiscoveryConditions(), moduleMatchRule);
            matchRule.setModuleMatchRule(moduleMatchRule);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.Module.Builder module = BackendCfg.BackendNamingRule.Module.newBuilder();
        constructModuleNamingRule(backendDiscoveryConfig.getIdentityOptions(), module);

        namingRule.setModuleNamingRule(module);
        rule.setNamingRule(namingRule);

        return new BackendRuleWrapper(backendDiscoveryConfig.getId(), rule.build());
    }

    /**
     * Rules for a CUSTOM subtype, recognising host, port and database properties.
     */
    private static BackendRuleWrapper constructMongoDbRule(BackendDiscoveryConfig backendDiscoveryConfig)
    {
        BackendCfg.BackendRule.Builder rule = constructRule(backendDiscoveryConfig);
        if (backendDiscoveryConfig.getDiscoveryConditions() != null
            && backendDiscoveryConfig.getDiscoveryConditions().length > 0)
        {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.Mongodb.Builder mongodbMatchRule = BackendCfg.BackendMatchRule.Mongodb.newBuilder();
            constructMongodbMatchRule(backendDiscoveryConfig.getDiscoveryConditions(), mongodbMatchRule);
            matchRule.setMongodbMatchRule(mongodbMatchRule);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.Mongodb.Builder mongodbNamingRule = BackendCfg.BackendNamingRule.Mongodb.newBuilder();
        constructMongodbNamingRule(backendDiscoveryConfig.getIdentityOptions(), mongodbNamingRule);

        namingRule.setMongodbNamingRule(mongodbNamingRule);
        rule.setNamingRule(namingRule);

        return new BackendRuleWrapper(backendDiscoveryConfig.getId(), rule.build());
    }

    /**
     * Rules for a CUSTOM subtype, recognising vendor, service and endpoint properties. The same
     * method also backs getAwsBackendRuleList.
     */
    private static BackendRuleWrapper constructAmazonWebServicesRule(BackendDiscoveryConfig backendDiscoveryConfig)
    {
        BackendCfg.BackendRule.Builder rule = constructRule(backendDiscoveryConfig);
        if (backendDiscoveryConfig.getDiscoveryConditions() != null
            && backendDiscoveryConfig.getDiscoveryConditions().length > 0)
        {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.AmazonWebService.Builder awsMatchRule = BackendCfg.BackendMatchRule.AmazonWebService.newBuilder();
            constructAwsMatchRule(backendDiscoveryConfig.getDiscoveryConditions(), awsMatchRule);
            matchRule.setAmazonwebserviceMatchRule(awsMatchRule);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.AmazonWebService.Builder awsNamingRule = BackendCfg.BackendNamingRule.AmazonWebService.newBuilder();
        constructAwsNamingRule(backendDiscoveryConfig.getIdentityOptions(), awsNamingRule);

        namingRule.setAmazonwebserviceNamingRule(awsNamingRule);
        rule.setNamingRule(namingRule);

        return new BackendRuleWrapper(backendDiscoveryConfig.getId(), rule.build());
    }

    /**
     * Web service rules. Note that the naming helper used here is spelled
     * constructWebServiceNamingrule, with a lower-case r.
     */
    private static BackendRuleWrapper constructWebServiceRule(BackendDiscoveryConfig backendDiscoveryConfig)
    {
        BackendCfg.BackendRule.Builder rule = constructRule(backendDiscoveryConfig);
        if (backendDiscoveryConfig.getDiscoveryConditions() != null
            && backendDiscoveryConfig.getDiscoveryConditions().length > 0)
        {
            BackendCfg.BackendMatchRule.Builder matchRule = BackendCfg.BackendMatchRule.newBuilder();
            BackendCfg.BackendMatchRule.WebService.Builder webServiceMatchRule = BackendCfg.BackendMatchRule.WebService.newBuilder();
            constructWebServiceMatchRule(backendDiscoveryConfig.getDiscoveryConditions(), webServiceMatchRule);
            matchRule.setWebServiceMatchRule(webServiceMatchRule);
            rule.setMatchRule(matchRule);
        }

        BackendCfg.BackendNamingRule.Builder namingRule = BackendCfg.BackendNamingRule.newBuilder();
        BackendCfg.BackendNamingRule.WebService.Builder webService = BackendCfg.BackendNamingRule.WebService.newBuilder();
        constructWebServiceNamingrule(backendDiscoveryConfig.getIdentityOptions(), webService);

        namingRule.setWebServiceNamingRule(webService);
        rule.setNamingRule(namingRule);

        return new BackendRuleWrapper(backendDiscoveryConfig.getId(), rule.build());
    }

    /**
     * Each condition's identity name picks one field of the web service match builder. A name that
     * appears twice overwrites the earlier value, because the set* call replaces the field.
     * Unknown names are logged and skipped.
     */
    private static void constructWebServiceMatchRule(final BackendDiscoveryCondition[] discoveryConditions,
                                                     final BackendCfg.BackendMatchRule.WebService.Builder webService)
    {
        for (BackendDiscoveryCondition discoveryCondition : discoveryConditions)
        {
            // The condition is converted before its name is checked, so even a condition whose
            // name is unknown goes through ConfigUtil.
            Common.StringMatchCondition matchCondition = constructStringMatchCondition(discoveryCondition.getMatch());
            //TODO - i8n related changes to identify operation name
            switch (discoveryCondition.getIdentityName())
            {
                // Case labels must match the controller's display names exactly, including case
                // and spaces. The name "Service" maps to the serviceName field.
                case "Service":
                    webService.setServiceName(matchCondition);
                    break;
                case "URL":
                    webService.setUrl(matchCondition);
                    break;
                case "Operation":
                    webService.setOperation(matchCondition);
                    break;
                case "Soap Action":
                    webService.setSoapAction(matchCondition);
                    break;
                case "Vendor":
                    webService.setVendor(matchCondition);
                    break;
                default:
                    logger.error("Unknown web service backend property: " + discoveryCondition.getIdentityName());
                    break;
            }
        }
    }

    /**
     * Maps HTTP discovery conditions onto the match builder by exact name. For example, a
     * condition named "Query String" sets queryString, while "query string" would only log an
     * error.
     */
    private static void constructHttpMatchRule(final BackendDiscoveryCondition[] discoveryConditions,
                                               final BackendCfg.BackendMatchRule.HTTP.Builder http)
    {
        for (BackendDiscoveryCondition discoveryCondition : discoveryConditions)
        {
            Common.StringMatchCondition matchCondition = constructStringMatchCondition(discoveryCondition.getMatch());
            //TODO - i8n related changes to identify operation name
            switch (discoveryCondition.getIdentityName())
            {
                case "Host":
                    http.setHost(matchCondition);
                    break;
                case "Port":
                    http.setPort(matchCondition);
                    break;
                case "Query String":
                    http.setQueryString(matchCondition);
                    break;
                case "URL":
                    http.setUrl(matchCondition);
                    break;
                default:
                    logger.error("Unknown http backend property: " + discoveryCondition.getIdentityName());
                    break;
            }
        }
    }

    /**
     * Maps message-queue discovery conditions onto host, port, routingKey and exchange. As in the
     * other match builders, a name seen again overwrites the earlier value.
     */
    private static void constructRabbitmqMatchRule(final BackendDiscoveryCondition[] discoveryConditions,
                                                   final BackendCfg.BackendMatchRule.Rabbitmq.Builder rabbitmq)
    {
        for (BackendDiscoveryCondition discoveryCondition : discoveryConditions)
        {
            Common.StringMatchCondition matchCondition = constructStringMatchCondition(discoveryCondition.getMatch());
            //TODO - i8n related changes to identify operation name
            switch (discoveryCondition.getIdentityName())
            {
                case "Host":
                    rabbitmq.setHost(matchCondition);
                    break;
                case "Port":
                    rabbitmq.setPort(matchCondition);
                    break;
                case "Routing Key":
                    rabbitmq.setRoutingKey(matchCondition);
                    break;
                case "Exchange":
                    rabbitmq.setExchange(matchCondition);
                    break;
                default:
                    logger.error("Unknown RabbitMQ backend property: " + discoveryCondition.getIdentityName());
                    break;
            }
        }
    }

    /**
     * Only two module properties are known. The display name "Mod Name" maps to the name field,
     * and "Version" maps to version.
     */
    private static void constructModuleMatchRule(final BackendDiscoveryCondition[] discoveryConditions,
                                                 final BackendCfg.BackendMatchRule.Module.Builder module)
    {
        for (BackendDiscoveryCondition discoveryCondition : discoveryConditions)
        {
            Common.StringMatchCondition matchCondition = constructStringMatchCondition(discoveryCondition.getMatch());
            //TODO - i8n related changes to identify operation name
            switch (discoveryCondition.getIdentityName())
            {
                case "Mod Name":
                    module.setName(matchCondition);
                    break;
                case "Version":
                    module.setVersion(matchCondition);
                    break;
                default:
                    logger.error("Unknown Module backend property: " + discoveryCondition.getIdentityName());
                    break;
            }
        }
    }

    /**
     * Maps discovery conditions named Host, Port and Database onto the corresponding match fields.
     * Any other name is logged as an error and ignored.
     */
    private static void constructMongodbMatchRule(final BackendDiscoveryCondition[] discoveryConditions,
                                                  final BackendCfg.BackendMatchRule.Mongodb.Builder mongodbMatchRule)
    {
        for (BackendDiscoveryCondition discoveryCondition : discoveryConditions)
        {
            Common.StringMatchCondition matchCondition = constructStringMatchCondition(discoveryCondition.getMatch());
            //TODO - i8n related changes to identify operation name
            switch (discoveryCondition.getIdentityName())
            {
                case "Host":
                    mongodbMatchRule.setHost(matchCondition);
                    break;
                case "Port":
                    mongodbMatchRule.setPort(matchCondition);
                    break;
                case "Database":
                    mongodbMatchRule.setDatabase(matchCondition);
                    break;
                default:
                    logger.error("Unknown MongoDB backend property: " + discoveryCondition.getIdentityName());
                    break;
            }
        }
    }

    /**
     * Vendor, Service and Endpoint conditions fill the matching fields of the AmazonWebService
     * match builder.
     */
    private static void constructAwsMatchRule(final BackendDiscoveryCondition[] discoveryConditions,
                                               final BackendCfg.BackendMatchRule.AmazonWebService.Builder awsMatchRule)
    {
        for (BackendDiscoveryCondition discoveryCondition : discoveryConditions)
        {
            Common.StringMatchCondition matchCondition = constructStringMatchCondition(discoveryCondition.getMatch());
            //TODO - i8n related changes to identify operation name
            switch (discoveryCondition.getIdentityName())
            {
                case "Vendor":
                    awsMatchRule.setVendor(matchCondition);
                    break;
                case "Service":
                    awsMatchRule.setService(matchCondition);
                    break;
                case "Endpoint":
                    awsMatchRule.setEndpoint(matchCondition);
                    break;
                default:
                    logger.error("Unknown AWS backend property: " + discoveryCondition.getIdentityName());
                    break;
            }
        }
    }

    /**
     * Cache matching supports only Vendor and Server Pool. Any other condition name is discarded
     * after logging.
     */
    private static void constructCacheMatchRule(final BackendDiscoveryCondition[] discoveryConditions,
                                                final BackendCfg.BackendMatchRule.Cache.Builder cache)
    {
        for (BackendDiscoveryCondition discoveryCondition : discoveryConditions)
        {
            Common.StringMatchCondition matchCondition = constructStringMatchCondition(discoveryCondition.getMatch());
            //TODO - i8n related changes to identify operation name
            switch (discoveryCondition.getIdentityName())
            {
                case "Vendor":
                    cache.setVendor(matchCondition);
                    break;
                case "Server Pool":
                    cache.setServerPool(matchCondition);
                    break;
                default:
                    logger.error("Unknown cache backend property: " + discoveryCondition.getIdentityName());
                    break;
            }
        }
    }

    /**
     * The Cassandra match labels are case-sensitive and mixed. "keyspace" is lower case, while the
     * others, such as "Cluster Name" and "Data Center", are title case. A condition named
     * "Keyspace" would reach the default branch.
     */
    private static void constructCassandraMatchRule(final BackendDiscoveryCondition[] discoveryConditions,
                                                    final BackendCfg.BackendMatchRule.CassandraDb.Builder cassandraMatchRule)
    {
        for (BackendDiscoveryCondition discoveryCondition : discoveryConditions)
        {
            Common.StringMatchCondition matchCondition = constructStringMatchCondition(discoveryCondition.getMatch());
            //TODO - i8n related changes to identify operation name
            switch (discoveryCondition.getIdentityName())
            {
                case "Cluster Name":
                    cassandraMatchRule.setCluster(matchCondition);
                    break;
                case "keyspace":
                    cassandraMatchRule.setKeyspace(matchCondition);
                    break;
                case "Host":
                    cassandraMatchRule.setHost(matchCondition);
                    break;
                case "Port":
                    cassandraMatchRule.setPort(matchCondition);
                    break;
                case "Data Center":
                    cassandraMatchRule.setDataCenter(matchCondition);
                    break;
                case "Rack":
                    cassandraMatchRule.setRack(matchCondition);
                    break;
                default:
                    logger.error("Unknown Cassandra backend property: " + discoveryCondition.getIdentityName());
                    break;
            }
        }
    }

    /**
     * Maps Vendor, Server Pool and Bucket Name conditions. "Bucket Name" is stored in the
     * builder's bucket field.
     */
    private static void constructCouchBaseMatchRule(final BackendDiscoveryCondition[] discoveryConditions,
                                                    final BackendCfg.BackendMatchRule.CouchBaseDb.Builder couchbaseMatchRule)
    {
        for (BackendDiscoveryCondition discoveryCondition : discoveryConditions)
        {
            Common.StringMatchCondition matchCondition = constructStringMatchCondition(discoveryCondition.getMatch());
            switch (discoveryCondition.getIdentityName())
            {
                case "Vendor":
                    couchbaseMatchRule.setVendor(matchCondition);
                    break;
                case "Server Pool":
                    couchbaseMatchRule.setServerPool(matchCondition);
                    break;
                case "Bucket Name":
                    couchbaseMatchRule.setBucket(matchCondition);
                    break;
                default:
                    logger.error("Unknown Couchbase backend property: " + discoveryCondition.getIdentityName());
                    break;
            }
        }
    }


    /**
     * Database matching recognises six property names: Host, Port, URL, Database, Vendor and
     * Version. Each one is set at most once per condition, and the last duplicate wins.
     */
    private static void constructDBMatchRule(final BackendDiscoveryCondition[] discoveryConditions,
                                             final BackendCfg.BackendMatchRule.DB.Builder db)
    {
        for (BackendDiscoveryCondition discoveryCondition : discoveryConditions)
        {
            Common.StringMatchCondition matchCondition = constructStringMatchCondition(discoveryCondition.getMatch());
            //TODO - i8n related changes to identify operation name
            switch (discoveryCondition.getIdentityName())
            {
                case "Host":
                    db.setHost(matchCondition);
                    break;
                case "Port":
                    db.setPort(matchCondition);
                    break;
                case "URL":
                    db.setUrl(matchCondition);
                    break;
                case "Database":
                    db.setDatabase(matchCondition);
                    break;
                case "Vendor":
                    db.setVendor(matchCondition);
                    break;
                case "Version":
                    db.setVersion(matchCondition);
                    break;
                default:
                    logger.error("Unknown db backend property: " + discoveryCondition.getIdentityName());
                    break;
            }
        }
    }

    /**
     * Builds the HTTP naming rule from the enabled identity options. Each option becomes an
     * expression node whose entity property name is the option name in upper case. The switch
     * still compares the original mixed-case name: "Query String" reads the property "QUERY
     * STRING" and is stored in queryString.
     */
    private static void constructHttpNamingRule(final BackendIdentityOption[] identityOptions,
                                                final BackendCfg.BackendNamingRule.HTTP.Builder http)
    {
        for (BackendIdentityOption identityOption : identityOptions)
        {
            // Disabled options are skipped before any expression is built. A property whose option
            // is disabled is left unset in the naming rule.
            if (identityOption.isEnabled()) //important we are not adding rules that are not enabled
            {
                // The upper-cased form is used only as the identifying-property name inside the
                // expression. The field choice below uses the unchanged name.
                String name = identityOption.getName().toUpperCase();
                Instrumentation.ExpressionNode expressionNode = constructExpressionNode(identityOption, name);

                switch (identityOption.getName())
                {
                    case "Host":
                        http.setHost(expressionNode);
                        break;
                    case "Port":
                        http.setPort(expressionNode);
                        break;
                    case "Query String":
                        http.setQueryString(expressionNode);
                        break;
                    case "URL":
                        http.setUrl(expressionNode);
                        break;
                    default:
                        logger.error("Unknown http backend property: " + identityOption.getName());
                        break;
                }
            }
        }
    }

    /**
     * Same flow as the HTTP naming rule. Enabled options named Host, Port, Routing Key or Exchange
     * become expressions on the message-queue naming builder, where "Routing Key" is looked up as
     * the property "ROUTING KEY".
     */
    private static void constructRabbitmqNamingRule(final BackendIdentityOption[] identityOptions,
                                                    final BackendCfg.BackendNamingRule.Rabbitmq.Builder rabbitmq)
    {
        for (BackendIdentityOption identityOption : identityOptions)
        {
            if (identityOption.isEnabled()) //important we are not adding rules that are not enabled
            {
                String name = identityOption.getName().toUpperCase();
                Instrumentation.ExpressionNode expressionNode = constructExpressionNode(identityOption, name);

                switch (identityOption.getName())
                {
                    case "Host":
                        rabbitmq.setHost(expressionNode);
                        break;
                    case "Port":
                        rabbitmq.setPort(expressionNode);
                        break;
                    case "Routing Key":
                        rabbitmq.setRoutingKey(expressionNode);
                        break;
                    case "Exchange":
                        rabbitmq.setExchange(expressionNode);
                        break;
                    default:
                        logger.error("Unknown RabbitMQ backend property: " + identityOption.getName());
                        break;
                }
            }
        }
    }

    /**
     * Module naming. "Mod Name" yields an entity property named "MOD NAME" and is stored in the
     * name field.
     */
    private static void constructModuleNamingRule(final BackendIdentityOption[] identityOptions,
                                                  final BackendCfg.BackendNamingRule.Module.Builder module)
    {
        for (BackendIdentityOption identityOption : identityOptions)
        {
            if (identityOption.isEnabled()) //important we are not adding rules that are not enabled
            {
                String name = identityOption.getName().toUpperCase();
                Instrumentation.ExpressionNode expressionNode = constructExpressionNode(identityOption, name);

                switch (identityOption.getName())
                {
                    case "Mod Name":
                        module.setName(expressionNode);
                        break;
                    case "Version":
                        module.setVersion(expressionNode);
                        break;
                    default:
                        logger.error("Unknown Module backend property: " + identityOption.getName());
                        break;
                }
            }
        }
    }
    /**
     * Naming expressions for host, port and database. Disabled options and unknown names leave the
     * corresponding fields unset.
     */
    private static void constructMongodbNamingRule(final BackendIdentityOption[] identityOptions,
                                                   final BackendCfg.BackendNamingRule.Mongodb.Builder mongodbNamingRule)
    {
        for (BackendIdentityOption identityOption : identityOptions)
        {
            if (identityOption.isEnabled()) //important we are not adding rules that are not enabled
            {
                String name = identityOption.getName().toUpperCase();
                Instrumentation.ExpressionNode expressionNode = constructExpressionNode(identityOption, name);

                switch (identityOption.getName())
                {
                    case "Host":
                        mongodbNamingRule.setHost(expressionNode);
                        break;
                    case "Port":
                        mongodbNamingRule.setPort(expressionNode);
                        break;
                    case "Database":
                        mongodbNamingRule.setDatabase(expressionNode);
                        break;
                    default:
                        logger.error("Unknown MongoDB backend property: " + identityOption.getName());
                        break;
                }
            }
        }
    }

    /**
     * Builds naming expressions for Vendor, Service and Endpoint from the enabled options. Any
     * other name is logged and skipped after its expression has already been built.
     */
    private static void constructAwsNamingRule(final BackendIdentityOption[] identityOptions,
                                                final BackendCfg.BackendNamingRule.AmazonWebService.Builder awsNamingRule)
    {
        for (BackendIdentityOption identityOption : identityOptions)
        {
            if (identityOption.isEnabled())
            {
                String name = identityOption.getName().toUpperCase();
                Instrumentation.ExpressionNode expressionNode = constructExpressionNode(identityOption, name);

                switch (identityOption.getName())
                {
                    case "Vendor":
                        awsNamingRule.setVendor(expressionNode);
                        break;
                    case "Service":
                        awsNamingRule.setService(expressionNode);
                        break;
                    case "Endpoint":
                        awsNamingRule.setEndpoint(expressionNode);
                        break;
                    default:
                        logger.error("Unknown AWS backend property: " + identityOption.getName());
                        break;
                }
            }
        }
    }

    /**
     * Web service naming. A "Soap Action" option reads the property "SOAP ACTION" and sets
     * soapAction, and "Service" sets serviceName.
     */
    private static void constructWebServiceNamingrule(final BackendIdentityOption[] identityOptions,
                                                      final BackendCfg.BackendNamingRule.WebService.Builder webService)
    {
        for (BackendIdentityOption identityOption : identityOptions)
        {
            if (identityOption.isEnabled()) //important we are not adding rules that are not enabled
            {
                String name = identityOption.getName().toUpperCase();
                Instrumentation.ExpressionNode expressionNode = constructExpressionNode(identityOption, name);

                switch (identityOption.getName())
                {
                    case "Service":
                        webService.setServiceName(expressionNode);
                        break;
                    case "URL":
                        webService.setUrl(expressionNode);
                        break;
                    case "Operation":
                        webService.setOperation(expressionNode);
                        break;
                    case "Soap Action":
                        webService.setSoapAction(expressionNode);
                        break;
                    case "Vendor":
                        webService.setVendor(expressionNode);
                        break;
                    default:
                        logger.error("Unknown web service backend property: " + identityOption.getName());
                        break;
                }
            }
        }
    }

    /**
     * Cache naming uses only Vendor and Server Pool. The expression for "Server Pool" reads the
     * property "SERVER POOL".
     */
    private static void constructCacheNamingRule(final BackendIdentityOption[] identityOptions,
                                                 final BackendCfg.BackendNamingRule.Cache.Builder cache)
    {
        for (BackendIdentityOption identityOption : identityOptions)
        {
            if (identityOption.isEnabled())
            {
                String name = identityOption.getName().toUpperCase();
                Instrumentation.ExpressionNode expressionNode = constructExpressionNode(identityOption, name);

                switch (identityOption.getName())
                {
                    case "Vendor":
                        cache.setVendor(expressionNode);
                        break;
                    case "Server Pool":
                        cache.setServerPool(expressionNode);
                        break;
                    default:
                        logger.error("Unknown cache backend property: " + identityOption.getName());
                        break;
                }
            }
        }
    }

    /**
     * Cassandra naming mirrors constructCassandraMatchRule, including the lower-case "keyspace"
     * label. Its expression property name is still upper-cased to "KEYSPACE".
     */
    private static void constructCassandraNamingRule(final BackendIdentityOption[] identityOptions,
                                                     final BackendCfg.BackendNamingRule.CassandraDb.Builder cassandra)
    {
        for (BackendIdentityOption identityOption : identityOptions)
        {
            if (identityOption.isEnabled())
            {
                String name = identityOption.getName().toUpperCase();
                Instrumentation.ExpressionNode expressionNode = constructExpressionNode(identityOption, name);

                switch (identityOption.getName())
                {
                    case "Cluster Name":
                        cassandra.setCluster(expressionNode);
                        break;
                    case "keyspace":
                        cassandra.setKeyspace(expressionNode);
                        break;
                    case "Host":
                        cassandra.setHost(expressionNode);
                        break;
                    case "Port":
                        cassandra.setPort(expressionNode);
                        break;
                    case "Data Center":
                        cassandra.setDataCenter(expressionNode);
                        break;
                    case "Rack":
                        cassandra.setRack(expressionNode);
                        break;
                    default:
                        logger.error("Unknown cassandra backend property: " + identityOption.getName());
                        break;
                }
            }
        }
    }

    /**
     * Naming expressions for Vendor, Server Pool and Bucket Name. "Bucket Name" is stored in the
     * bucket field and reads the property "BUCKET NAME".
     */
    private static void constructCouchBaseNamingRule(final BackendIdentityOption[] identityOptions,
                                                     final BackendCfg.BackendNamingRule.CouchBaseDb.Builder couchBase)
    {

        for (BackendIdentityOption identityOption : identityOptions)
        {
            if (identityOption.isEnabled())
            {
                String name = identityOption.getName().toUpperCase();
                Instrumentation.ExpressionNode expressionNode = constructExpressionNode(identityOption, name);

                switch (identityOption.getName())
                {
                    case "Vendor":
                        couchBase.setVendor(expressionNode);
                        break;
                    case "Server Pool":
                        couchBase.setServerPool(expressionNode);
                        break;
                    case "Bucket Name":
                        couchBase.setBucket(expressionNode);
                        break;
                    default:
                        logger.error("Unknown couch base backend property: " + identityOption.getName());
                        break;
                }
            }
        }
    }


    /**
     * Database naming covers the same six properties as constructDBMatchRule. Each enabled, known
     * option replaces any earlier expression for its field.
     */
    private static void constructDBNamingRule(final BackendIdentityOption[] identityOptions,
                                              final BackendCfg.BackendNamingRule.DB.Builder db)
    {

        for (BackendIdentityOption identityOption : identityOptions)
        {
            if (identityOption.isEnabled())
            {
                String name = identityOption.getName().toUpperCase();
                Instrumentation.ExpressionNode expressionNode = constructExpressionNode(identityOption, name);

                switch (identityOption.getName())
                {
                    case "Host":
                        db.setHost(expressionNode);
                        break;
                    case "Port":
                        db.setPort(expressionNode);
                        break;
                    case "URL":
                        db.setUrl(expressionNode);
                        break;
                    case "Database":
                        db.setDatabase(expressionNode);
                        break;
                    case "Vendor":
                        db.setVendor(expressionNode);
                        break;
                    case "Version":
                        db.setVersion(expressionNode);
                        break;

                    default:
                        logger.error("Unknown db backend property: " + identityOption.getName());
                        break;
                }
            }
        }
    }

    //from backend discovery config to common stringMatchCondtion
    private static Common.StringMatchCondition constructStringMatchCondition(StringMatch match)
    {
        // This is the only place the controller's StringMatch type is turned into the common match
        // condition, and every match-rule builder in this class goes through it.
        return ConfigUtil.getStringMatchCondition(match);
    }

    /**
     * The leaf of every naming expression: an ENTITY node that reads the identifying property with
     * the given name, for example "HOST". A fresh builder is returned on each call, so callers can
     * nest it without sharing.
     */
    private static ExpressionNode.Builder getEntityNode(String name)
    {
        EntityCollector.Builder entityCollector = EntityCollector.newBuilder();
        entityCollector.setType(EntityCollector.Type.IDENTIFYING_PROPERTY).setPropertyName(name);

        ExpressionNode.Builder entityNode = ExpressionNode.newBuilder()
            .setType(ExpressionNode.Type.ENTITY).setEntityValue(entityCollector);
        return entityNode;
    }

    /**
     * Creates a Segments builder of the given type. Callers then add either selected segment
     * numbers or a segment count.
     */
    private static Segments.Builder buildSegments(Segments.Type type)
    {
        return Segments.newBuilder().setType(type);
    }

    /**
     * Returns the naming expression for one identity option. The options are scanned in order.
     * "use-entire-string" set to true returns a bare entity node at once. The segment, regexp and
     * getter-chain options replace the node built so far, so when several are true the last one in
     * the list wins. If no option applies, the result is an empty ExpressionNode.
     */
    private static ExpressionNode constructExpressionNode(BackendIdentityOption identityOption, String name)
    {
        // This starts as an empty node, and that empty node is what gets returned when none of the
        // option names match.
        ExpressionNode.Builder finalNode = ExpressionNode.newBuilder(); //this will hold our final node
        for(NameValuePair currOption : identityOption.getNamingOptions())
        {
            if(currOption.getName().equals("use-entire-string") &&
                StringOperations.eqIgnoresCase(currOption.getValue(), "true"))
            {
                return getEntityNode(name).build();
            }

            //use segment rule
            if (currOption.getName().equals("use-segments") &&
                StringOperations.eqIgnoresCase(currOption.getValue(), "true"))
            {
                // Split expression. With the actions split-delimiter "/", segment-type "first-n"
                // and segment-count "2" on option "URL", the result is a MERGE node ("-") wrapping
                // a SPLIT ("/", FIRST 2) of the entity property "URL".
                ExpressionNode.Builder entityNode = getEntityNode(name);
                finalNode = entityNode;
                Operator.Split.Builder splitOp = Operator.Split.newBuilder().setInput(entityNode);

                // The action list is read in order, so later split-delimiter or segment actions
                // overwrite earlier ones on the same Split builder.
                for (NameValuePair currAction : identityOption.getNamingActions())
                {
                    if (currAction.getName().equals("split-delimiter"))
                    {
                        splitOp.setDelimiter(currAction.getValue());
                    }
                    else if (currAction.getName().equals ("segment-numbers"))
                    {
                        // Segment numbers take effect only if some action declares segment-type
                        // "custom". The search covers the whole action list, so that declaration
                        // can come before or after the numbers.
                        for (NameValuePair action : identityOption.getNamingActions())
                        {
                            if (action.getName().equals("segment-type") &&
                                action.getValue().equals("custom"))
                            {
                                // A value of "2,4" becomes a SELECTED segments spec listing 2 and
                                // 4. If several "custom" type actions exist, the same spec is
                                // built and set again for each of them.
                                List<Integer> segments = StringOperations.parseStringAsIntegerList(currAction.getValue(), DELIMITER_COMMA);
                                Segments.Builder segmentsBuilder = buildSegments(Segments.Type.SELECTED);
                                segmentsBuilder.addAllSelectedSegments(segments);
                                splitOp.setSegments(segmentsBuilder);
                            }
                        }
                    }
                    else if (currAction.getName().equals("segment-count"))
                    {
                        // The count is parsed once with 0 given as the second argument. It is then
                        // applied as FIRST or LAST depending on the segment-type action found in
                        // the full list.
                        int segmentCount = StringOperations.safeParseInteger(currAction.getValue(), 0);
                        for (NameValuePair action : identityOption.getNamingActions())
                        {
                            if (action.getName().equals("segment-type") && action.getValue()
                                .equals("first-n"))
                            {
                                // first-n maps to FIRST. With a count of 3, the FIRST segments
                                // spec holds numSegments 3.
                                Segments.Builder segmentsBuilder = buildSegments(Segments.Type.FIRST);
                                segmentsBuilder.setNumSegments(segmentCount);
                                splitOp.setSegments(segmentsBuilder);
                            }
                            else if (action.getName().equals("segment-type") &&  action.getValue()
                                .equals("last-n"))
                            {
                                // last-n maps to LAST. If the list also holds a first-n type
                                // action, whichever of the two comes later overwrites the segments
                                // set here.
                                Segments.Builder segmentsBuilder = buildSegments(Segments.Type.LAST);
                                segmentsBuilder.setNumSegments(segmentCount);
                                splitOp.setSegments(segmentsBuilder);
                            }
                        }
                    }
                }
                // Guarantees that the split always has a delimiter, so a use-segments option
                // without split-delimiter cuts at "/".
                if (!splitOp.hasDelimiter())
                {
                    splitOp.setDelimiter(DELIMITER_SLASH);
                }

                // The split node wraps the entity builder through the Split operator's input
                // field.
                ExpressionNode.Builder splitNode = ExpressionNode.newBuilder().setType(ExpressionNode.Type.SPLIT)
                    .setSplitOp(splitOp);

                // A split result is always passed through a merge, so the selected segments are
                // joined back into one string with the merge delimiter.
                finalNode = splitNode;
                //handle merge after split
                finalNode = constructMergeRule(identityOption, finalNode);
            }

            else if (currOption.getName().equals ("use-regexp") &&
                StringOperations.eqIgnoresCase(currOption.getValue(), "true"))
            {
                // Regex capture expression that applies the regexp action to the entity property
                // and keeps the groups listed in regexp-groups.
                ExpressionNode.Builder entityNode = getEntityNode(name);
                //used to pass regex as argument
                finalNode = entityNode;
                Operator.RegexCapture.Builder regexCapture = Operator.RegexCapture.newBuilder().setInput(entityNode);

                for (NameValuePair currAction : identityOption.getNamingActions())
                {
                    if (currAction.getName().equals("regexp"))
                    {
                        // When several regexp actions exist, the last one's pattern is the one
                        // kept.
                        regexCapture.setRegex(currAction.getValue());
                    }
                    else if(currAction.getName().equals("regexp-groups"))
                    {
                        // The groups list "1,2" adds the capture groups 1 and 2. An empty parsed
                        // list adds nothing, and regexGroups stays unused outside this block.
                        List<Integer> regexGroups = null;
                        try
                        {
                            regexGroups = StringOperations.parseStringAsIntegerList(currAction.getValue(), DELIMITER_COMMA);
                            if (regexGroups.size() > 0)
                            {
                                regexCapture.addAllRegexGroups(regexGroups);
                            }
                        }
                        catch (NumberFormatException ex)
                        {
                            // An unparsable group list is logged, and the capture keeps any groups
                            // added by earlier actions. The expression is still built.
                            logger.error("Error while getting regex groups from input: " + currAction.getValue(), ex);
                        }
                    }
                }

                // The regex capture node wraps the entity builder through the RegexCapture
                // operator's input field.
                ExpressionNode.Builder regexNode = ExpressionNode.newBuilder().setType(ExpressionNode.Type.REGEXCAPTURE)
                    .setRegexCaptureOp(regexCapture);

                // As with splits, the capture result is merged, with "-" as the default delimiter.
                finalNode = regexNode;

                //incorporate merge rule, falling back to the default merge delimiter
                finalNode = constructMergeRule(identityOption, finalNode);
            }
            else if (currOption.getName().equals("use-getter-chain") &&
                StringOperations.eqIgnoresCase(currOption.getValue(), "true"))
            {
                // Only getter-chain actions count here. Each one restarts from a fresh entity
                // node, so if several exist the last chain wins. Without any getter-chain action,
                // finalNode keeps whatever the earlier options produced.
                for (NameValuePair currAction : identityOption.getNamingActions())
                {
                    if (currAction.getName().equals("getter-chain"))
                    {
                        String getterChain = currAction.getValue();
                        ExpressionNode.Builder entityNode = getEntityNode(name);
                        finalNode = entityNode;
                        // For a chain such as "getA.getB", splitting on a literal period yields
                        // the field names getA and getB.
                        String[] values = ArrayEncoder.stringToStringArray(getterChain, DELIMITER_PERIOD);
                        //If we have several getters to be performed, we'll have to create
                        //getters that take each other as arguments
                        for (String field : values)
                        {
                            // Each getter takes the previous node as its base. For "getA.getB" the
                            // result is GETTER(getB) over GETTER(getA) over the ENTITY node, so
                            // getters apply left to right.
                            Operator.Getter.Builder getter = Operator.Getter.newBuilder().setBase(finalNode)
                                .setField(field);
                            ExpressionNode.Builder getterNode = ExpressionNode.newBuilder().setType(ExpressionNode.Type.GETTER)
                                .setGetterOp(getter);
                            finalNode = getterNode;
                        }
                    }
                }
            }
        }
        // The builder chosen above is frozen into an immutable node. This is the only exit apart
        // from the use-entire-string early return.
        return finalNode.build();
    }

    /**
     * Wraps inputNode in a MERGE node. The delimiter is the first merge-delimiter action with a
     * non-null, non-empty value. An empty value is passed over in favour of later actions, and if
     * none qualifies the delimiter falls back to "-".
     */
    private static ExpressionNode.Builder constructMergeRule(BackendIdentityOption identityOption, ExpressionNode.Builder inputNode)
    {
        for (NameValuePair currAction : identityOption.getNamingActions())
        {
            if (currAction.getName()
                .equals("merge-delimiter"))
            {
                String value = currAction.getValue();
                if (value != null && value.length() > 0)
                {
                    return constructMergeNode(value, inputNode);
                }
            }
        }

        return constructMergeNode(DEFAULT_DELIMITER_MERGE, inputNode);
    }

    /**
     * Builds the MERGE operator with the given delimiter, using the split or capture node as its
     * input array.
     */
    private static ExpressionNode.Builder constructMergeNode(String value, ExpressionNode.Builder inputNode)
    {
        Operator.Merge.Builder merge = Operator.Merge.newBuilder().setDelimiter(value).setInputArray(inputNode);
        ExpressionNode.Builder mergeNode = ExpressionNode.newBuilder().setType(ExpressionNode.Type.MERGE).setMergeOp(merge);
        return mergeNode;
    }

    /**
     * Copies the three fields every rule shares: the correlation flag, the name and the priority.
     * The priority set here is the one PriorityComparator later reads from the built rule. The
     * builder is returned unbuilt so callers can add their match and naming rules before calling
     * build().
     */
    private static BackendCfg.BackendRule.Builder constructRule(BackendDiscoveryConfig backendDiscoveryConfig)
    {
        BackendCfg.BackendRule.Builder Rule = BackendCfg.BackendRule.newBuilder();
        Rule.setCorrelationEnabled(backendDiscoveryConfig.isCorrelationEnabled());
        Rule.setName(backendDiscoveryConfig.getName());
        Rule.setPriority(backendDiscoveryConfig.getPriority());
        return Rule;
    }
}
