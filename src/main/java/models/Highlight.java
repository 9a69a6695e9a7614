package models;

import io.realm.RealmObject;

/**
 * Part of the translation stores' schema (DamascPositio.DefaultModule); nothing reads or writes it.
 */
public class Highlight extends RealmObject {
}
