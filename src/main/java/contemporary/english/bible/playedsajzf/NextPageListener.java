/*
 * Click handler for the next-page button: it stops reading with action 1, then has the reader
 * navigate to the next page.
 */
package contemporary.english.bible.playedsajzf;

import android.view.View;

class NextPageListener implements View.OnClickListener {
    final AmazemeGenerat reader;
    NextPageListener(AmazemeGenerat activity) {
        reader = activity;
    }
    @Override
    public void onClick(View v) {
        reader.stopReading(1);
        AmazemeGenerat.navigatePage(reader, "next");
    }
}
