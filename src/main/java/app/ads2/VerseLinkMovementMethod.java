package app.ads2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import models.BookInfo;

import java.lang.ref.WeakReference;

/**
 * Movement method that opens the Bible verse links of a text
 */
public class VerseLinkMovementMethod extends LinkMovementMethod {
    
    /**
     * Only URLs that start with this prefix are handled as verse links.
     */
    private static final String BIBLE_URL_PREFIX = "B";
    /**
     * Held weakly so the singleton does not keep the context alive. The last setContext call
     * applies to every user of the instance.
     */
    private WeakReference contextRef;
    // Gesture detector that catches long presses
    final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
        // Overridden to ignore long presses
        public void onLongPress(MotionEvent event) {

        }

        // Overridden to ignore flings
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            // Returning true consumes flings, and the empty onLongPress ignores long presses.
            return true; // Consumes the event, which disables the default behaviour
        }
    });

    /**
     * Returns the singleton instance
     */
    public static VerseLinkMovementMethod getInstance() {
        return InstanceHolder.getInstance();
    }
    
    /**
     * Sets the context used for the database access
     */
    public void setContext(Context context) {
        this.contextRef = new WeakReference<>(context);
    }
    
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Checks whether this is a click
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Only ACTION_UP is inspected; other actions go straight to the gesture detector.
            int x = (int) event.getX();
            int y = (int) event.getY();
            
            // Adjusts the coordinates for padding and scroll
            x -= widget.getTotalPaddingLeft();
            // Converts touch coordinates to layout coordinates by removing padding and adding
            // scroll.
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();
            
            // Gets the layout and finds the text position
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int position = layout.getOffsetForHorizontal(line, x);
            
            // Finds the link spans at the tapped position
            URLSpan[] spans = buffer.getSpans(position, position, URLSpan.class);
            
            // If a link was found
            if (spans.length != 0) {
                // Gets the context
                Context context = null;

                if (contextRef != null) {
                    context = (Context) contextRef.get();
                }
                
                if (context == null) {
                    // Without a live context, the tap on a link is consumed and nothing opens.
                    return true;
                }
                
                // When spans overlap, only the first one is used.
                String url = spans[0].getURL();
                
                if (url.startsWith(BIBLE_URL_PREFIX)) {
                    processBibleLinkAsync(url, context);
                    return true;
                }
            }
        }
        
        // super.onTouchEvent is never called, so links without the prefix get no
        // LinkMovementMethod handling here.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Handles a Bible link asynchronously
     * Extracts the reference and navigates to the verse
     */
    private void processBibleLinkAsync(String link, final Context context) {
        final VerseStore store = VerseStore.INSTANCE;

        // Expected form is "<prefix>:<book> <chapter>:<verse>[-<verse>]". For example, "B:43
        // 3:16-18" opens book 43, chapter 3, verse 16, and the range end is ignored. Numbers that
        // fail to parse become 0, and missing parts do nothing.
        final String[] parts = link.split(" ");

        if (parts.length > 1) {
            final String[] bookParts = parts[0].split(":");
            final String[] verseParts = parts[1].split(":");
            
            if (bookParts.length > 1 && verseParts.length > 1) {
                final AdConsentStore settings = AdConsentStore.INSTANCE;
                final int chapter = settings.parseIntOrDefault(verseParts[0], 0);
                final String[] verseRange = verseParts[1].split("-");
                
                if (verseRange.length > 0) {
                    final int firstVerse = settings.parseIntOrDefault(verseRange[0], 0);
                    
                    // Background thread for the database access
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on a new thread for each tap, so the database lookups stay off
                            // the UI thread.
                            final int bookNumber = settings.parseIntOrDefault(bookParts[1], 0);
                            final BookInfo book = store.getBookByNumber(context, bookNumber);
                            
                            // An unknown book number ends the tap without navigating.
                            if (book != null) {
                                final String bookName = book.getName();
                                final int bookPosition = book.getGroup();
                                final int totalChapters = store.getBookChapterCount(context, bookPosition);
                                
                                // Hands over to the UI thread for navigation
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                // openVerse is called on the main thread.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        settings.openVerse(
                                            context, bookName, chapter, bookPosition,
                                            firstVerse, totalChapters, 1, "Link"
                                        );
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }
        }
    }
    
    /**
     * Private constructor, so the singleton must be used
     */
    private VerseLinkMovementMethod() {
        // Prevents direct instantiation
    }
    
    /**
     * Holder for a thread-safe lazy singleton
     * Uses the initialization-on-demand holder idiom
     */
    private static abstract class InstanceHolder {
        /**
         * Created on the first getInstance call, when the holder class is initialized. The JVM
         * makes that initialization thread-safe.
         */
        private static final VerseLinkMovementMethod INSTANCE = new VerseLinkMovementMethod();
        
        static VerseLinkMovementMethod getInstance() {
            return INSTANCE;
        }
    }
}
