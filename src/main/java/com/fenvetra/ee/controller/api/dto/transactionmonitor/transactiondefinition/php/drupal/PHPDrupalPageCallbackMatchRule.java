package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.drupal;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Matches Drupal page callbacks by callback name.
 */
public class PHPDrupalPageCallbackMatchRule extends ServletMatchRule {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set.
     */
    private StringMatch pageCallbackName;

    public PHPDrupalPageCallbackMatchRule() {
    }

    public StringMatch getPageCallbackName() {
        return pageCallbackName;
    }

    public void setPageCallbackName(StringMatch pageCallbackName) {
        this.pageCallbackName = pageCallbackName;
    }

    @Override
    public String toString() {
        // Prints only pageCallbackName; the inherited HTTP conditions are held but not shown.
        return "PHPDrupalPageCallbackMatchRule[" + "pageCallbackName=" + pageCallbackName + "]";
    }
}
