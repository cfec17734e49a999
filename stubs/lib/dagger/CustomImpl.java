// Stand-in for the maker's own Dagger extension annotation (no served Dagger has it): marks a
// class whose binding the maker's code generator treats specially. A plain declaration here.
package dagger;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface CustomImpl {
}
