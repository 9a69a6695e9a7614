/*
 * Turns swipes on the book grid into tab changes through the host's switchTab: a left swipe goes
 * to the previous tab and a right swipe to the next. Unlike tab taps, swipes do not save lastTab.
 */
package contemporary.english.bible;

import android.content.Context;

import app.ads2.SwipeTouchListener;

class SwipeTabListener extends SwipeTouchListener {
    final MainActivity host;

    SwipeTabListener(MainActivity activity, Context context) {
        super(context);
        host = activity;
    }

    @Override
    public void onSwipeLeft() {
        MainActivity.switchTabBySwipe(host, "prev");
    }

    @Override
    public void onSwipeRight() {
        MainActivity.switchTabBySwipe(host, "next");
    }
}
