/*
 * Click handler for the previous-page button: it stops reading with action 1, then has the reader
 * navigate to the previous page.
 */
package contemporary.english.bible.playedsajzf;

import android.view.View;

class PrevPageListener implements View.OnClickListener {
    final AmazemeGenerat reader;
    PrevPageListener(AmazemeGenerat activity) {
        reader = activity;
    }
    @Override
    public void onClick(View v) {
        reader.stopReading(1);
        AmazemeGenerat.navigatePage(reader, "prev");
    }
}
