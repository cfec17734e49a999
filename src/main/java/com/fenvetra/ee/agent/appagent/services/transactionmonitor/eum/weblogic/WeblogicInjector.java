/*
 * Writes one static html chunk of a WebLogic JSP page in two parts, with the EUM header or footer
 * script between them. The constructor splits the html at the header index, or at the footer index
 * when there is no header. Before the first write, the inject methods convert both parts to bytes
 * with the page's own _getBytes and then reuse those bytes on every later call. Each piece is sent
 * to the writer through a reflective write(byte[], String).
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.weblogic;

import com.appdynamics.apm.appagent.api.AgentDelegate;
import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.EUMMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.IEndUserDataContext;
import com.fenvetra.ee.agent.util.reflect.ReflectionException;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Method;

public class WeblogicInjector implements EUMMethodInterceptorDelegatorBoot.Injector  {
	

	String first;
	String second;
	byte[] firstBytes;
	byte[] secondBytes;
	private boolean bytePopulated = false;
	int headerIndex;
	int footIndex;
	
	public WeblogicInjector(String html, int headerIndex, int footIndex) {
		this.headerIndex = headerIndex;
		this.footIndex = footIndex;
		
		// Split example: html "abcdef" with headerIndex 3 gives first "abc" and second "def"; when
		// headerIndex is -1, footIndex is used the same way and must then be a valid index for
		// substring.
		if (headerIndex != -1) {
			first = html.substring(0, headerIndex);
			second = html.substring(headerIndex);
		} else {
			first = html.substring(0, footIndex);
			second = html.substring(footIndex);
		}
	}

	@Override
	public void injectHeader(Object parentObj, byte[] modifiedHtmlBytes, String modifiedHtml, Object parent) {
		// This unsynchronized check avoids locking once the bytes exist; populateBytes checks
		// again under its lock, so only one caller fills them.
		if(!bytePopulated)
		{
			populateBytes(parent);
		}
		
		
		try {
			if (first != null) {
				_write(parentObj, firstBytes, first);
			}
			
			// When the delegate declines, only the two original parts are written, so the page
			// output is the original html.
			if (AgentDelegate.getEndUserMonitoringDelegate().doInjectHeader()) {
			
				IEndUserDataContext monitor = TransactionMonitoringService.getTransactionMonitor().getEUMContext();
				
				String data = monitor.generateHeader();
				
				// The generated header is encoded with String.getBytes() in the platform default
				// charset, while the two page parts use the page's _getBytes.
				_write(parentObj, data.getBytes(), data);
									
				monitor.notifyInjectedHeader();
			}
			
			if (second != null) {
				_write(parentObj, secondBytes, second);
			}
			
		} catch (Throwable e) {
			throw new RuntimeException("Error during injecting EUM bytes "+parent.getClass(), e);
		}
	}

	private void _write(Object parentObj, byte[] bytes, String str) throws ReflectionException {
		// calls the writer's write(byte[], String) reflectively
		ReflectionUtility.invokeMethod(parentObj,"write", new Class[]{byte[].class, String.class}, new Object[]{bytes, str});
	}

	private synchronized void populateBytes(Object parent) {
		if(!bytePopulated) {
			try {
				// the page's own _getBytes(String) converts the html parts to bytes
				Method m = parent.getClass().getDeclaredMethod("_getBytes", String.class);
				// _getBytes is found with getDeclaredMethod and may be non-public, so access has
				// to be enabled before invoking it.
				m.setAccessible(true);
				if (first != null) {
					firstBytes = (byte[]) m.invoke(parent, first);
				}
				if (second != null) {
					secondBytes = (byte[]) m.invoke(parent, second);
				}
				// The flag is set only after both conversions succeed, so a failure leaves it
				// false and the next call tries again.
				bytePopulated = true;
			} catch (Throwable e) {
				throw new RuntimeException("Error during find/invoke _getBytes method in class "+parent.getClass(), e);
			}
		}
	}

	@Override
	public void injectFooter(Object parentObj, byte[] modifiedHtmlBytes, String modifiedHtml, Object parent) {
		if(!bytePopulated)
		{
			populateBytes(parent);
		}
		
		
		try {
			if (first != null) {
				_write(parentObj, firstBytes, first);
			}
			
			if (AgentDelegate.getEndUserMonitoringDelegate().doInjectFooter()) {
			
			    IEndUserDataContext monitor = TransactionMonitoringService.getTransactionMonitor().getEUMContext();

			    StringBuilder builder = new StringBuilder();
			
			    // The context is notified in order: before the footer is generated, and again
			    // after the footer has been written.
			    monitor.notifyAboutToInjectFooter();

			    monitor.generateFooter(builder);
		        	        
			    _write(parentObj, builder.toString().getBytes(), builder.toString());
								
			    monitor.notifyInjectedFooter();
			}
						
			if (second != null) {
				_write(parentObj, secondBytes, second);
			}
			
		} catch (Throwable e) {
			throw new RuntimeException("Error during injecting EUM bytes "+parent.getClass(), e);
		}
		
		
	}
	

}
