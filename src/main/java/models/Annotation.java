package models;

/**
 * A copy of the user's data on one verse (UserVerse), readable after its store is closed.
 */
public class Annotation {
    private final int flag;
    private final boolean bookmarked;
    private final String note;
    private final String timestamp;

    public Annotation(int flag, boolean bookmarked, String note, String timestamp) {
        this.flag = flag;
        this.bookmarked = bookmarked;
        this.note = note;
        this.timestamp = timestamp;
    }

    public int getColor() {
        return flag;
    }

    public boolean isFavorite() {
        return bookmarked;
    }

    public String getNote() {
        return note;
    }

    public String getDate() {
        return timestamp;
    }
}
