/*
 * Text view that paints ruled lines under its text, from the first baseline down to the bottom of
 * the canvas.
 */
package de.zalritro.idgard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class LinedTextView extends AppCompatTextView {
    private Rect mRect;
    private Paint mPaint;

    // we need this constructor for LayoutInflater
    public LinedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xaadedede);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = canvas.getHeight();
        Rect r = mRect;
        Paint paint = mPaint;
        int baseline = this.getLineBounds(0, r);
        // Example: baseline 40, line height 50 and canvas height 200 give lines at 41, 91, 141 and
        // 191.
        for (int i = baseline+1; i < height; i += this.getLineHeight()) {
            canvas.drawLine(r.left, i, r.right, i, paint);
        }
        // Drawing the text last keeps it above the rules.
        super.onDraw(canvas);
    }

}
