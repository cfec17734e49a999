package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.ISOAPPayloadGenerator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the service and method of an incoming gRPC call from the ServerCall handed to
 * ServerCallHandler.startCall(call, headers): its method descriptor's full name is
 * "package.Service/Method".
 */
@Singleton
public class GrpcPayloadGenerator implements ISOAPPayloadGenerator {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.grpc.GrpcPayloadGenerator");

    static final String FULL_METHOD_NAME_CHAIN = "getMethodDescriptor.getFullMethodName";

    @Inject
    public GrpcPayloadGenerator() {
    }

    @Override
    public IEndPointReflector getReflector(Object invokedObject, String className, String methodName, Object[] paramValues) {
        String fullMethodName = null;
        // The first argument is the ServerCall. With no arguments, or a null first one, the name
        // stays null.
        if (paramValues != null && paramValues.length > 0 && paramValues[0] != null) {
            Object name = ReflectionUtility.invokeSimpleGetterRecursiveWithString(paramValues[0], FULL_METHOD_NAME_CHAIN);
            fullMethodName = name == null ? null : name.toString();
        }
        if (fullMethodName == null) {
            logger.debug("Could not read the gRPC method name, using defaults");
        }
        // A reflector is returned even without a name, so every startCall gets a payload. A full
        // name handed over looks like "helloworld.Greeter/SayHello".
        return new GrpcMessageReflector(fullMethodName);
    }
}
