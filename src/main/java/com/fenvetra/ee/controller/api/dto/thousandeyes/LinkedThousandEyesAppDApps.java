/*
 * Pairs one test result with the set of apps linked to it, plus three monitor counts; identity
 * covers the test and app set only.
 */
package com.fenvetra.ee.controller.api.dto.thousandeyes;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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
@JsonIgnoreProperties(ignoreUnknown = true)
@TSCodeGen(exclude = true)
public class LinkedThousandEyesAppDApps {
    private TestResult thousandEyesTest;
    /**
     * Membership follows AppDApps equality, so two apps with the same appKey collapse into one
     * entry.
     */
    private Set<AppDApps> appDApps;
    private int apiMonCount;
    private int bRUMCount;
    private int mRUMMonCount;

    /**
     * Counts are excluded, so objects that differ only in counts compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LinkedThousandEyesAppDApps that = (LinkedThousandEyesAppDApps) o;

        if (thousandEyesTest != null ? !thousandEyesTest.equals(that.thousandEyesTest) : that.thousandEyesTest != null) return false;
        return appDApps != null ? appDApps.equals(that.appDApps) : that.appDApps == null;
    }

    @Override
    public int hashCode() {
        int result = thousandEyesTest != null ? thousandEyesTest.hashCode() : 0;
        // Standard 31-multiplier combination over the same two fields equals uses; a null field
        // contributes 0.
        result = 31 * result + (appDApps != null ? appDApps.hashCode() : 0);
        return result;
    }
}
