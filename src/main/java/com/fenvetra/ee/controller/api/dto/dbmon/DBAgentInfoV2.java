/*
 * Combines one V2 agent list row with that agent's operation parameters into a single view object.
 * The two parts are filled independently through plain setters, and both stay null until set.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.dbmon.dbagentoperations.DBAgentOperationParameters;

@UiCodeGen
@TSCodeGen(exclude = true)
public class DBAgentInfoV2 {

    private static final long serialVersionUUID = 1L;
    private DBAgentListItemV2 dbAgentListItemV2;
    /**
     * Stored by reference, so the same parameter object may be shared with whatever produced it.
     */
    private DBAgentOperationParameters dbAgentOperationParameters;

    public DBAgentListItemV2 getDbAgentListItemV2() {
        return dbAgentListItemV2;
    }

    public DBAgentOperationParameters getDbAgentOperationParameters() {
        return dbAgentOperationParameters;
    }

    public void setDbAgentListItemV2(DBAgentListItemV2 dbAgentListItemV2) {
        this.dbAgentListItemV2 = dbAgentListItemV2;
    }

    public void setDbAgentOperationParameters(DBAgentOperationParameters dbAgentOperationParameters) {
        this.dbAgentOperationParameters = dbAgentOperationParameters;
    }
}
