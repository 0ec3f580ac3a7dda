package net.java.ao.schema;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the ActiveObjects annotation of this name, absent from the ActiveObjects on Maven Central. */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Index {
    String name();

    String[] methodNames();
}
