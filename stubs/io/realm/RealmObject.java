// Stands in for io.realm.RealmObject of Realm Java (see Realm.java): the base class of stored models.
package io.realm;

/** Models keep their persisted values in non-static, non-transient fields and need a no-argument constructor. */
public abstract class RealmObject {
}
