/*
 * Carries a list of tag keys together with one key-category string.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

import java.beans.ConstructorProperties;
import java.util.List;

@UiCodeGen
@TSCodeGen(exclude = true)
public class TagCategoryRequest
{

    private List<String> tagKeys;
    private String keyCategory;

    public TagCategoryRequest() {
    }

    /**
     * ConstructorProperties links the two parameters to tagKeys and keyCategory. The list is
     * stored by reference.
     */
    @ConstructorProperties(
    {"tagKeys", "keyCategory"})
    public TagCategoryRequest( List<String> tagKeys, String keyCategory )
    {
        this.tagKeys = tagKeys;
        this.keyCategory = keyCategory;
    }

    public List<String> getTagKeys()
    {
        return tagKeys;
    }

    public String getKeyCategory()
    {
        return keyCategory;
    }

    public void setTagKeys( List<String> tagKeys )
    {
        this.tagKeys = tagKeys;
    }

    public void setKeyCategory( String keyCategory )
    {
        this.keyCategory = keyCategory;
    }
}
