// Stands in for io.realm.RealmSchema of Realm Java (see Realm.java): the class names of a store.
package io.realm;

import java.util.Set;

public class RealmSchema {

    private final Set<String> classNames;

    RealmSchema(Set<String> classNames) {
        this.classNames = classNames;
    }

    public boolean contains(String className) {
        return classNames.contains(className);
    }
}
