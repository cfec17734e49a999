package com.fenvetra.ee.controller.api.constants;

import java.util.EnumSet;
import java.util.Set;

/**
 * Entity types that support string ids; each constant mirrors the {@link EntityType} of the same name.
 */
public enum EntityTypeHavingAttributes {
    // this is a cut and paste job from EntityType, but with only certain types accepted
    CLUSTER,
    NAMESPACE,
    POD,
    CONTAINER,
    REPLICASET,
    DEPLOYMENT,
    STATEFULSET,
    DAEMONSET,
    JOB,
    CRONJOB,
    REPLICATIONCONTROLLER,
    HPA,
    RESOURCEQUOTA,
    PVC,
    NODE,
    WORKLOAD
    ;

    /**
     * EnumSet iterates in declaration order and is built once at class load.
     */
    private static final Set<EntityTypeHavingAttributes> ALL_VALUES = EnumSet.allOf(EntityTypeHavingAttributes.class);

    /**
     * Throws IllegalArgumentException if EntityType has no constant of the same name.
     */
    public EntityType toEntityType() {
        return EntityType.valueOf(name());
    }

    /**
     * Null returns false. Membership is by name, so a thrown IllegalArgumentException means the
     * type is not supported.
     */
    public static boolean isStringIdSupported(EntityType entityType) {
        if (entityType == null) return false;
        try {
            EntityTypeHavingAttributes.valueOf(entityType.name());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * A new mutable EnumSet is built on each call, so changes made by a caller never reach
     * ALL_VALUES.
     */
    public static Set<EntityType> getSupportedEntityTypes() {
        var result = EnumSet.noneOf(EntityType.class);
        for (var stringIdType : ALL_VALUES) {
            result.add(stringIdType.toEntityType());
        }
        return result;
    }
}
