/*
 * Turns flings on a view into left, right, up and down callbacks. onTouch feeds every event to a
 * GestureDetector, whose listener compares the fling's travel on each axis and calls the matching
 * method. Subclasses must handle left and right; up and down do nothing unless overridden.
 */
package app.ads2;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

// Detects swipe gestures and dispatches them to the direction callbacks
public abstract class SwipeTouchListener implements View.OnTouchListener {
    private final GestureDetector gestureDetector;

    public SwipeTouchListener(Context ctx) {
        gestureDetector = new GestureDetector(ctx.getApplicationContext(), new GestureListener());
    }

    public abstract void onSwipeLeft();
    public abstract void onSwipeRight();
    public void onSwipeUp() {}
    public void onSwipeDown() {}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event == null) return false;

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // This listener returns false, so a clickable view goes on to perform its own click.
            if (!v.isClickable())
                v.performClick();
        }
        return gestureDetector.onTouchEvent(event);
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // e1 may be null when the detector did not see the down event of the gesture.
            if (e1 == null) return false;

            try {
                float diffX = e2.getX() - e1.getX(), diffY = e2.getY() - e1.getY();
                // The larger axis decides the direction, and the fling must travel more than 180
                // pixels on it at more than 150 pixels per second. For example, diffX -200, diffY
                // 40 and velocityX -400 call onSwipeLeft, while diffX 170 calls nothing.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > 180 && Math.abs(velocityX) > 150) {
                        if (diffX > 0) {
                            onSwipeRight();
                        } else {
                            onSwipeLeft();
                        }
                    }
                } else {
                    if (Math.abs(diffY) > 180 && Math.abs(velocityY) > 150) {
                        if (diffY > 0) {
                            onSwipeDown();
                        } else {
                            onSwipeUp();
                        }
                    }
                }
            } catch(Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            // Returns false even after a swipe callback, so the fling is not reported as consumed.
            return false;
        }
    }
}
