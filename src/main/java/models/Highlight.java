package models;

import io.realm.RealmObject;

/**
 * Part of the translation stores' schema (RealmManager.DefaultModule); nothing reads or writes it.
 */
public class Highlight extends RealmObject {
}
