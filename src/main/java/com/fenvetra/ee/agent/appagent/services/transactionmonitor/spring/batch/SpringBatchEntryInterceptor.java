package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.APOJOEntryPointInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point interceptor for Spring Batch job and step executions. All behaviour comes from
 * APOJOEntryPointInterceptor (a POJO entry named from the class and method); this class supplies only
 * its id, name and description.
 */
@Singleton
public final class SpringBatchEntryInterceptor extends APOJOEntryPointInterceptor {

    /**
     * This is the ordinal of an entry in FastInterceptorClassRegistry.Id, so reordering that enum
     * changes this id.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SpringBatchEntryInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SpringBatchEntryInterceptor";
    /**
     * Shared by job and step executions: both rules in SpringBatchRules bind this one interceptor.
     */
    private static final String DESCRIPTION = "spring.batch.Execution";

    @Inject
    public SpringBatchEntryInterceptor(ATEPConstructorArgs args) {
        super(args);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}
