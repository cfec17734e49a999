/*
 * Builds JakartaMessagingExitPointWithDestinationInterceptor instances for the dependency
 * injector. Each get() pulls fresh constructor arguments from the two providers, calls the
 * constructor, and then passes the new object through the members injector before returning it.
 * create() is the static entry point that wires the three collaborators into a factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.jakarta;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JakartaMessagingExitPointWithDestinationInterceptor_Factory
    implements Factory<JakartaMessagingExitPointWithDestinationInterceptor> {

    private final MembersInjector<JakartaMessagingExitPointWithDestinationInterceptor> jakartaMessagingExitPointWithDestinationInterceptorMembersInjector;
    private final Provider<AFTEPConstructorArgs> argsProvider;
    private final Provider<TxCorrelator> txCorrelatorProvider;


    public JakartaMessagingExitPointWithDestinationInterceptor_Factory(
         MembersInjector<JakartaMessagingExitPointWithDestinationInterceptor> jakartaMessagingExitPointWithDestinationInterceptorMembersInjector,
         Provider<AFTEPConstructorArgs> argsProvider,
         Provider<TxCorrelator> txCorrelatorProvider)
	{  
	  // These null checks run only when the JVM has assertions enabled. Otherwise a null is stored
	  // here and only surfaces later, as a NullPointerException in get().
	  assert jakartaMessagingExitPointWithDestinationInterceptorMembersInjector != null;
	    this.jakartaMessagingExitPointWithDestinationInterceptorMembersInjector = jakartaMessagingExitPointWithDestinationInterceptorMembersInjector;
	    assert argsProvider != null;
	    this.argsProvider = argsProvider;
	    assert txCorrelatorProvider != null;
	    this.txCorrelatorProvider = txCorrelatorProvider;
  }

  /**
   * Nothing is cached here, so two calls give two separate interceptors, each built from whatever
   * the providers return at that moment.
   */
  @Override
  public JakartaMessagingExitPointWithDestinationInterceptor get() {
    return MembersInjectors.injectMembers(
    		jakartaMessagingExitPointWithDestinationInterceptorMembersInjector, 
        new JakartaMessagingExitPointWithDestinationInterceptor(
        		argsProvider.get(), 
        		txCorrelatorProvider.get()
     ));
  }

  /**
   * Equivalent to calling the constructor directly, with the same argument order and the same
   * assertions.
   */
  public static Factory<JakartaMessagingExitPointWithDestinationInterceptor> create(
		  MembersInjector<JakartaMessagingExitPointWithDestinationInterceptor> jakartaMessagingExitPointWithDestinationInterceptorMembersInjector,
		  Provider<AFTEPConstructorArgs> argsProvider,
		  Provider<TxCorrelator> txCorrelatorProvider) {
    return new JakartaMessagingExitPointWithDestinationInterceptor_Factory(
    		jakartaMessagingExitPointWithDestinationInterceptorMembersInjector, 
        argsProvider,
        txCorrelatorProvider);
  }
}
