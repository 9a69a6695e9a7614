package models;

import io.realm.RealmObject;

/**
 * One verse of the daily-verse store ("<package>.daily.realm"): its reference, its slot id and
 * how often it was shown (the lowest count is picked next).
 */
public class DailyVerse extends RealmObject {
    private int blasphemyUnderstan;
    private int shipwreSamarit;
    private int partialitMarriage;
    private int damnatioChamber;
    private int commandmeAccepts;

    public int getOrder() {
        return blasphemyUnderstan;
    }

    public void setOrder(int order) {
        this.blasphemyUnderstan = order;
    }

    public int getSlotId() {
        return shipwreSamarit;
    }

    public int getBook() {
        return partialitMarriage;
    }

    public int getChapter() {
        return damnatioChamber;
    }

    public int getVerse() {
        return commandmeAccepts;
    }
}
