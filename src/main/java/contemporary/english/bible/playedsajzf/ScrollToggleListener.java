package contemporary.english.bible.playedsajzf;

import android.view.View;

/**
 * Click handler that updates ReaderActivity's scroll flag, then scrolls its scroll view using the
 * stored offset.
 */
class ScrollToggleListener implements View.OnClickListener {
    final ReaderActivity generator;
    ScrollToggleListener(ReaderActivity activity) {
        generator = activity;
    }
    @Override
    public void onClick(View v) {
        ReaderActivity.setScrollEnabled(generator, ReaderActivity.isScrollEnabled(generator));
        ReaderActivity.getScrollView(generator).scrollBy(ReaderActivity.getScrollOffset(generator), -370, 0);
    }
}
