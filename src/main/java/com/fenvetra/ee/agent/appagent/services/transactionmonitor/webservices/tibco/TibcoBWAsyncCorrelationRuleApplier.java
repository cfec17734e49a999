package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.tibco;

import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.BCIRuleApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.pojo.util.UnableToRetransformException;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MethodInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.MIDCUtils;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.ActivityInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.CustomActivityContextHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.GenericConsumerInterceptor;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.MethodInvocationDataGathererConfig;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBoot;
import com.fenvetra.ee.util.dtobootimpl.StringMatchBootType;

/**
 * Continues a transaction across the threads of the TIBCO BusinessWorks 5 process engine. A job
 * (<code>com.tibco.pe.core.Job</code>) created while a transaction runs, for example by an HTTP or SOAP entry
 * point, is the producer; when a job courier thread of the dispatcher later runs that job
 * (<code>JobDispatcher$JobCourier.a(Job)</code>), the work done there is the consumer, correlated by the job
 * object itself. The generic in-process producer and consumer interceptors do the work.
 */
public class TibcoBWAsyncCorrelationRuleApplier {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.TibcoBWAsyncCorrelationRuleApplier");

    /**
     * These must be binary class names, with '$' for the nested courier class, because they are
     * matched exactly.
     */
    static final String JOB_CLASS = "com.tibco.pe.core.Job";
    static final String JOB_COURIER_CLASS = "com.tibco.pe.core.JobDispatcher$JobCourier";

    private final BCIRuleApplier ruleApplier;

    public TibcoBWAsyncCorrelationRuleApplier(IBCIEngineService bciEngine) {
        // All rules go through one applier, which logs under this class's logger.
        this.ruleApplier = new BCIRuleApplier(logger, bciEngine);
    }

    public void applyRules() {
        try {
            // The rules between start and finish form one set. If an UnableToRetransformException
            // is thrown, finish is skipped and only a warning is logged. Any other exception
            // propagates.
            ruleApplier.startApplyingNewSet();

            // The job is the producer when it is constructed ("this").
            MethodInvocationDataGathererConfig jobGatherer = MIDCUtils.createInvokedDataGathererConfig(new String[]{"this"});
            // "<init>" is the JVM name for constructors, so every Job constructor is matched.
            MatchClassNameFilter jobFilter = new MatchClassNameFilter(JOB_CLASS, new StringMatchBoot(StringMatchBootType.EQUALS, "<init>"));
            ruleApplier.applyInterceptor(new TransformationRule(jobFilter, ActivityInProcessProducerInterceptor.class,
                    CustomActivityContextHelper.createCustomActivityContext(jobGatherer, true, false, null)));

            // The courier runs a step of the job, its first argument; a job may run in several steps,
            // so each run is processing, not completion.
            MethodInvocationDataGathererConfig courierGatherer = MIDCUtils.createPositionDataGathererConfig(new String[]{"this"}, 0);
            // This matches only a method named "a" that takes exactly one Job parameter. A renamed
            // method or a changed signature is not intercepted.
            MatchClassNameFilter courierFilter = new MatchClassNameFilter(JOB_COURIER_CLASS, new MethodInfo("a", new String[]{JOB_CLASS}));
            ruleApplier.applyInterceptor(new TransformationRule(courierFilter, GenericConsumerInterceptor.class,
                    CustomActivityContextHelper.createCustomActivityContext(courierGatherer, false, false, null)));

            ruleApplier.finishApplyingNewSet();
            logger.info("Applied TIBCO BusinessWorks async correlation rules");
        } catch (UnableToRetransformException e) {
            logger.warn("Unable to apply the TIBCO BusinessWorks async correlation rules", e);
        }
    }
}
