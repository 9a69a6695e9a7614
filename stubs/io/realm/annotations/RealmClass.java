// Stands in for io.realm.annotations.RealmClass of Realm Java (see io/realm/Realm.java).
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** name: the class name in the file and the schema, when it differs from the Java simple name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RealmClass {
    String name() default "";
}
