/*
 * Backs the book grid of the book picker. The first time the current book's cell is built, it
 * checks that cell and posts a SelectRunnable to run 150 ms later. The one-shot flag and the
 * runnable slot are shared with the dialog, whose dismiss listener resets the flag and cancels the
 * post.
 */
package app.backup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import adapters.HighlightAdapter;

// Book grid adapter: the first time the current book's cell is drawn, it is
// checked and a delayed runnable scrolls the grid to it.
class BookAdapter extends HighlightAdapter {

    final BookPickerDialog owner;
    final int currBook;
    /**
     * Shared with the dialog. Without it, every rebuild of the current cell would post another
     * scroll, including the rebuild that the runnable's own notifyDataSetChanged causes.
     */
    final AtomicBoolean selectedBookScrolledTo;
    final GridView testamentGridView;
    final AtomicReference<Runnable> scrollRunnableRef;

    BookAdapter(BookPickerDialog owner, Context context, ArrayList<String> bookNamesList, int currBook,
                AtomicBoolean selectedBookScrolledTo, GridView testamentGridView,
                AtomicReference<Runnable> scrollRunnableRef) {
        super(context, bookNamesList);
        this.owner = owner;
        this.currBook = currBook;
        this.selectedBookScrolledTo = selectedBookScrolledTo;
        this.testamentGridView = testamentGridView;
        this.scrollRunnableRef = scrollRunnableRef;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Item id plus one, the same 1-based number the picker's click handler saves; id 0 gives
        // book 1.
        int bookId = (int) getItemId(position) + 1;
        if (bookId == currBook && !selectedBookScrolledTo.get()) {
            selectedBookScrolledTo.set(true);
            SelectRunnable selectRunnable = new SelectRunnable(this, bookId);
            scrollRunnableRef.set(selectRunnable);
            testamentGridView.postDelayed(selectRunnable, 150L);
            testamentGridView.setItemChecked(position, true);
        }
        return view;
    }
}
