package contemporary.english.bible.playedsajzf;

import android.view.View;

/**
 * Page-forward button handler; it uses the same mode and "next" key as a left swipe.
 */
class NextPageListener implements View.OnClickListener {
    final AmazemeGenerat generator;
    NextPageListener(AmazemeGenerat activity) {
        generator = activity;
    }
    @Override
    public void onClick(View v) {
        generator.stopReading(1);
        AmazemeGenerat.navigatePage(generator, "next");
    }
}
