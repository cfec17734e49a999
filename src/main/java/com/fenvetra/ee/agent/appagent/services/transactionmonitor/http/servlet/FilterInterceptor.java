package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point on servlet filters (Filter.doFilter(request, response, chain)): a request that
 * frameworks serve from a filter, without reaching a servlet, still starts its business
 * transaction. The request and response are the first two arguments, as for a servlet.
 */
@Singleton
public class FilterInterceptor extends ServletInterceptor {
    /**
     * The id is the ordinal of this class's registry entry, so each interceptor class needs its
     * own entry.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.FilterInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.FilterInterceptor";
    private static final String DESCRIPTION = "entry.ServletFilter";
    /**
     * Public so other code can recognise names built with this prefix.
     */
    public static final String FILTER_DESC = "Servlet Filter - ";

    @Inject
    public FilterInterceptor(ATEPConstructorArgs args, IConfigManager configManager) {
        // The argument order and meaning are those of the servlet interceptor, since filters take
        // the request and response first.
        super(args, configManager);
    }

    /**
     * Used when the class is bound by name and no injector builds it.
     */
    public FilterInterceptor() {
        super();
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    protected String getNamePrefix() {
        // Prefixes the names this entry point builds, keeping filter entries apart from servlet
        // ones.
        return FILTER_DESC;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.FilterInterceptor";
    }
}
