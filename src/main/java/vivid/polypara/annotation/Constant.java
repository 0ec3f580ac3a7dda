/*
 * Field annotation, kept in class files only, marking a constant with optional rationale lines and
 * a history of Alteration records.
 */
package vivid.polypara.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.CLASS)
public @interface Constant {
    String[] rationale() default {};
    Alteration[] history() default {};
}
