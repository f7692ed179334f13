/*
 * A marker annotation with no values for fields or types; runtime retention keeps it available
 * through reflection.
 */
package com.dorvarix.android.text.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.FIELD, ElementType.TYPE})
public @interface XStreamCDATA {

}
