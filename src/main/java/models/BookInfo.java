package models;

/**
 * One book of a translation, from its book arrays: number (the book value in the stores),
 * chapter count, name and group (its place in the canon; up to oldTestamentEnd is the Old Testament).
 */
public class BookInfo {
    private int bookNumber;
    private int chapterCount;
    private String name;
    private int group;

    public int getBookNumber() {
        return bookNumber;
    }

    public void setBookNumber(int bookNumber) {
        this.bookNumber = bookNumber;
    }

    public int getChapterCount() {
        return chapterCount;
    }

    public void setChapterCount(int chapterCount) {
        this.chapterCount = chapterCount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getGroup() {
        return group;
    }

    public void setGroup(int group) {
        this.group = group;
    }
}
