/*
 * Rewrites Jasper-compiled JSP bytecode so that a JspWriter.write(String) call, whose argument was
 * pushed by a string constant, goes through the EUM interceptor instead. The handler framework
 * records every earlier instruction and passes the list to visitMethodInsn, which inspects only
 * the last one. It finds where the constant should be split and registers a JasperInjector holding
 * the html and that split index. The emitted code leaves the writer and string on the stack, then
 * pushes this and the injector id, which matches the four-argument descriptor of the static
 * interceptor method.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.jasper;

import com.fenvetra.ee.agent.appagent.entrypoint.bciengine.EUMMethodInterceptorDelegatorBoot;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMOpcodes;
import com.fenvetra.ee.agent.appagent.services.bciengine.ASMTypes;
import com.fenvetra.ee.agent.appagent.services.bciengine.IASMType;
import com.fenvetra.ee.agent.appagent.services.bciengine.IMethodCodeTransformer;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.Instruction;
import com.fenvetra.ee.agent.appagent.services.bciengine.custom.instrumentation.InstructionsHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum.HtmlHelper;

import java.util.List;

public class JasperJspParser extends InstructionsHandler<Void>{
	
	private static final ASMTypes TYPES = ASMTypes.getInstance();
	private static final ASMOpcodes OPCODES = ASMOpcodes.getInstance();
	
	// For generating parseAndInjectJS bytecode call to EUMMethodInterceptor
	static final String EUM_INTERCEPTOR_NAME = TYPES.getInternalName(EUMMethodInterceptorDelegatorBoot.class);
	static final String EUM_INTERCEPTOR_HEADER_METHOD_NAME = "safeParseAndInjectHeaderJS";
	static final String EUM_INTERCEPTOR_FOOTER_METHOD_NAME = "safeParseAndInjectFooterJS";
	/**
	 * Descriptor (Object, String, Object, int)void: the writer and string are already on the stack
	 * for the original write, and the last two arguments are pushed by the emitted code; the
	 * footer call reuses the same descriptor.
	 */
	static final String EUM_INTERCEPTOR_HEADER_METHOD_DESC = TYPES.getMethodDescriptor(TYPES.voidType, 
			new IASMType[]{ TYPES.getType(Object.class), TYPES.getType(String.class), 
			TYPES.getType(Object.class), TYPES.intType });	

	
	@Override
	public boolean require(String methodName) {
		// Every instruction is recorded, so the one just before the write call is its real
		// argument producer.
		return true;
	}

	@Override
	public boolean isInjected() {
		return false;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * Looks for a JspWriter.write(String) call whose argument is a constant string
	 * containing the html header or footer, and replaces it with a call to the EUM interceptor.
	 */
	@Override
	public boolean visitMethodInsn(int opcode, String owner, String name, String desc, IMethodCodeTransformer callbackToInject, List<Instruction> instructions) {
		// JspWriter is an abstract class, so its write calls arrive as INVOKEVIRTUAL; any other
		// opcode is left untouched by returning false.
		if (opcode != OPCODES.invokeVirtual) 
			return false;
		
		if (owner.equals("javax/servlet/jsp/JspWriter") && name.equals("write") && desc.equals("(Ljava/lang/String;)V")) {
			if (!instructions.isEmpty()) {
				Instruction lastLdc = instructions.get(instructions.size() - 1);
				// The argument must come from an LDC of a single String; a write whose argument is
				// computed at run time is not rewritten.
				if (lastLdc.getMethod().equals("visitLdcInsn") && 
						lastLdc.getVars() != null && 
						lastLdc.getVars().length == 1 && 
						lastLdc.getVars()[0] instanceof String) {

					String html = (String)lastLdc.getVars()[0];

					// find the html header and footer indices
					int headIndexEnd = HtmlHelper.findHeaderIndex(html);
					int footIndex = HtmlHelper.findFooterIndex(html);
					// The header is tried first; if the end of its tag cannot be found, control
					// falls through to the footer check on the same string.
					if (headIndexEnd != -1) {
						headIndexEnd = HtmlHelper.findIndexAfterTagEnd(html, headIndexEnd);
						if (headIndexEnd != -1) {
							// bytecode
							callbackToInject.visitVarInsn(OPCODES.aLoad, 0);

							// register stores the injector and returns the value that LDC pushes
							// as the int argument; for example, html of 40 chars whose head tag
							// ends at 25 gives JasperInjector(html, 25).
							callbackToInject.visitLdcInsn(EUMMethodInterceptorDelegatorBoot.register(new JasperInjector(html, headIndexEnd)));
							callbackToInject.visitMethodInsn(OPCODES.invokeStatic, // static method
									EUM_INTERCEPTOR_NAME, 
									EUM_INTERCEPTOR_HEADER_METHOD_NAME, 
                    				EUM_INTERCEPTOR_HEADER_METHOD_DESC);
							callbackToInject.logCodeInterceptor("jasper.Header");
							
							// Returning true tells the handler that the emitted code stands in for
							// the original write call.
							return true;
						}
					}
					if (footIndex != -1) {
						// bytecode
						callbackToInject.visitVarInsn(OPCODES.aLoad, 0);

						callbackToInject.visitLdcInsn(EUMMethodInterceptorDelegatorBoot.register(new JasperInjector(html, footIndex)));
						callbackToInject.visitMethodInsn(OPCODES.invokeStatic, // static method
								EUM_INTERCEPTOR_NAME, 
								EUM_INTERCEPTOR_FOOTER_METHOD_NAME, 
	                			EUM_INTERCEPTOR_HEADER_METHOD_DESC);
						callbackToInject.logCodeInterceptor("jasper.Footer");
						
						return true;
					}
					
				}
			}
		}
		
		return false;
	}

}
