package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxrs.entry;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

/**
 * The parameter types of a resource method are read from its descriptor, so that its UriInfo or
 * AsyncResponse argument can be found among them.
 */
public class JaxRsUtilTest {

    @Test
    public void primitiveAndArrayParameterTypesAreResolved() {
        // get(@PathParam("id") int id, byte[] body, String name)
        Class<?>[] types = JaxRsUtil.extractParamTypes(new Object(), "(I[BLjava/lang/String;)V",
                new Object[]{42, new byte[0], "x"}, ADLoggerFactory.getLogger("test"));
        assertArrayEquals(new Class<?>[]{int.class, byte[].class, String.class}, types);
    }
}
