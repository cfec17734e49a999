package com.fenvetra.ee.controller.api.dto.dbmon;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.dbmon.dbagentoperations.DBAgentOperationParameters;

/**
 * A database agent with its list entry and the parameters of its running operation.
 */
public class DBAgentInfo implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both parts are null until set, and toString prints "null" for an unset part.
     */
    private DBAgentListItem dbAgentListItem;

    private DBAgentOperationParameters dbAgentOperationParameters;

    public DBAgentInfo() {
    }

    public DBAgentListItem getDbAgentListItem() {
        return dbAgentListItem;
    }

    public void setDbAgentListItem(DBAgentListItem dbAgentListItem) {
        this.dbAgentListItem = dbAgentListItem;
    }

    public DBAgentOperationParameters getDbAgentOperationParameters() {
        return dbAgentOperationParameters;
    }

    /**
     * The parameters object is held by reference. Changes the caller makes to it later show up
     * here.
     */
    public void setDbAgentOperationParameters(DBAgentOperationParameters dbAgentOperationParameters) {
        this.dbAgentOperationParameters = dbAgentOperationParameters;
    }

    @Override
    public String toString() {
        return "DBAgentInfo[" + "dbAgentListItem=" + dbAgentListItem + ", " + "dbAgentOperationParameters=" + dbAgentOperationParameters + "]";
    }
}
