/*
 * Text view that paints a translucent black band behind each laid-out line before drawing the
 * text, widening each band 10 pixels past the line on both sides.
 */
package contemporary.english.bible.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class LineHighlightTextView extends AppCompatTextView {
    private final Rect bandRect = new Rect();
    private final Paint bandPaint = new Paint();

    public LineHighlightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bandPaint.setColor(Color.BLACK);
        // Alpha 150 of 255 gives the band roughly 59 percent opacity.
        bandPaint.setAlpha(150);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Layout layout = this.getLayout();

        if (layout != null) {
            int lineCount = layout.getLineCount();

            for (int i = 0; i < lineCount; i++) {
                bandRect.top = layout.getLineTop(i);
                bandRect.left = (int) (layout.getLineLeft(i) - 10F);
                bandRect.right = (int) layout.getLineRight(i) + 10;
                // Every line but the last subtracts the extra line spacing, so bands stop short of
                // the gap between lines instead of merging.
                bandRect.bottom = (int) (layout.getLineBottom(i) - (i + 1 == lineCount ? 0F : layout.getSpacingAdd()));
                canvas.drawRect(bandRect, bandPaint);
            }
        } else {
            // No layout yet, so another frame is requested in order to draw the bands once one
            // exists.
            postInvalidateOnAnimation();
        }
        // Called after the bands so the text is drawn on top of them.
        super.onDraw(canvas);
    }
}
