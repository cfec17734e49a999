/*
 * Persistent record assigning a category string to a tag key within one account; it is built
 * either empty for setter-based filling or at once through the annotated three-argument
 * constructor.
 */
package com.fenvetra.ee.controller.api.dto.tag;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;
import com.fenvetra.ee.controller.api.dto.APersistentObject;

import java.beans.ConstructorProperties;

@TSCodeGen(exclude = true)
@UiCodeGen
public class TagKeyCategory extends APersistentObject {

    private static final long serialVersionUID = 1L;

    private String key;

    /**
     * Primitive long, so an unset account reads as 0 rather than null.
     */
    private long accountId;

    private String category;


    public String getKey() {

        return key;
    }

    public long getAccountId() {

        return accountId;
    }

    public String getCategory() {

        return category;
    }


    public void setKey(String key) {

        this.key = key;
    }

    public void setAccountId(long accountId) {

        this.accountId = accountId;
    }

    public void setCategory(String category) {

        this.category = category;
    }

    public TagKeyCategory() {
        super();
    }


    /**
     * Names are listed in parameter order so bean tools reading the annotation can bind key,
     * accountId and category to the arguments.
     */
    @ConstructorProperties({"key", "accountId", "category"})
    public TagKeyCategory(String key, long accountId, String category) {
        super();
        this.key = key;
        this.accountId = accountId;
        this.category = category;
    }
}
