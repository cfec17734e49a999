package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.InterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchClassNameFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.dyanmodb.DynamoDBInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.s3.S3ExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sns.SNSExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSRequestMessageAttributeInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageBatchExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.sqs.SQSSendMessageExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.generic.AGenericExitPointDelegate;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * The generic "Amazon Web Services" exit type (named in GenericExitPointTypes): its calls are
 * AWSCurrentExitCalls, and starting it applies the SDK client rules: S3 and SNS operations,
 * DynamoDB operations, SQS sends (which carry the correlation header as message attributes) and
 * SQS receives (which ask for those attributes).
 */
public class AWSExitPointDelegate extends AGenericExitPointDelegate {

    /**
     * Log output of this delegate goes to this logger name.
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.amazon.AWSExitPointDelegate");

    public static final String AMAZON_WEB_SERVICES = "Amazon Web Services";

    /**
     * The rules in start match these client classes by name.
     */
    static final String S3_CLIENT = "com.amazonaws.services.s3.AmazonS3Client";
    static final String SNS_CLIENT = "com.amazonaws.services.sns.AmazonSNSClient";
    static final String SQS_CLIENT = "com.amazonaws.services.sqs.AmazonSQSClient";
    static final String DYNAMODB_CLIENT = "com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient";

    @Override
    public String getGenericExitPointType() {
        return AMAZON_WEB_SERVICES;
    }

    @Override
    public Class getGenericExitCall() {
        return AWSCurrentExitCall.class;
    }

    @Override
    protected String getName() {
        return "AWSExitPointDelegate";
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase snapshotService, boolean bciAllowed) {
        // The base class starts first, so its part runs even when the rules below are not applied.
        super.start(bciEngine, snapshotService, bciAllowed);
        ServiceComponent dagger = LifeCycleManager.getInjector();
        // With no injector or no engine, no interceptor is bound and no rule is applied.
        if (dagger == null || bciEngine == null) {
            return;
        }
        // Interceptors are bound before the rules are applied, so each rule names an interceptor
        // already registered. S3 and SNS are bound by class; the rest are bound as injected
        // instances.
        InterceptorClassRegistryBoot.bindClass(S3ExitInterceptor.class.getName(), S3ExitInterceptor.class);
        InterceptorClassRegistryBoot.bindClass(SNSExitInterceptor.class.getName(), SNSExitInterceptor.class);
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.dynamoDBInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSQSSendMessageExitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSQSSendMessageBatchExitInterceptor());
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getSQSRequestMessageAttributeInterceptor());

        // Each rule pairs one client class and its method names with one interceptor.
        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        rules.add(new TransformationRule(new MatchClassNameFilter(S3_CLIENT,
                new String[]{"putObject", "getObject", "deleteObject", "copyObject", "listObjects"}), S3ExitInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter(SNS_CLIENT, new String[]{"publish"}), SNSExitInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter(DYNAMODB_CLIENT,
                new String[]{"getItem", "putItem", "updateItem", "deleteItem", "query", "scan", "batchGetItem", "batchWriteItem"}),
                DynamoDBInterceptor.class));
        // The three SQS methods get separate rules because each has its own interceptor, though
        // they share a client class.
        rules.add(new TransformationRule(new MatchClassNameFilter(SQS_CLIENT, new String[]{"sendMessage"}), SQSSendMessageExitInterceptor.class));
        rules.add(new TransformationRule(new MatchClassNameFilter(SQS_CLIENT, new String[]{"sendMessageBatch"}), SQSSendMessageBatchExitInterceptor.class));
        // Receives ask SQS for the attributes that the two send rules above add to messages.
        rules.add(new TransformationRule(new MatchClassNameFilter(SQS_CLIENT, new String[]{"receiveMessage"}), SQSRequestMessageAttributeInterceptor.class));
        logger.info("Applying Amazon Web Services rules");
        // The rule set is named after this class.
        new RuleSetApplier(logger, bciEngine, new RuleSet(AWSExitPointDelegate.class.getName(), rules)).applyRules();
    }
}
