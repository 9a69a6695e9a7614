package app.backup;

// Marks the current book as selected and scrolls the grid close to it.
class SelectRunnable implements Runnable {

    final BookAdapter adapter;
    final int bookNumber;

    SelectRunnable(BookAdapter adapter, int bookNumber) {
        this.adapter = adapter;
        this.bookNumber = bookNumber;
    }

    @Override
    public void run() {
        // Ids of 0 or below are ignored.
        if (bookNumber > 0) {
            adapter.selectedId = bookNumber;
            adapter.setSelectedId(bookNumber);
            // Scrolls to two positions before the id. For example, book 10 goes to position 8.
            // Books 1 and 2 go to the first row.
            adapter.testamentGridView.setSelection(Math.max(0, bookNumber - 2));
            adapter.notifyDataSetChanged();
        }
    }
}
