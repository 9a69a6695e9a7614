package contemporary.english.bible.playedsajzf;

import android.view.View;

/**
 * Page-back button handler; it uses the same mode and "prev" key as a right swipe.
 */
class PrevPageListener implements View.OnClickListener {
    final AmazemeGenerat generator;
    PrevPageListener(AmazemeGenerat activity) {
        generator = activity;
    }
    @Override
    public void onClick(View v) {
        generator.stopReading(1);
        AmazemeGenerat.navigatePage(generator, "prev");
    }
}
