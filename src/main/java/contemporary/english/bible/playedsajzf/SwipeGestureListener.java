package contemporary.english.bible.playedsajzf;

import android.content.Context;
import android.view.View;

import app.ads2.SwipeTouchListener;

class SwipeGestureListener extends SwipeTouchListener {
    final AmazemeGenerat generator;
    SwipeGestureListener(AmazemeGenerat activity, Context context) {
        super(context);
        generator = activity;
    }
    @Override
    public void onSwipeRight() {
        // Swipes page only while the matching button is enabled, so gestures never go further than
        // the buttons allow.
        if (AmazemeGenerat.getPrevButton(generator).isEnabled()) {
            generator.stopReading(1);
            AmazemeGenerat.navigatePage(generator, "prev");
        }
    }

    @Override
    public void onSwipeLeft() {
        if (AmazemeGenerat.getNextButton(generator).isEnabled()) {
            generator.stopReading(1);
            AmazemeGenerat.navigatePage(generator, "next");
        }
    }

    @Override
    public void onSwipeUp() {
        // Marks the swipe active before hiding the content view over 300 ms; a down swipe shows it
        // again with the same timing.
        AmazemeGenerat.setForceScroll(generator, true);
        generator.adConsentStore.animateVisibility(AmazemeGenerat.getSelectorLayout(generator), View.GONE, 300L);
    }

    @Override
    public void onSwipeDown() {
        AmazemeGenerat.setForceScroll(generator, true);
        generator.adConsentStore.animateVisibility(AmazemeGenerat.getSelectorLayout(generator), View.VISIBLE, 300L);
    }
}
