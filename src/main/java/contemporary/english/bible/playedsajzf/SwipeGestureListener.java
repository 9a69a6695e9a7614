package contemporary.english.bible.playedsajzf;

import android.content.Context;
import android.view.View;

import app.ads2.SwipeTouchListener;

class SwipeGestureListener extends SwipeTouchListener {
    final ReaderActivity generator;
    SwipeGestureListener(ReaderActivity activity, Context context) {
        super(context);
        generator = activity;
    }
    @Override
    public void onSwipeRight() {
        // Swipes page only while the matching button is enabled, so gestures never go further than
        // the buttons allow.
        if (ReaderActivity.getPrevButton(generator).isEnabled()) {
            generator.setMode(1);
            ReaderActivity.navigatePage(generator, "prev");
        }
    }

    @Override
    public void onSwipeLeft() {
        if (ReaderActivity.getNextButton(generator).isEnabled()) {
            generator.setMode(1);
            ReaderActivity.navigatePage(generator, "next");
        }
    }

    @Override
    public void onSwipeUp() {
        // Marks the swipe active before hiding the content view over 300 ms; a down swipe shows it
        // again with the same timing.
        ReaderActivity.setSwipeActive(generator, true);
        generator.navigator.animateVisibility(ReaderActivity.getContentView(generator), View.GONE, 300L);
    }

    @Override
    public void onSwipeDown() {
        ReaderActivity.setSwipeActive(generator, true);
        generator.navigator.animateVisibility(ReaderActivity.getContentView(generator), View.VISIBLE, 300L);
    }
}
