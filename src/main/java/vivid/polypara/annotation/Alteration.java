/*
 * Field annotation, kept in class files but not readable by reflection at run time, that records
 * one change to a constant: version, explanation lines, whether the value changed, and a fromFQN
 * string.
 */
package vivid.polypara.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.CLASS)
public @interface Alteration {
    String version();
    String[] explanation();
    boolean valueChanged() default false;
    String fromFQN() default "";
}
