package com.fenvetra.ee.controller.api.dto.dbmon;

/**
 * Role of a database server in a cluster.
 */
public enum DBServerRole {
    /**
     * Serialized by name, so renaming a role breaks reading stored values.
     */
    PRIMARY,
    SECONDARY,
    STANDALONE,
    UNKNOWN;
}
