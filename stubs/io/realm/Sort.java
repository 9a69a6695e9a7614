// Stands in for io.realm.Sort of Realm Java (see Realm.java).
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
