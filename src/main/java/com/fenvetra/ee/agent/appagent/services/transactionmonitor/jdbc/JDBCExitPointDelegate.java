package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.FastInterceptorClassRegistryBoot;
import com.fenvetra.ee.agent.appagent.kernel.LifeCycleManager;
import com.fenvetra.ee.agent.appagent.kernel.ServiceComponent;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSet;
import com.fenvetra.ee.agent.appagent.services.bciengine.ruleset.RuleSetApplier;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.TransformationRule;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.filters.complex.MatchInterfaceFilter;
import com.fenvetra.ee.agent.appagent.services.snapshot.nonboot.spi.ITransactionSnapshotServiceBase;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.AExitPointDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.HashSet;
import java.util.Set;

/**
 * JDBC Exit Point Delegate: the statements' execute methods run as database exit calls
 * ({@link JDBCStatementInterceptor}), the connections' prepare methods note the SQL of the
 * statements they return, and the prepared statements' setters their bind values
 * ({@link PreparedStatementBindInterceptor}).
 */
public class JDBCExitPointDelegate extends AExitPointDelegate {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.JDBCExitPointDelegate");

    @Override
    protected void configureInternal(IExitPointConfiguration exitPointConfig, boolean bciAllowed) {
        // the backends are named by the default JDBC discovery rule (JDBCHostResolver)
    }

    @Override
    public void start(IBCIEngineService bciEngine, ITransactionSnapshotServiceBase transactionSnapshotService, boolean bciAllowed) {
        super.start(bciEngine, transactionSnapshotService, bciAllowed);
        // Without an injector, no interceptor is bound and no rule is applied, so JDBC calls are
        // not instrumented at all.
        ServiceComponent dagger = LifeCycleManager.getInjector();
        if (dagger == null) {
            return;
        }
        // Both interceptor instances are bound before the rules that name their classes are
        // applied.
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(new JDBCStatementInterceptor(dagger.getSqlCacheHolder(),
                dagger.getJdbcReflector(), dagger.getJDBCConfiguration(), dagger.getSchedulerManager()));
        FastInterceptorClassRegistryBoot.bindFastInterceptorInstance(dagger.getPreparedStatementBindInterceptor());

        Set<TransformationRule> rules = new HashSet<TransformationRule>();
        // Methods are listed by name only, with no signatures, e.g. both execute(String) and
        // execute() are named by "execute".
        rules.add(new TransformationRule(new MatchInterfaceFilter("java.sql.Statement",
                new String[]{"execute", "executeQuery", "executeUpdate", "executeLargeUpdate", "executeBatch",
                        "executeLargeBatch"}), JDBCStatementInterceptor.class));
        // prepareStatement and prepareCall go to the statement interceptor. It opens no exit call
        // for them; it only records their SQL against the returned statement.
        rules.add(new TransformationRule(new MatchInterfaceFilter("java.sql.Connection",
                new String[]{"prepareStatement", "prepareCall"}), JDBCStatementInterceptor.class));
        // The setters, clearParameters, addBatch and clearBatch keep the bind values and batch
        // contents in the SQL cache, which the exit call of the statement later reads.
        rules.add(new TransformationRule(new MatchInterfaceFilter("java.sql.PreparedStatement",
                new String[]{"setString", "setInt", "setLong", "setDouble", "setBigDecimal", "setBoolean", "setDate",
                        "setTimestamp", "setObject", "setNull", "clearParameters", "addBatch", "clearBatch"}),
                PreparedStatementBindInterceptor.class));
        new RuleSetApplier(logger, bciEngine, new RuleSet("JDBC rules", rules)).applyRules();
    }

    @Override
    protected String getName() {
        return "JDBCExitPointDelegate";
    }
}
