// Stands in for io.realm.Case of Realm Java (see Realm.java).
package io.realm;

public enum Case {
    SENSITIVE,
    INSENSITIVE
}
