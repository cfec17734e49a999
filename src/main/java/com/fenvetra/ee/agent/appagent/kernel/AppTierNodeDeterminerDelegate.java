/*
 * Resolves the application, tier and node names by running a registration-info resolver over one
 * or more controller config files. It also answers the bootstrapper's compatibility and capability
 * queries. The resolver must first be installed through setControllerConfigFile or the
 * setControllerConfigFiles generic function, because getAppTierNode runs it. Diagnostics go to a
 * private console-only logger.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.IAppTierNodeDeterminer;
import com.fenvetra.ee.agent.appagent.ModifiedClassDefinition;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMConsumerFactory;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IMissingMethodGenerator;
import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.FullAgentRegistrationInfoResolver;
import com.fenvetra.ee.agent.resolver.IAgentRegistrationInfoResolver;
import com.fenvetra.ee.agent.util.io.Console;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Determines the application, tier and node names of the JVM from the
 * controller configuration files.
 */
public class AppTierNodeDeterminerDelegate implements IAppTierNodeDeterminer {
	
	/**
	 * Minimal ILogger for the resolver. info, warn, error and fatal print the message, plus the
	 * stack trace when one is given, to the agent console. debug and trace are dropped and report
	 * themselves as disabled.
	 */
	private static class Logger implements ILogger {

		@Override
		public void debug(String msg) {
			
		}

		@Override
		public void debug(String msg, Throwable t) {
			
		}

		@Override
		public void error(String msg) {
			Console.out().println(msg);
		}

		@Override
		public void error(String msg, Throwable t) {
			Console.out().println(msg);
			t.printStackTrace(Console.out());
			
		}

		@Override
		public void fatal(String msg) {
			Console.out().println(msg);
		}

		@Override
		public void fatal(String msg, Throwable t) {
			Console.out().println(msg);
			t.printStackTrace(Console.out());
		}

		@Override
		public void info(String msg) {
			Console.out().println(msg);
		}

		@Override
		public void info(String msg, Throwable t) {
			Console.out().println(msg);
			t.printStackTrace(Console.out());
		}

		@Override
		public boolean isDebugEnabled() {
			return false;
		}

		@Override
		public boolean isInfoEnabled() {
			return true;
		}

		@Override
		public boolean isTraceEnabled() {
			return false;
		}

		@Override
		public void trace(String msg) {
			
		}

		@Override
		public void trace(String msg, Throwable t) {
			
		}

		@Override
		public void warn(String msg) {
			Console.out().println(msg);
			
		}

		@Override
		public void warn(String msg, Throwable t) {
			Console.out().println(msg);
			t.printStackTrace(Console.out());
			
		}
		
	}
	
	private static final int MIN_JAVA_AGENT_SUPPORTED = AppTierNodeDeterminerDelegate.convertVersionToInt("4.2");

	private IAgentRegistrationInfoResolver resolver;
	private final String baseDirectory;
	
	public AppTierNodeDeterminerDelegate(String baseDirectory) {
		this.baseDirectory = baseDirectory;
	}
	
	@Override
	public void setControllerConfigFile(String controllerConfigFile) {
		this.resolver = new FullAgentRegistrationInfoResolver(new Logger(), controllerConfigFile);
	}

	@Override
	public String[] getAppTierNode() {
		// Stays null when resolution fails, so callers must handle a null result. On success the
		// order is application, tier, node.
		String[] stringArray = null;
		this.resolver.run();
		if (this.resolver.resolutionSucceeded()) {
			AgentRegistrationInfo ari = this.resolver.getAgentRegistrationInfo();
			stringArray = new String[3];
			stringArray[0] = ari.getApplicationName();
			stringArray[1] = ari.getApplicationComponentName();
			stringArray[2] = ari.getApplicationComponentNodeName(); 
		}
		return stringArray;
	}

	@Override
	public boolean isCompatibleWithJavaAgent(String javaAgentVersion) {
		boolean bReturn = false;
		
		try {
			// Example: "4.1.9" packs to 0x04010900, which is below 0x04020000, so the result is
			// false. "4.6" packs to 0x04060000 and passes.
			int iJavaAgentVersion = AppTierNodeDeterminerDelegate.convertVersionToInt(javaAgentVersion);			
			bReturn = iJavaAgentVersion >= MIN_JAVA_AGENT_SUPPORTED;
		} catch (NumberFormatException e) {
			new Logger().error(String.format("Bad Javaagent version: %s - not numeric - not supported by this appagent", javaAgentVersion));
		}
		return bReturn;
	}
	
	//convert ver string like "4.6.0.2" to 0x04060002
	private static int convertVersionToInt(String version) throws NumberFormatException{
		int iVersion = 0;
		String[] parsedVersion = version.split("\\.");
		for (int i = 0; i < 4; i++ ){
			int subVersion = 0;
			if (parsedVersion.length >= i + 1){
				subVersion = Integer.parseInt(parsedVersion[i]);
			}			
			iVersion = iVersion << 8;
			iVersion= iVersion | subVersion;
		}
		return iVersion;
	}

	@Override
	public Object executeGenericFunction(String functionName, Object... args) throws UnsupportedOperationException {
		
		// Dispatch is by exact, case-sensitive name; any other name throws
		// UnsupportedOperationException.
		if (functionName.equals("areConfigFileChangesRequired")) {
			return false;
		}
		else if (functionName.equals("makeConfigFileChanges")) {
			return null;
		}
		else if (functionName.equals("setControllerConfigFiles")){
			// args must be the String[] itself, passed as the varargs array; otherwise the cast
			// throws ClassCastException. The new resolver replaces any earlier one and is also
			// returned.
			this.resolver = new FullAgentRegistrationInfoResolver(new Logger(),expandControllerConfigFiles((String[])((String[])args)));
			return this.resolver;
		}
		else {
			throw new UnsupportedOperationException();
		}
		
	}

	@Override
	public boolean supportsBootstrapClassPath() {
		return true;
	}
	
	@Override
	public Collection<ModifiedClassDefinition> getModifiedClassDefinitions() {		
		List<ModifiedClassDefinition> returnCollection = new ArrayList<ModifiedClassDefinition>();
		
		Map<String, Class<?>> mapOfClassNamesToInterfaces = JavaAgent.getMapOfBootImplClassNames();
		ClassLoader classLoader = getClass().getClassLoader();
		// Each key is a dotted class name and each value is the interface it maps to. The
		// generator gets the slash-separated internal name, while the stored definition keeps the
		// dotted name.
		for (Map.Entry<String, Class<?>> nextMapEntry : mapOfClassNamesToInterfaces.entrySet()) {
			IMissingMethodGenerator generator = ASMConsumerFactory.createMissingMethodGenerator(
													nextMapEntry.getKey().replace('.', '/'), 
													nextMapEntry.getValue());
			byte[] classBytes = generator.generateClass(classLoader);
			returnCollection.add(new ModifiedClassDefinition(nextMapEntry.getKey(), classBytes));
		}
		
		return returnCollection;
	}

	@Override
	public boolean supportsDottedJavaAgentVersion() {
		return true;
	}
	
	private String[] expandControllerConfigFiles(String[] originalFileNameArray){
		String[] returnArray = originalFileNameArray;
		// With fewer than three files, the global controller config file is appended when the
		// helper finds one: ["a.xml", "b.xml"] becomes ["a.xml", "b.xml", global]. Three or more
		// names pass through unchanged.
		if (originalFileNameArray.length < 3){
			String adGlobalControllerConfigFile = AgentInstallManagerHelper.getAdGlobalControllerConfigFileName(this.baseDirectory);
			if (adGlobalControllerConfigFile != null){
				returnArray = new String[originalFileNameArray.length + 1];
				System.arraycopy(originalFileNameArray, 0, returnArray, 0, originalFileNameArray.length);
				
				returnArray[returnArray.length - 1] =  adGlobalControllerConfigFile;
			}
		}
		return returnArray;
	}

}
