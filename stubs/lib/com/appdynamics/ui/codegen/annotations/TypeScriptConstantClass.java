// Stand-in for the TypeScript constant-class annotation of another module of the maker (served by
// no registry): a plain declaration. It generates nothing.
package com.appdynamics.ui.codegen.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface TypeScriptConstantClass {
}
