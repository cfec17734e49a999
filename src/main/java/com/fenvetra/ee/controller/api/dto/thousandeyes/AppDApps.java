/*
 * Describes one app by name, key, type and domains, with identity defined by its key alone so sets
 * deduplicate by key.
 */
package com.fenvetra.ee.controller.api.dto.thousandeyes;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@UiCodeGen
@TSCodeGen(exclude = true)
public class AppDApps {
    private String appName;
    private String appKey;
    private String appType;
    private Set<String> domain;

    /**
     * Replaces Lombok's all-field equality: same appKey means equal whatever the name, type or
     * domains, and two null keys match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppDApps appDApps = (AppDApps) o;
        return appKey != null ? appKey.equals(appDApps.appKey) : appDApps.appKey == null;
    }

    @Override
    public int hashCode() {
        return appKey != null ? appKey.hashCode() : 0;
    }
}
