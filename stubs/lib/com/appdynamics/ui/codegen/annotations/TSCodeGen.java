// Stand-in for the TypeScript code-generation annotation of another module of the maker (served
// by no registry): a plain declaration with the members the code sets. It generates nothing.
package com.appdynamics.ui.codegen.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TSCodeGen {
    boolean exclude() default false;

    boolean optional() default false;
}
