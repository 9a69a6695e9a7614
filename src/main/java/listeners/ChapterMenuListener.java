package listeners;

/**
 * A screen that VerseActionDialog returns to after a verse's note was saved or cleared.
 */
public interface ChapterMenuListener {

    void onVerseUpdated(int verse, String note, String extra);
}
