package models;

import io.realm.RealmObject;

/**
 * A verse label of an extras store ("<package>.<version>.extras.realm").
 */
public class ExtraEntry extends RealmObject {
    private int partialitMarriage;
    private int damnatioChamber;
    private int commandmeAccepts;
    private String text;

    public int getVerse() {
        return commandmeAccepts;
    }

    public String getText() {
        return text;
    }
}
