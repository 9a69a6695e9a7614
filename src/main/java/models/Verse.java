/*
 * Holds one verse as a screen shows it, filled through setters from several sources. The
 * translation gives the reference, text and title; the user's mark gives the colour, favourite,
 * note and timestamp; the extras give a note and a label. Plain text and note sit beside
 * CharSequence forms (spanned, extraNoteSpanned), so a row can show styled text while filters
 * still work on the plain string. A Verse built with only book, chapter and verse, as the
 * notes-list test does, has every other field null, false or 0.
 */
package models;

/**
 * A verse as the screens show it, built by VerseStore: the text, the user's colour (highlight),
 * favourite and note, and the extras' note and label.
 */
public class Verse {
    private int book;
    private int chapter;
    private int verse;
    private String text;
    /**
     * Styled form of the verse text, kept apart from text so that toString still returns the plain
     * string.
     */
    private CharSequence spanned;
    private String title;
    /**
     * The user's colour for this verse; 0 is the int default when no colour is set.
     */
    private int highlight;
    private boolean favorite;
    private String note;
    private String timestamp;
    private String extraNote;
    /**
     * Styled form of the extras' note, the form the getter hands out.
     */
    private CharSequence extraNoteSpanned;
    private String extraText;

    public int getBook() {
        return book;
    }

    public void setBook(int book) {
        this.book = book;
    }

    public int getChapter() {
        return chapter;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    public int getVerse() {
        return verse;
    }

    public void setVerse(int verse) {
        this.verse = verse;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public CharSequence getSpanned() {
        return spanned;
    }

    public void setSpanned(CharSequence spanned) {
        this.spanned = spanned;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getHighlight() {
        return highlight;
    }

    public void setHighlight(int highlight) {
        this.highlight = highlight;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public void setExtraNote(String extraNote) {
        this.extraNote = extraNote;
    }

    public CharSequence getExtraNoteSpanned() {
        return extraNoteSpanned;
    }

    public void setExtraNoteSpanned(CharSequence extraNoteSpanned) {
        this.extraNoteSpanned = extraNoteSpanned;
    }

    public String getExtraText() {
        return extraText;
    }

    public void setExtraText(String extraText) {
        this.extraText = extraText;
    }

    /** The text: list filters match on it. */
    @Override
    public String toString() {
        // Null until setText is called, so a filter sees null for a verse built without text.
        return text;
    }
}
