/*
 * Rewrites WebLogic-compiled JSP pages so that a ByteWriter.write(byte[], String) call fed from
 * static html fields is routed to the EUM interceptor. Only LDC and field instructions are
 * recorded. When the write is seen, the last recorded GETSTATIC names the static String field, and
 * extractHtml reads its value by loading the page class through the class loader of the class
 * being transformed. The html is searched for a header, then a footer, and a WeblogicInjector
 * built from it is registered. The emitted code pushes this and the injector id on top of the
 * writer, bytes and string, matching the five-argument interceptor descriptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.weblogic;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.EUMMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMOpcodes;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.IASMType;
import com.fenvetra.ee.agent.appagent.services.bciengine.IMethodCodeTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.Instruction;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.InstructionsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.HtmlHelper;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * this class handles parsing of methods calls for JSP server instance. 
 * Following is the method call that is of interest:
 *  	GETSTATIC <page class>.<html field>
 *		INVOKEINTERFACE weblogic/servlet/jsp/ByteWriter.write([BLjava/lang/String;)V
 */
public class WeblogicJspParser extends InstructionsHandler<Void> {

	private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.eum.WeblogicJspParser");
	private static final ASMTypes TYPES = ASMTypes.getInstance();
	private static final ASMOpcodes OPCODES = ASMOpcodes.getInstance();

	static final String EUM_INTERCEPTOR_NAME = TYPES.getInternalName(EUMMethodInterceptorDelegatorBoot.class);
	static final String EUM_INTERCEPTOR_HEADER_METHOD_NAME = "safeParseAndInjectHeaderJS";
	static final String EUM_INTERCEPTOR_FOOTER_METHOD_NAME = "safeParseAndInjectFooterJS";
	/**
	 * Descriptor (Object, byte[], String, Object, int)void: writer, bytes and string come from the
	 * original call, then this and the injector id are pushed by the emitted code; both the header
	 * and footer methods use it.
	 */
	static final String EUM_INTERCEPTOR_HEADER_METHOD_DESC = TYPES.getMethodDescriptor(TYPES.voidType, 
			new IASMType[]{ TYPES.getType(Object.class), TYPES.getType(byte[].class), 
			TYPES.getType(String.class), TYPES.getType(Object.class), TYPES.intType });


	@Override
	public boolean require(String methodName) { 
		// Only these two kinds are recorded, so the list handed to visitMethodInsn holds nothing
		// but constant loads and field accesses.
		return methodName.equals("visitLdcInsn") || methodName.equals("visitFieldInsn"); 
	}

	@Override
	public boolean isInjected() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Looks for a ByteWriter.write(byte[], String) call whose string comes from a static
	 * field containing the html header or footer, and replaces it with a call to the EUM interceptor.
	 */
	@Override
	public boolean visitMethodInsn(int opcode, String owner, String name, String desc, IMethodCodeTransformer callbackToInject, List<Instruction> instructions) { 
		// ByteWriter is an interface, so its write calls arrive as INVOKEINTERFACE; every other
		// opcode is skipped.
		if (opcode != OPCODES.invokeInterface) 
			return false;
		
		if (owner.equals("weblogic/servlet/jsp/ByteWriter") && name.equals("write") && desc.equals("([BLjava/lang/String;)V")) {
			// Exactly two recorded instructions are required; any other count leaves the call
			// unchanged.
			if (instructions.size() == 2) {
				// last instruction should be the GETSTATIC of the html string field
				Instruction lastFieldInstr = instructions.get(instructions.size() - 1);
				// A GETSTATIC whose three arguments are owner, name and descriptor strings
				// identifies the static html field; its owner and name are used to read the value.
				if (lastFieldInstr.getMethod().equals("visitFieldInsn") && 
						lastFieldInstr.getVars() != null && 
						lastFieldInstr.getVars().length == 3 && 
						lastFieldInstr.getVars()[0] instanceof String && 
						lastFieldInstr.getVars()[1] instanceof String && 
						lastFieldInstr.getVars()[2] instanceof String &&
						lastFieldInstr.getOpcode() == OPCODES.getStatic) {
					
					String html = extractHtml(lastFieldInstr, callbackToInject);
					
					// find the html header and footer indices
					int headIndexEnd = HtmlHelper.findHeaderIndex(html);
					int footIndex = HtmlHelper.findFooterIndex(html);
					String interceptorMethodName = null;
					// The header takes precedence, and the footer is used only when no header
					// index is found; both indices are still passed to the injector, which splits
					// at the header index whenever it is not -1.
					if (headIndexEnd != -1) {
						interceptorMethodName = EUM_INTERCEPTOR_HEADER_METHOD_NAME;
						// The split point moves past the end of the header tag; if this yields -1,
						// the injector splits at footIndex instead.
						headIndexEnd = HtmlHelper.findIndexAfterTagEnd(html, headIndexEnd);
						callbackToInject.logCodeInterceptor("weblogic.Header");
					} else if (footIndex != -1) {
						interceptorMethodName = EUM_INTERCEPTOR_FOOTER_METHOD_NAME;
						callbackToInject.logCodeInterceptor("weblogic.Footer");
					}

					if (interceptorMethodName != null) {

						// load this and the injector id, then call the EUM interceptor
						callbackToInject.visitVarInsn(OPCODES.aLoad, 0);
						callbackToInject.visitLdcInsn(EUMMethodInterceptorDelegatorBoot.register(new WeblogicInjector(html, headIndexEnd, footIndex)));
						callbackToInject.visitMethodInsn(OPCODES.invokeStatic, // static method
								EUM_INTERCEPTOR_NAME, 
								interceptorMethodName, 
	                			EUM_INTERCEPTOR_HEADER_METHOD_DESC);
						return true;
					}
				}
			}
		}
		
		return false;
	}

	private String extractHtml(Instruction lastFieldInstr, IMethodCodeTransformer callbackToInject) {
		String html = "";
		try {
			// class loader of the class being transformed
			ClassLoader weblogicClassloader = (ClassLoader)ReflectionUtility.
					invokeSimpleGetterRecursiveWithString(callbackToInject, "classTransformer.basicClassInfo.loader");
			String classname = ((String)lastFieldInstr.getVars()[0]).replace('/', '.');
			// Passing true requests initialization, so the page class's static initializer runs
			// here if it has not already run, before the static field is read.
			Class<?> clazz = ReflectionUtility.classForName(classname, true, weblogicClassloader);
			Field f = ReflectionUtility.getDeclaredField(clazz, (String)lastFieldInstr.getVars()[1], false);
			html = (String)f.get(null);
		} catch (Exception e) {
			// Any failure is logged at info level and html keeps its initial value, which then
			// goes to the header and footer searches.
			logger.info("Exception thrown while trying to access HTML on page\n" + 
				Arrays.toString(e.getStackTrace()));
		}
		return html;
	}

}
