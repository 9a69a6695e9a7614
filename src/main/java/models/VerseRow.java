/*
 * Maps one verse of a translation store to read-only getters: book, chapter and verse locate it,
 * remembranZpxe holds the text and justifiedJourneyed the title. Queries use these field names, so
 * renaming a field changes what those queries match.
 */
package models;

import io.realm.RealmObject;

/**
 * One verse of a translation store ("<package>.<version>.realm"). Queries name the fields.
 */
public class VerseRow extends RealmObject {
    private int partialitMarriage;
    private int damnatioChamber;
    private int commandmeAccepts;
    private String remembranZpxe;
    private String justifiedJourneyed;

    public int getBook() {
        return partialitMarriage;
    }

    public int getChapter() {
        return damnatioChamber;
    }

    public int getVerse() {
        return commandmeAccepts;
    }

    public String getText() {
        return remembranZpxe;
    }

    public String getTitle() {
        return justifiedJourneyed;
    }
}
