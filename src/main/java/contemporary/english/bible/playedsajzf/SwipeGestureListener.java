/*
 * Maps swipes on the reader to actions. Right and left swipes turn to the previous and next page
 * as the buttons do, and up and down swipes hide and show the selector layout over 300 ms.
 */
package contemporary.english.bible.playedsajzf;

import android.content.Context;
import android.view.View;

import app.ads2.SwipeTouchListener;

class SwipeGestureListener extends SwipeTouchListener {
    final AmazemeGenerat reader;
    SwipeGestureListener(AmazemeGenerat activity, Context context) {
        super(context);
        reader = activity;
    }
    @Override
    public void onSwipeRight() {
        // A swipe turns the page only when the matching button is enabled, so swipes keep the
        // buttons' limits.
        if (AmazemeGenerat.getPrevButton(reader).isEnabled()) {
            reader.stopReading(1);
            AmazemeGenerat.navigatePage(reader, "prev");
        }
    }

    @Override
    public void onSwipeLeft() {
        if (AmazemeGenerat.getNextButton(reader).isEnabled()) {
            reader.stopReading(1);
            AmazemeGenerat.navigatePage(reader, "next");
        }
    }

    @Override
    public void onSwipeUp() {
        // Force-scroll is set to true on both vertical swipes, before the selector animation
        // starts.
        AmazemeGenerat.setForceScroll(reader, true);
        reader.adConsentStore.animateVisibility(AmazemeGenerat.getSelectorLayout(reader), View.GONE, 300L);
    }

    @Override
    public void onSwipeDown() {
        AmazemeGenerat.setForceScroll(reader, true);
        reader.adConsentStore.animateVisibility(AmazemeGenerat.getSelectorLayout(reader), View.VISIBLE, 300L);
    }
}
