/*
 * Marks the entry into asynchronous Jersey request handling. The abstract async entry-marker base
 * class does the work, using the injected async configuration, payload-context map, transaction
 * utility and thread-local manager. This class supplies its id, name and description, plus the
 * async payload object reached through the invoked object's responder.processingContext.request
 * getter chain.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AAsyncEntryMarkerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single shared instance is used, so it keeps no per-call fields.
 */
@Singleton
public class JaxRsAsyncEntryMarkerInterceptor extends AAsyncEntryMarkerInterceptor {

  private static final String INTERCEPTOR = "JaxRsAsyncEntryMarkerInterceptor";
  private static final int ID = FastInterceptorClassRegistry.Id.JaxRsAsyncEntryMarkerInterceptor.ordinal();
  private static final String NAME = "com.fenvetra.JaxRsAsyncEntryMarkerInterceptor";
  /**
   * The description combines the Jersey entry prefix with the interceptor's simple name.
   */
  private static final String DESCRIPTION = "entry.webservice.org.glassfish.jersey." + INTERCEPTOR;

  @Inject
  public JaxRsAsyncEntryMarkerInterceptor(AsyncConfiguration asyncConfiguration,
                                          AsyncPayloadContextMap asyncPayloadContextMap,
                                          AsyncTransactionUtil transactionUtil,
                                          ThreadLocalManager threadLocalManager) {
    
    // All four collaborators are passed to the base class unchanged.
    super(asyncConfiguration,
          asyncPayloadContextMap,
          transactionUtil,
          threadLocalManager);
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
  protected Object getAsyncPayload(Object invokedObject, String methodName, Object[] paramValues, int transformationId) {
    // the request held by the responder's processing context
    return ReflectionUtility.getSimpleGetterChainWithoutLogsRecursive(invokedObject, "responder.processingContext.request");
  }
}
