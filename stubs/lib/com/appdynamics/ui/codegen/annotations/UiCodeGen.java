// Stand-in for the UI code-generation annotation of another module of the maker (served by no
// registry): a plain declaration, so that the annotated constants compile. It generates nothing.
package com.appdynamics.ui.codegen.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface UiCodeGen {
}
