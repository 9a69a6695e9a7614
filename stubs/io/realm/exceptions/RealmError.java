// Stands in for io.realm.exceptions.RealmError of Realm Java (see io/realm/Realm.java).
package io.realm.exceptions;

/** An unrecoverable error of the store. The replacement throws none; the app catches it. */
public class RealmError extends Error {

    public RealmError(String message) {
        super(message);
    }
}
