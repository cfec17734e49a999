/*
 * Supplies POJOEntryPointDelegate instances through Dagger. It holds a members injector and one
 * provider for each constructor argument. Each get call builds a new delegate and then runs member
 * injection on it, so injected fields and methods are only set after the constructor has finished.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jbv.JakartaBeanValidationRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming.POJONamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuleApplier;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class POJOEntryPointDelegate_Factory implements Factory<POJOEntryPointDelegate> {
  private final MembersInjector<POJOEntryPointDelegate> pOJOEntryPointDelegateMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<POJORuleApplier> pojoRuleApplierProvider;

  private final Provider<POJONamingSchemeParser> pojoNamingSchemeParserProvider;

  private final Provider<JakartaBeanValidationRuleApplier> jakartaBeanValidationRuleApplierProvider;

  public POJOEntryPointDelegate_Factory(
      MembersInjector<POJOEntryPointDelegate> pOJOEntryPointDelegateMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<POJORuleApplier> pojoRuleApplierProvider,
      Provider<POJONamingSchemeParser> pojoNamingSchemeParserProvider,
      Provider<JakartaBeanValidationRuleApplier> jakartaBeanValidationRuleApplierProvider) {
    // These asserts only run when assertions are enabled. Without them, a null argument is stored
    // and fails later inside get.
    assert pOJOEntryPointDelegateMembersInjector != null;
    this.pOJOEntryPointDelegateMembersInjector = pOJOEntryPointDelegateMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert pojoRuleApplierProvider != null;
    this.pojoRuleApplierProvider = pojoRuleApplierProvider;
    assert pojoNamingSchemeParserProvider != null;
    this.pojoNamingSchemeParserProvider = pojoNamingSchemeParserProvider;
    assert jakartaBeanValidationRuleApplierProvider != null;
    this.jakartaBeanValidationRuleApplierProvider = jakartaBeanValidationRuleApplierProvider;
  }

  @Override
  public POJOEntryPointDelegate get() {
    // Construction comes first and member injection second. The constructor must therefore not
    // depend on members that are injected afterwards.
    return MembersInjectors.injectMembers(
        pOJOEntryPointDelegateMembersInjector,
        new POJOEntryPointDelegate(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            pojoRuleApplierProvider.get(),
            pojoNamingSchemeParserProvider.get(),
            jakartaBeanValidationRuleApplierProvider.get()));
  }

  /**
   * Static entry point for wiring code; it does the same as calling the constructor with the same
   * five arguments.
   */
  public static Factory<POJOEntryPointDelegate> create(
      MembersInjector<POJOEntryPointDelegate> pOJOEntryPointDelegateMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<POJORuleApplier> pojoRuleApplierProvider,
      Provider<POJONamingSchemeParser> pojoNamingSchemeParserProvider,
      Provider<JakartaBeanValidationRuleApplier> jakartaBeanValidationRuleApplierProvider) {
    return new POJOEntryPointDelegate_Factory(
        pOJOEntryPointDelegateMembersInjector,
        transactionMonitoringServiceProvider,
        pojoRuleApplierProvider,
        pojoNamingSchemeParserProvider,
        jakartaBeanValidationRuleApplierProvider);
  }
}
