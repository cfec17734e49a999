/*
 * Holds the fixed name, account name and account id of the built-in system identity; the
 * deprecated password is computed once by a UUID utility call when the class initializes.
 */
package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.fenvetra.ee.util.uuid.UUIDUtils;

@TSCodeGen(exclude = true)
public class AuthUtil {

    public static final String SYSTEM_USER_NAME = "system";
    public static final String SYSTEM_ACCOUNT_NAME = "system";
    public static final String SYSTEM_ACCOUNT_ID = "1";
    @Deprecated
    public static final String SYSTEM_PASSWORD = UUIDUtils.getRandomUUID();
}
