/*
 * Stores the user's mark on one verse. Book, chapter and verse locate it; flag, bookmarked, note
 * and timestamp hold the mark, and id is a separate number. Each private field is reached through
 * a getter and setter pair whose names differ from the field's own, so code that reads or writes
 * this record goes through those accessors.
 */
package models;

import io.realm.RealmObject;

/**
 * The user's mark on one verse ("<package>.user.realm"): colour flag, favourite and note.
 */
public class UserVerse extends RealmObject {
    /**
     * Backs getId and setId.
     */
    private int solomoDelive;
    /**
     * This and the next two fields hold the verse reference and back getBook, getChapter and
     * getVerse.
     */
    private int partialitMarriage;
    private int damnatioChamber;
    private int commandmeAccepts;
    /**
     * Colour flag behind getFlag and setFlag.
     */
    private int belongingMordecai;
    /**
     * Favourite state behind isBookmarked and setBookmarked.
     */
    private boolean derisiHerita;
    /**
     * Note text behind getNote and setNote.
     */
    private String promiseBlessin;
    private String timestamp;

    public int getId() {
        return solomoDelive;
    }

    public void setId(int id) {
        this.solomoDelive = id;
    }

    public int getBook() {
        return partialitMarriage;
    }

    public void setBook(int book) {
        this.partialitMarriage = book;
    }

    public int getChapter() {
        return damnatioChamber;
    }

    public void setChapter(int chapter) {
        this.damnatioChamber = chapter;
    }

    public int getVerse() {
        return commandmeAccepts;
    }

    public void setVerse(int verse) {
        this.commandmeAccepts = verse;
    }

    public int getFlag() {
        return belongingMordecai;
    }

    public void setFlag(int flag) {
        this.belongingMordecai = flag;
    }

    public boolean isBookmarked() {
        return derisiHerita;
    }

    public void setBookmarked(boolean bookmarked) {
        this.derisiHerita = bookmarked;
    }

    public String getNote() {
        return promiseBlessin;
    }

    public void setNote(String note) {
        this.promiseBlessin = note;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
