/*
 * Produces a unique host identifier. An explicitly configured identifier wins; otherwise
 * DefaultHostIdentifierResolverHelper.determineHostInfo derives one, given an optional
 * TruncateHostname rule or null. The rule comes from the simple-hostname system property first,
 * then from the first existing identity XML file whose use-simple-hostname element is true.
 * TruncateHostname shortens a name by dropping trailing dot segments or by keeping only the first
 * segment, and it returns address-like input unchanged.
 */
package com.fenvetra.ee.agent.resolver;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.string.StringRegexOperations;
import com.fenvetra.ee.util.system.SystemUtils;
import com.fenvetra.ee.util.xml.XMLParseUtility;

import java.io.File;
import java.util.regex.Pattern;

public class DefaultHostIdentifierResolver extends ADefaultResolver implements IHostIdentifierResolver {

    /**
     * Set by run; resolutionSucceeded reports whether it is non-null.
     */
    private String uniqueHostInformation;
    /**
     * Identity XML files checked in array order; the array and its entries may be null.
     */
    private final String[] configFilePaths;

    public DefaultHostIdentifierResolver(ILogger logger, String[] configFilePath) {
        super(logger);
        this.configFilePaths = configFilePath;
    }

    public String getUniqueHostIdentifier() {
        return uniqueHostInformation;
    }

    public String getName() {
        return "Default Host Identifier Resolver";
    }

    public boolean resolveAsync() {
        return false;
    }

    public void run() {
        logger.debug(getName() + " is running");
        String uniqueHostIdentifier = getProperty("APPDYNAMICS_AGENT_UNIQUE_HOST_ID", "appdynamics.agent.uniqueHostId", "unique host identifier");
        // An explicit identifier is used verbatim, and no truncation rule is looked up or applied.
        if(uniqueHostIdentifier != null) {
            uniqueHostInformation = uniqueHostIdentifier;
        } else {
            // Null here means no truncation was configured, and the helper receives that null as
            // is.
            TruncateHostname hostnameTruncationFromConfigs = getHostnameTruncationFromConfigsAndSysProp();
            uniqueHostInformation = DefaultHostIdentifierResolverHelper.determineHostInfo(logger, getName(), hostnameTruncationFromConfigs);
        }
        logger.debug(getName() + " finished running");
    }

    public boolean resolutionSucceeded() {
        return uniqueHostInformation != null;
    }
    private TruncateHostname getHostnameTruncationFromConfigsAndSysProp() {
        // Boolean.parseBoolean gives false for a missing value or any text other than "true" in
        // any letter case, so only an explicit true skips the file search.
        boolean useSimpleHostname = Boolean.parseBoolean(SystemUtils.getProperty("appdynamics.agent.use.simple.hostname"));
        if (useSimpleHostname) {
            return new TruncateHostname();
        }

        if (configFilePaths != null){
            // Files that do not exist are skipped. A file whose setting is false, absent or
            // unrecognized also yields null, so the loop moves on to the next file instead of
            // stopping, and a later file with true still wins.
            for (String nextConfigFile : configFilePaths){
                if(nextConfigFile != null && new File(nextConfigFile).exists()){
                   TruncateHostname truncator = getTruncateHostnameConfig(nextConfigFile);
                   if (truncator != null){
                       return truncator;
                   }
                }
            }
        }
        return null;
    }

    private TruncateHostname getTruncateHostnameConfig(String configFile) {
        Document xmlDoc = null;
        // A read or parse failure is logged and leaves xmlDoc null, which is treated like a file
        // without the setting.
        try {
            xmlDoc = XMLParseUtility.getXMLDocument(configFile, "Agent Identity XML File", logger);
        } catch (Exception e) {
            logger.error("Error reading identity xml file", e);
        }


        if (xmlDoc != null) {
            Element rootElement = xmlDoc.getDocumentElement();
            String truncateHostNameText = XMLParseUtility.getTextForTagForElement(rootElement, "use-simple-hostname");
            if (!StringOperations.isEmpty(truncateHostNameText)) {
                // Lower-casing makes the match case-insensitive, so "TRUE" also selects
                // truncation.
                truncateHostNameText = truncateHostNameText.toLowerCase();
                if (truncateHostNameText.equals("true")) {
                    return new TruncateHostname();
                } else if (truncateHostNameText.equals("false")) {
                   return null;
                } else {
                   // An unrecognized value is only logged and, like false, produces no rule.
                   logger.info(String.format("Received unrecognized value for [%s] property: [%s]"
                        ,"use-simple-hostname"
                        ,truncateHostNameText));
                }
            }
        }
        return null;
    }

    /**
     * Model holds determined truncation operations.
     */
    protected static class TruncateHostname{

        private static final Pattern IPV4_PATTERN = Pattern.compile("[0-9.]*");
        private int segmentsToTruncate;
        private boolean onlyRetainFirstSegment;

        /**
         * A positive count also sets onlyRetainFirstSegment, but doTruncation checks the count
         * first. A count of zero or less leaves the flag false, so with this constructor the
         * first-segment branch is never taken.
         */
        protected TruncateHostname(int truncateDomains){
            segmentsToTruncate = truncateDomains;
            onlyRetainFirstSegment = segmentsToTruncate > 0;
        }

        protected TruncateHostname(){
            onlyRetainFirstSegment = true;
            segmentsToTruncate = 0;
        }

        /**
         * Perform hostname truncation as configured by the model
         * @param hostname
         * @return hostname truncated according to configured operations
         */
        public String doTruncation(String hostname, ILogger logger){
            // Input made only of digits and dots, or containing any colon, is returned unchanged
            // and without the info log.
            if(checkIPv4address(hostname) || checkIPv6address(hostname)){
                return hostname;
            }

            String truncatedHostName = hostname;
            // Walks back one dot per segment: for "a.b.example.com" with 2 it stops at index 3,
            // giving "a.b". If there are fewer dots than requested, the loop stops at the earliest
            // dot found, so "host.com" with 3 gives "host", and a name without dots comes back
            // whole.
            if(segmentsToTruncate > 0){
                int currIdx = hostname.length();

                for (int segmentsLeftToTruncate = segmentsToTruncate; segmentsLeftToTruncate > 0; --segmentsLeftToTruncate) {
                    int temp = hostname.lastIndexOf(".", currIdx - 1);
                    if(temp < 0){
                        break;
                    }

                    currIdx = temp;
                }

                truncatedHostName = hostname.substring(0, currIdx);
            }
            else if (onlyRetainFirstSegment){
                // Keeps the text before the first dot, for example "web01.example.com" becomes
                // "web01".
                String[] split = StringRegexOperations.split(hostname, "\\.");
                truncatedHostName = split[0];
            }

            logger.info(String.format("Full hostname [%s] truncated to [%s}", hostname, truncatedHostName));
            return truncatedHostName;
        }

        private boolean checkIPv6address(String hostName){
            // Any colon is taken to mean an IPv6 address.
            return hostName.indexOf(':') >= 0 ;
        }

        private boolean checkIPv4address(String hostName){
            return IPV4_PATTERN.matcher(hostName).matches();
        }
    }
}
