/*
 * Extracts an account access key from an HTTP Basic authorization header: it Base64-decodes the
 * header and splits it at the first colon. The part after the colon is returned only when the user
 * part starts with the "singularity-agent@" prefix, which createHttpClientWrapper also builds.
 * Each rejection or parsing error is logged with the machine identifier and gives null rather than
 * an exception.
 */
package com.fenvetra.ee.rest.controller.request;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccessKeyHelper {
    private static final Logger logger = LoggerFactory.getLogger(AccessKeyHelper.class);

    public String getAccessKey(HttpServletRequest servletRequest, String machineIdentifier){
        String authHeader = servletRequest.getHeader("authorization");
        return getAccessKey(authHeader, machineIdentifier);
    }

    public String getAccessKey(String authHeader, String machineIdentifier){
        try {
            if (authHeader == null || !(authHeader.startsWith("Basic"))) {
                logger.info("Invalid authorization header from machine: " + machineIdentifier);
                return null;
            }
            // skip "Basic " prefix
            String base64Credentials = authHeader.substring(6);
            String credentials = new String(Base64.decodeBase64(base64Credentials));
            int index = credentials.indexOf(':');
            if (index == -1) {
                logger.info("Invalid credentials from machine: " + machineIdentifier);
                return null;
            }
            String usernameAccountname = credentials.substring(0, index);
            String password = ( index == credentials.length() -1 ) ? "" : credentials.substring(index + 1);
            // Example: "singularity-agent@acct:k1" splits at index 22 and yields "k1".
            if (usernameAccountname.startsWith("singularity-agent@")) {
                return password;
            } else {
                logger.info("Invalid username and account from machine: " + machineIdentifier);
                return null;
            }
        } catch (Exception e){
          logger.warn("Error reading access key", e);
            return null;
        }

    }
}
