/*
 * Wraps a Netty HTTP request as a ServletRequest, reading the URI and headers through the Netty
 * reflector captured at init. init expects an ANettyHttpRequestReflector and keeps it for later
 * lookups, so getUri and getHeader need init to have run first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.IHttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.request.ServletRequest;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.util.Map;

public class NettyHttpMessagePayload extends ServletRequest  {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws.http..NettyHttpMessagePayload");
    private Map<String,String> headers;
     private ANettyHttpRequestReflector nettyRequestReflector = null;
     @Override
    public ServletRequest init(Object request, final Object invokedObject, String envClassName, final IHttpRequestReflector requestReflector, final IHttpResponseReflector responseReflector) {
        ServletRequest servletRequest =super.init(request, invokedObject, envClassName, requestReflector, responseReflector);
        // The cast fails with ClassCastException if any other reflector type is passed.
        nettyRequestReflector = (ANettyHttpRequestReflector)requestReflector;
        return  servletRequest;
    }

    @Override
    public void reset() {
        // Clears the header map if one exists, keeping the map for reuse, before the parent reset.
        if(headers != null){
            headers.clear();
        }
        super.reset();
    }

    @Override
    public String getUri() {
        // Computed once and cached in uri. Everything from the first ? onward is dropped, so
        // /orders?id=7 becomes /orders, and a URI with no ? is kept whole.
        if (this.uri == null) {
        	int index = -1;
            this.uri = nettyRequestReflector.getURI(requestObject);
            if(this.uri != null && (index = this.uri.indexOf("?")) != -1) {
            	this.uri = this.uri.substring(0, index);            	
            }
        }
        return this.uri;
    }

    @Override
    public String getHeader(String key) {
         return nettyRequestReflector.getHeader(requestObject, key);
    }

}
