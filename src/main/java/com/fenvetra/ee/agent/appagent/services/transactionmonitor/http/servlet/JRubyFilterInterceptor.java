package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point on JRuby's Rack filter (org.jruby.rack.RackFilter.doFilter): Rails and other Rack
 * applications on a servlet container are served from this filter.
 */
@Singleton
public class JRubyFilterInterceptor extends FilterInterceptor {
    /**
     * Identity, prefix and logger are all overridden so Rack traffic is reported apart from
     * ordinary filters, although the request handling is inherited.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JRubyFilterInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.JRubyFilterInterceptor";
    private static final String DESCRIPTION = "entry.JRubyRackFilter";
    public static final String JRUBY_FILTER_DESC = "JRuby Rack Filter - ";

    @Inject
    public JRubyFilterInterceptor(ATEPConstructorArgs args, IConfigManager configManager) {
        super(args, configManager);
    }

    /**
     * Used when bound by name without an injector, as for the parent filter interceptor.
     */
    public JRubyFilterInterceptor() {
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
        // Replaces the filter prefix for names built at this entry point.
        return JRUBY_FILTER_DESC;
    }

    @Override
    public String getLoggerName() {
        return "com.fenvetra.tm.JRubyFilterInterceptor";
    }
}
