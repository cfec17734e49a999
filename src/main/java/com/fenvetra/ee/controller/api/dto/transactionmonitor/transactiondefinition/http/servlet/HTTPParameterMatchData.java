package com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.http.servlet;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.StringMatch;
import java.util.Objects;

/**
 * A condition on one HTTP parameter or header: its name and, unless only its presence counts, its value.
 */
public class HTTPParameterMatchData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private ParameterMatchType matchType;

    private StringMatch name;

    private StringMatch value;

    public HTTPParameterMatchData() {
    }

    public HTTPParameterMatchData(ParameterMatchType matchType, StringMatch name, StringMatch value) {
        this.matchType = matchType;
        this.name = name;
        this.value = value;
    }

    public ParameterMatchType getMatchType() {
        return matchType;
    }

    public void setMatchType(ParameterMatchType matchType) {
        this.matchType = matchType;
    }

    public StringMatch getName() {
        return name;
    }

    public void setName(StringMatch name) {
        this.name = name;
    }

    public StringMatch getValue() {
        return value;
    }

    public void setValue(StringMatch value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof lets subclasses such as CookieMatchData compare equal to a plain instance
        // with the same fields, and gives false for null.
        if (!(o instanceof HTTPParameterMatchData)) {
            return false;
        }
        HTTPParameterMatchData that = (HTTPParameterMatchData) o;
        // Objects.equals treats two null names or two null values as equal.
        return matchType == that.matchType && Objects.equals(name, that.name) && Objects.equals(value, that.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal instances hash alike;
        // changing a field after adding the instance to a HashSet leaves it under its old hash.
        return Objects.hash(matchType, name, value);
    }

    @Override
    public String toString() {
        return "HTTPParameterMatchData[" + "matchType=" + matchType + ", " + "name=" + name + ", " + "value=" + value + "]";
    }
}
