// Stand-in for the ActiveAndroid ORM (not served by any registry here): the column annotation.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /** Column name; the field name when empty. */
    String name() default "";

    /** Adds NOT NULL to the column; a row with a null value there is not saved. */
    boolean notNull() default false;
}
