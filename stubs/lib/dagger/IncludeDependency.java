// Stand-in for the maker's own Dagger extension annotation (no served Dagger has it): marks an
// injected parameter that the maker's code generator always includes. A plain declaration here.
package dagger;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface IncludeDependency {
}
