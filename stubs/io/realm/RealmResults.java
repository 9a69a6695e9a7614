// Stands in for io.realm.RealmResults of Realm Java (see Realm.java): the rows a query found.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/** A list of the stored objects that matched, taken when the query ran. */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> rows) {
        super(rows);
    }
}
