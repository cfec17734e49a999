package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.wordpress;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;

/**
 * Matches Wordpress pages by page template name.
 */
public class PHPWordpressPageTemplateMatchRule extends ServletMatchRule {

    private static final long serialVersionUID = 1L;

    /**
     * Null until set.
     */
    private StringMatch pageTemplateName;

    public PHPWordpressPageTemplateMatchRule() {
    }

    public StringMatch getPageTemplateName() {
        return pageTemplateName;
    }

    public void setPageTemplateName(StringMatch pageTemplateName) {
        this.pageTemplateName = pageTemplateName;
    }

    @Override
    public String toString() {
        // Prints only pageTemplateName; the inherited HTTP conditions are held but not shown.
        return "PHPWordpressPageTemplateMatchRule[" + "pageTemplateName=" + pageTemplateName + "]";
    }
}
