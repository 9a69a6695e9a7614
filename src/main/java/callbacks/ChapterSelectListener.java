package callbacks;

/**
 * The reader's chapter callbacks: a chapter picked in ChapterPickerDialog, or a verse opened
 * elsewhere while the reader is in front.
 */
public interface ChapterSelectListener {

    void onChapterChanged(int chapterNumber);

    void onChapterSelected(String bookName, int chapter, int book, int verse, int totalChapters, int dailyFlag, String source);
}
