/*
 * Supplies a gRPC service name and method name, parsed from a "service/method" string, as
 * web-service end point details. The transport URL rejoins the two with a slash. The WSDL port,
 * WSDL file and SOAP action are unsupported and throw.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.IEndPointReflector;
import com.fenvetra.ee.util.string.StringOperations;

/**
 * End point reflector built from a "service/method" gRPC method name.
 */
public class GrpcMessageReflector implements IEndPointReflector
{

	/**
	 * These defaults stay in place when the full name is empty or has no slash.
	 */
	private String	serviceName	= "gRPC_Service";
	private String	methodName	= "method";

	public GrpcMessageReflector(String fullMethodName)
	{
		if (StringOperations.isNotEmpty(fullMethodName) && fullMethodName.contains("/"))
		{
			// Example: "pkg.Greeter/SayHello" gives service "pkg.Greeter" and method "SayHello";
			// anything after a second slash is dropped.
			serviceName = fullMethodName.split("/")[0];
			methodName = fullMethodName.split("/")[1];
		}

	}

	public String getWebServiceName()
	{
		return serviceName;
	}

	public String getOperationName()
	{
		return methodName;
	}

	public String getWSDLPort()
	{
		throw new UnsupportedOperationException();
	}

	public String getTransportURL()
	{
		return serviceName + "/" + methodName;
	}

	public String getWSDLFile()
	{
		throw new UnsupportedOperationException();
	}

	public String getSoapAction()
	{
		throw new UnsupportedOperationException();
	}

}
