/*
 * A Lombok data holder pairing a host name with its install directory.
 */
package com.fenvetra.ee.controller.api.dto.dbmon;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DBAgentHostDetail {
    String hostname;
    String installDirectory;
}
