/*
 * Holds error-capture rules for one entity, identified by a string id and a string type. The rules
 * cover exception and logger names to ignore, message patterns to ignore, custom logger
 * definitions, HTTP error return codes and redirect pages. The fields take FieldPosition 2 through
 * 10 for generation into the ErrorMonitor.proto file named in the GenProto annotation. Every
 * setter stores its argument as given, and toString lists all nine fields in declaration order.
 */
package com.fenvetra.ee.controller.api.dto;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.util.collections.CollectionHelper;

@GenProto(protoFile="ErrorMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude = true)
public class EntityErrorConfiguration extends APersistentObject
{

    @IgnoreProtoGen
    private static final long serialVersionUID = 1L;

    /**
     * entityId and entityType are plain strings that are never checked here, unlike the EntityType
     * enum used by the entity definition classes.
     */
    @FieldPosition(2)
    private String entityId;
    @FieldPosition(3)
    private String entityType;
    /**
     * ignoreExceptions and ignoreLoggerNames hold plain strings, while the two StringMatch arrays
     * further down hold match patterns; the two kinds are stored and set separately.
     */
    @FieldPosition(4)
    private String[] ignoreExceptions;
    @FieldPosition(5)
    private String[] ignoreLoggerNames;

    /**
     * The field and its accessors are named customerLoggerDefinitions even though the element type
     * is CustomLoggerDefinition, and toString uses the same label.
     */
    @FieldPosition(6)
    private CustomLoggerDefinition[] customerLoggerDefinitions;
    /**
     * Null until set, like every array here; nothing fills in empty arrays.
     */
    @FieldPosition(7)
    private HttpErrorReturnCode[] httpErrorReturnCodes;
    @FieldPosition(8)
    private ErrorRedirectPage[] errorRedirectPages;

    @FieldPosition(9)
    private StringMatch[] ignoreExceptionMsgPatterns;
    @FieldPosition(10)
    private StringMatch[] ignoreLoggerMsgPatterns;

    /**
     * @return the entityId
     */
    public String getEntityId()
    {
        return entityId;
    }

    /**
     * @param entityId the entityId to set
     */
    public void setEntityId(String entityId)
    {
        this.entityId = entityId;
    }

    /**
     * @return the entityType
     */
    public String getEntityType()
    {
        return entityType;
    }

    /**
     * @param entityType the entityType to set
     */
    public void setEntityType(String  entityType)
    {
        this.entityType = entityType;
    }

    /**
     * @return the ignoreExceptions
     */
    public String[] getIgnoreExceptions()
    {
        return ignoreExceptions;
    }

    /**
     * @param ignoreExceptions the ignoreExceptions to set
     */
    public void setIgnoreExceptions(String[] ignoreExceptions)
    {
        // Stores the caller's array itself, so later changes to that array show through this
        // object. The other array setters do the same.
        this.ignoreExceptions = ignoreExceptions;
    }

    /**
     * @return the ignoreLoggerNames
     */
    public String[] getIgnoreLoggerNames()
    {
        return ignoreLoggerNames;
    }

    /**
     * @param ignoreLoggerNames the ignoreLoggerNames to set
     */
    public void setIgnoreLoggerNames(String[] ignoreLoggerNames)
    {
        this.ignoreLoggerNames = ignoreLoggerNames;
    }

    /**
     * @return the customerLoggerDefinitions
     */
    public CustomLoggerDefinition[] getCustomerLoggerDefinitions()
    {
        return customerLoggerDefinitions;
    }

    /**
     * @param customerLoggerDefinitions the customerLoggerDefinitions to set
     */
    public void setCustomerLoggerDefinitions(CustomLoggerDefinition[] customerLoggerDefinitions)
    {
        this.customerLoggerDefinitions = customerLoggerDefinitions;
    }

    /**
     * @return the httpErrorReturnCodes
     */
    public HttpErrorReturnCode[] getHttpErrorReturnCodes()
    {
        return httpErrorReturnCodes;
    }

    /**
     * @param httpErrorReturnCodes the httpErrorReturnCodes to set
     */
    public void setHttpErrorReturnCodes(HttpErrorReturnCode[] httpErrorReturnCodes)
    {
        this.httpErrorReturnCodes = httpErrorReturnCodes;
    }

    /**
     * @return the errorRedirectPages
     */
    public ErrorRedirectPage[] getErrorRedirectPages()
    {
        return errorRedirectPages;
    }

    /**
     * @param errorRedirectPages the errorRedirectPages to set
     */
    public void setErrorRedirectPages(ErrorRedirectPage[] errorRedirectPages)
    {
        this.errorRedirectPages = errorRedirectPages;
    }

    /**
     * @return the ignoreExceptionMsgPatterns
     */
    public StringMatch[] getIgnoreExceptionMsgPatterns()
    {
        return ignoreExceptionMsgPatterns;
    }

    /**
     * @param ignoreExceptionMsgPatterns the ignoreExceptionMsgPatterns to set
     */
    public void setIgnoreExceptionMsgPatterns(StringMatch[] ignoreExceptionMsgPatterns)
    {
        // Each pattern array is replaced whole because there is no add method, so a caller must
        // build the full array before setting it.
        this.ignoreExceptionMsgPatterns = ignoreExceptionMsgPatterns;
    }

    /**
     * @return the ignoreLoggerMsgPatterns
     */
    public StringMatch[] getIgnoreLoggerMsgPatterns()
    {
        return ignoreLoggerMsgPatterns;
    }

    /**
     * @param ignoreLoggerMsgPatterns the ignoreLoggerMsgPatterns to set
     */
    public void setIgnoreLoggerMsgPatterns(StringMatch[] ignoreLoggerMsgPatterns)
    {
        this.ignoreLoggerMsgPatterns = ignoreLoggerMsgPatterns;
    }

    @Override
    public String toString()
    {
        // Builds "EntityErrorConfiguration[entityId=..., entityType=..., ...]" in declaration
        // order. Unlike DotNetErrorConfiguration, it does not call super.toString(), so no
        // inherited state appears in the text.
        StringBuilder sb = new StringBuilder();
        sb.append("EntityErrorConfiguration");
		sb.append("[entityId=").append(entityId);
		sb.append(", entityType=").append(entityType);
		// Arrays pass through CollectionHelper.arrayToString, because appending an array directly
		// would print only its type-and-hash label, not its elements.
		sb.append(", ignoreExceptions=").append(CollectionHelper.arrayToString(ignoreExceptions));
		sb.append(", ignoreLoggerNames=").append(CollectionHelper.arrayToString(ignoreLoggerNames));
		sb.append(", customerLoggerDefinitions=").append(CollectionHelper.arrayToString(customerLoggerDefinitions));
		sb.append(", httpErrorReturnCodes=").append(CollectionHelper.arrayToString(httpErrorReturnCodes));
		sb.append(", errorRedirectPages=").append(CollectionHelper.arrayToString(errorRedirectPages));
		sb.append(", ignoreExceptionMsgPatterns=").append(CollectionHelper.arrayToString(ignoreExceptionMsgPatterns));
		sb.append(", ignoreLoggerMsgPatterns=").append(CollectionHelper.arrayToString(ignoreLoggerMsgPatterns));
		// The single closing bracket is always the last character, and it pairs with the bracket
		// opened before entityId.
		sb.append(']');
		return sb.toString();
	}
}
