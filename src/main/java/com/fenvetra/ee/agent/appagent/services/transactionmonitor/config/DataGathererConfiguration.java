package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ADataGathererConfig;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.HTTPRequestDataGathererConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data gatherers (HTTP request data, SQL, POJO method data) the controller configured, by id;
 * a BT names the ids of the gatherers that apply to it.
 */
public class DataGathererConfiguration
{
    /**
     * A concurrent map lets lookups run while the configuration is being replaced.
     */
    private final Map<Long, ADataGathererConfig> gatherers = new ConcurrentHashMap<Long, ADataGathererConfig>();

    /**
     * Replaces the configured gatherers.
     */
    public void setDataGathererConfigs(Collection<? extends ADataGathererConfig> configs)
    {
        // Clearing and refilling is not one step, so a reader in between can see fewer gatherers
        // or none. A null collection leaves the map empty.
        gatherers.clear();
        if (configs != null)
        {
            for (ADataGathererConfig config : configs)
            {
                if (config != null)
                {
                    // A later config with the same id replaces an earlier one.
                    gatherers.put(config.getId(), config);
                }
            }
        }
    }

    /**
     * The gatherers with the given ids (the ones a BT names), grouped by kind.
     */
    public GathererList getGathererList(long[] ids)
    {
        GathererList list = new GathererList();
        if (ids != null)
        {
            // Unknown ids are skipped. An id listed twice adds its gatherer twice.
            for (long id : ids)
            {
                ADataGathererConfig config = gatherers.get(id);
                if (config != null)
                {
                    list.add(config);
                }
            }
        }
        return list;
    }

    /**
     * The gatherers that are not HTTP request gatherers (SQL and method data), for all BTs.
     */
    public Collection<? extends ADataGathererConfig> getAllSQLGatherers()
    {
        // A new list is built on each call. Its order is the map's, not the configuration's.
        List<ADataGathererConfig> result = new ArrayList<ADataGathererConfig>();
        for (ADataGathererConfig config : gatherers.values())
        {
            if (!(config instanceof HTTPRequestDataGathererConfig))
            {
                result.add(config);
            }
        }
        return result;
    }

    /**
     * The gatherers of one BT: HTTP request gatherers apart from the others.
     */
    public static class GathererList
    {
        private final List<HTTPRequestDataGathererConfig> httpGatherers = new ArrayList<HTTPRequestDataGathererConfig>();
        private final List<ADataGathererConfig> otherGatherers = new ArrayList<ADataGathererConfig>();

        /**
         * Package private, so only getGathererList fills the lists. Callers get read-only views.
         */
        void add(ADataGathererConfig config)
        {
            if (config instanceof HTTPRequestDataGathererConfig)
            {
                httpGatherers.add((HTTPRequestDataGathererConfig) config);
            }
            else
            {
                otherGatherers.add(config);
            }
        }

        public Collection<HTTPRequestDataGathererConfig> getHttpGatherers()
        {
            // A read-only view of this list, not a copy.
            return Collections.unmodifiableList(httpGatherers);
        }

        public Collection<? extends ADataGathererConfig> getAllSQLGatherers()
        {
            return Collections.unmodifiableList(otherGatherers);
        }

        public boolean isEmpty()
        {
            return httpGatherers.isEmpty() && otherGatherers.isEmpty();
        }
    }
}
