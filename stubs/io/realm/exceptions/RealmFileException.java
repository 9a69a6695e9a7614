// Stands in for io.realm.exceptions.RealmFileException of Realm Java (see io/realm/Realm.java).
package io.realm.exceptions;

/** A store file that cannot be read or written. */
public class RealmFileException extends RuntimeException {

    public RealmFileException(String message) {
        super(message);
    }
}
