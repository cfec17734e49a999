/*
 * Abstract base for rules that match transaction entry points, holding the settings every kind of
 * rule shares: enabled, priority, excluded, rule id and a lockdown override flag. JSON handling
 * with Jackson is polymorphic: the serialized object carries a "type" property whose value selects
 * which listed subclass is built when reading and is written from the object's class when writing.
 * Subclasses add their own matching fields on top of these. Fields with a FieldPosition carry a
 * position number, while the serial version id is marked to be left out.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.annotations.FieldPosition;
import com.fenvetra.ee.controller.api.dto.annotations.GenProto;
import com.fenvetra.ee.controller.api.dto.annotations.IgnoreProtoGen;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.binary.remoting.BinaryRemotingMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.asp.ASPDotNetMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.jms.DotNetMessageMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.poco.POCOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.remoting.DotNetRemotingMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.wcf.WCFMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.dotnet.webservices.ASPDotNetWebServiceMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ejb.EJBMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet.ServletMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.jms.MessageMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.nodeJS.web.NodeJSWebMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.cli.PHPCLIScriptInvocationMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.drupal.PHPDrupalPageCallbackMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.mvc.PHPMVCActionMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.normal.PHPNormalMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.webservices.PHPWebServiceMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.php.wordpress.PHPWordpressPageTemplateMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.pojo.POJOMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.python.web.PythonWebMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ruby.rails.RubyRailsMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.ruby.web.RubyWebMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.spring.beans.SpringBeanMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.struts.StrutsActionMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.web.WebMatchRule;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.webservices.WebServiceMatchRule;

@GenProto(protoFile = "TransactionMonitor.proto")
@UiCodeGen
@TSCodeGen(exclude = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // Each entry ties a subclass to its "type" name, e.g. {"type":"servlet",...} is read as a
        // ServletMatchRule and a ServletMatchRule is written with "type":"servlet". Renaming an
        // entry changes the JSON form, so stored or sent JSON with the old name no longer maps; a
        // new subclass needs its own entry here to be read from JSON.
        @JsonSubTypes.Type(value = ASPDotNetMatchRule.class, name = "asp-dot-net"),
        @JsonSubTypes.Type(value = ASPDotNetWebServiceMatchRule.class, name = "asp-dot-net-web-service"),
        @JsonSubTypes.Type(value = BinaryRemotingMatchRule.class, name = "binary-remoting"),
        @JsonSubTypes.Type(value = DotNetMessageMatchRule.class, name = "dot-net-message"),
        @JsonSubTypes.Type(value = DotNetRemotingMatchRule.class, name = "dot-net-remoting"),
        @JsonSubTypes.Type(value = EJBMatchRule.class, name = "ejb"),
        @JsonSubTypes.Type(value = MessageMatchRule.class, name = "message"),
        @JsonSubTypes.Type(value = NodeJSWebMatchRule.class, name = "node-js-web"),
        @JsonSubTypes.Type(value = PHPCLIScriptInvocationMatchRule.class, name = "php-cli-script"),
        @JsonSubTypes.Type(value = PHPDrupalPageCallbackMatchRule.class, name = "php-drupal-page-callback"),
        @JsonSubTypes.Type(value = PHPMVCActionMatchRule.class, name = "php-mvc-action"),
        @JsonSubTypes.Type(value = PHPNormalMatchRule.class, name = "php"),
        @JsonSubTypes.Type(value = PHPWebServiceMatchRule.class, name = "php-web-service"),
        @JsonSubTypes.Type(value = PHPWordpressPageTemplateMatchRule.class, name = "php-wordpress-page-template"),
        @JsonSubTypes.Type(value = POCOMatchRule.class, name = "poco"),
        @JsonSubTypes.Type(value = POJOMatchRule.class, name = "pojo"),
        @JsonSubTypes.Type(value = PythonWebMatchRule.class, name = "python-web"),
        @JsonSubTypes.Type(value = RubyRailsMatchRule.class, name = "ruby-on-rails"),
        @JsonSubTypes.Type(value = RubyWebMatchRule.class, name = "ruby-web"),
        @JsonSubTypes.Type(value = ServletMatchRule.class, name = "servlet"),
        @JsonSubTypes.Type(value = SpringBeanMatchRule.class, name = "spring-bean"),
        @JsonSubTypes.Type(value = StrutsActionMatchRule.class, name = "struts-action"),
        @JsonSubTypes.Type(value = WCFMatchRule.class, name = "wcf"),
        @JsonSubTypes.Type(value = WebMatchRule.class, name = "web"),
        @JsonSubTypes.Type(value = WebServiceMatchRule.class, name = "web-service")
})
public abstract class IMatchPointRule implements SingularitySerializable {
    // Fixed explicitly so that changes to the class do not alter its serialized form's version id.
    @IgnoreProtoGen
    private static final long serialVersionUID = 4841900158827876740L;

    // Defaults to true, so a new rule is active until disabled; when JSON is read and the property
    // is absent, Jackson leaves this default in place.
    @FieldPosition(2)
    private boolean enabled=true;
    // Defaults to 0; the setter accepts any int, negative values included.
    @FieldPosition(3)
    private int priority=0;
    // Defaults to false, so a rule is not marked excluded unless set.
    @FieldPosition(4)
    private boolean excluded=false;
    // Null until set; there is no default id.
    @FieldPosition(5)
    private String ruleId;

    // Defaults to false like any unset boolean field.
    @FieldPosition(6)
    private boolean overrideLockdown;

    public int getPriority() {
        return this.priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isExcluded() {
        return this.excluded;
    }

    public void setExcluded(boolean excluded) {
        this.excluded = excluded;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setOverrideLockdown(boolean overrideLockdown) {
        this.overrideLockdown = overrideLockdown;
    }

    public boolean isOverrideLockdown() {
        return overrideLockdown;
    }
}
