/*
 * Mutable holder for one tag's name, its value count, its server count and an access flag, with
 * fields matching TagKeyCategoryListFields one-to-one.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

@TSCodeGen(exclude = true)
@UiCodeGen
public class TagKeyCategoryResponseList {
    /**
     * These fields are package-private, so classes in this package can set them without the
     * setters; the counts default to 0 and the flag to false.
     */
    String tagName;
    int tagValueCount;
    int serverCount;
    boolean hasAccess;

    public String getTagName() {

        return tagName;
    }

    public int getTagValueCount() {

        return tagValueCount;
    }

    public int getServerCount() {

        return serverCount;
    }

    /**
     * The is prefix is added to the field name hasAccess, so bean tools expose the property as
     * hasAccess.
     */
    public boolean isHasAccess() {

        return hasAccess;
    }

    public void setTagName(String tagName) {

        this.tagName = tagName;
    }

    public void setTagValueCount(int tagValueCount) {

        this.tagValueCount = tagValueCount;
    }

    public void setServerCount(int serverCount) {

        this.serverCount = serverCount;
    }

    public void setHasAccess(boolean hasAccess) {

        this.hasAccess = hasAccess;
    }
}
