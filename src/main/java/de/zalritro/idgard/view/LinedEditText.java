/*
 * Edit text that draws ruled lines under its text rows on a white background, one rule per visible
 * row or per text line, whichever is more.
 */
package de.zalritro.idgard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class LinedEditText extends AppCompatEditText {
    private Rect mRect;
    private Paint mPaint;

    // we need this constructor for LayoutInflater
    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        mRect = new Rect();
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setColor(0xaadedede);
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a height of 500 and a line height of 50 give 10 rules, but text with 14 lines
        // raises the count to 14 so every line stays underlined.
        int count = this.getHeight() / this.getLineHeight();


        if (this.getLineCount() > count){
            count = this.getLineCount();
        }

        Rect r = mRect;
        Paint paint = mPaint;

        // Rules start one pixel below the first line's baseline and step by the line height; they
        // are drawn before super.onDraw so the text paints over them.
        int baseline = this.getLineBounds(0, r);

        for (int i = 0; i < count; i++) {
            canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
            baseline += this.getLineHeight();
        }

        super.onDraw(canvas);
    }
}
