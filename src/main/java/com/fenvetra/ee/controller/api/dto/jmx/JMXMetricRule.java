package com.fenvetra.ee.controller.api.dto.jmx;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
/**
 * Which MBeans are reported as metrics: domain, object name pattern and attributes.
 */
public class JMXMetricRule implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * 0 until set.
     */
    private long id;

    private String name;

    private String domain;

    private String objectNamePattern;

    /**
     * Stored by reference, not copied; printed element by element through Arrays.toString.
     */
    private MBeanAttribute[] attributes;

    /**
     * A rule built with the no-argument constructor starts enabled. Deserialization does not run
     * this initializer, so a stream without this field leaves it false.
     */
    private boolean enabled = true;

    public JMXMetricRule() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getObjectNamePattern() {
        return objectNamePattern;
    }

    public void setObjectNamePattern(String objectNamePattern) {
        this.objectNamePattern = objectNamePattern;
    }

    public MBeanAttribute[] getAttributes() {
        return attributes;
    }

    public void setAttributes(MBeanAttribute[] attributes) {
        this.attributes = attributes;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return "JMXMetricRule[" + "id=" + id + ", " + "name=" + name + ", " + "domain=" + domain + ", " + "objectNamePattern=" + objectNamePattern + ", " + "attributes=" + java.util.Arrays.toString(attributes) + ", " + "enabled=" + enabled + "]";
    }
}
