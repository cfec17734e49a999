/*
 * Extracts descriptive fields of a gRPC client call by reflection on the invoked object: the
 * target URL, service and operation names split from the full method name, and the method type.
 * Placeholder strings replace the names and the type when lookups fail. All extraction happens
 * once in the constructor and the getters return the stored values. The URL getter chain is a
 * static field shared by all instances and is switched once to an alternate chain when the default
 * fails.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.exit;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.AWebServiceInvokeInfo;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.reflect.ReflectionUtility;
import com.fenvetra.ee.util.reflect.DataGathererErrorCheck;
import com.fenvetra.ee.util.string.StringOperations;

public class GrpcServiceInvokeInfo extends AWebServiceInvokeInfo {
    /*
     Default getter chain for the service URL:
     clientTransportProvider.this$0.target

     Fallback getter chain for GRPC 1.32.x:
     clientStreamProvider.this$0.target
    */
    private static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ws." + "GrpcServiceInvokeInfo");
    /**
     * Being static, a switch made while building one instance applies to every later instance, and
     * volatile makes the new chain visible to other threads.
     */
    private static volatile String grpcUrlGetterChain = "clientTransportProvider.this$0.target"; // Switched to the fallback chain once the default chain fails
    private final String serviceName;
    private final String serviceURL;
    private final String operationName;
    private final String methodType;

    public GrpcServiceInvokeInfo(Object invokedObject, String className, String methodName, Object[] paramValues) {
        super(invokedObject, className, methodName, paramValues);
        DataGathererErrorCheck dataGathererErrorCheck = new DataGathererErrorCheck();

        // The error-check object records whether any step of the reflective getter chain failed.
        String serviceURLTemp = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, grpcUrlGetterChain, dataGathererErrorCheck);

        // The retry happens only while the default chain is current; once switched, later
        // instances use the fallback directly and the chain stays on it even if that also fails.
        if (!dataGathererErrorCheck.isValid() && grpcUrlGetterChain.equals("clientTransportProvider.this$0.target")) { //to handle when different version of grpc is used such as 1.32.x
            grpcUrlGetterChain = "clientStreamProvider.this$0.target";
            // A fresh error check keeps the first failure from marking the second attempt invalid.
            dataGathererErrorCheck = new DataGathererErrorCheck();
            serviceURLTemp = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, grpcUrlGetterChain, dataGathererErrorCheck);
            if (dataGathererErrorCheck.isValid()) {
                logger.info("trying 1.32.x grpc service url getter chain succeeded");
            } else {
                logger.error("cannot get grpc service url");
            }
        }
        serviceURL = serviceURLTemp;


        String fullMethodName = (String) ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "method.fullMethodName");

        // A full method name such as "helloworld.Greeter/SayHello" gives serviceName
        // "helloworld.Greeter" and operationName "SayHello"; a name that is empty or has no slash
        // gives both placeholders.
        if(StringOperations.isNotEmpty(fullMethodName) && fullMethodName.contains("/")){
            serviceName = fullMethodName.split("/")[0];
            operationName = fullMethodName.split("/")[1];
        } else{
            serviceName = "UnknownService";
            operationName = "UnknownOperation";
        }

        Object type =  ReflectionUtility.invokeSimpleGetterRecursiveWithString(invokedObject, "method.getType");
        // A null type gives the placeholder; any other value is stored as its toString.
        methodType = type != null ? type.toString() : "UnknownMethodType";
        logger.debugParams("Extracted serviceName: {}, serviceUrl: {}, methodName: {}, methodType: {}", new Object[]{serviceName, serviceURL, operationName, methodType});
    }

    @Override
    public String getWebServiceName() {
        return serviceName;
    }

    /**
     * @return The target part of  io.grpc.ManagedChannel
     */
    @Override
    public String getServiceURL() {
        return serviceURL;
    }

    @Override
    public String getOperationName() {
        return operationName;
    }

    // Returns the gRPC method type as the action name
    @Override
    public String getActionName() {
        return methodType;
    }

    public String getDetailString() {
       // With the service unknown but a URL present, e.g. "localhost:50051", the result is
       // "localhost:50051/UnknownOperation"; otherwise it is "service/operation", which is
       // "UnknownService/UnknownOperation" when the URL is also empty.
       if("UnknownService".equals(serviceName) && StringOperations.isNotEmpty(serviceURL)){
           return serviceURL + "/" + "UnknownOperation";
       }else{
           return serviceName + "/" + operationName;
       }
    }


    /**
     * Restores the default chain for all instances, undoing any switch to the fallback; it is
     * package-private.
     */
    void resetGetterChain(){
        grpcUrlGetterChain = "clientTransportProvider.this$0.target";
    }
}
