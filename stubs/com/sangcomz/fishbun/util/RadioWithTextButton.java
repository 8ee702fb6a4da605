// A small working replacement for the picker library's round count button, written from
// PickerAdapter: it draws its stroke, and when picked a filled circle with the text or the drawable
// it is given; unselect clears it. The text is also its content description.
package com.sangcomz.fishbun.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class RadioWithTextButton extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text;
    private Drawable drawable;

    public RadioWithTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setText(String text) {
        this.text = text;
        this.drawable = null;
        setContentDescription(text);
        invalidate();
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        this.text = null;
        setContentDescription(null);
        invalidate();
    }

    public void unselect() {
        text = null;
        drawable = null;
        setContentDescription(null);
        invalidate();
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
    }

    public void setTextColor(int color) {
        textPaint.setColor(color);
    }

    public void setStrokeColor(int color) {
        strokePaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - strokePaint.getStrokeWidth();
        if (text != null || drawable != null) {
            canvas.drawCircle(cx, cy, radius, circlePaint);
        }
        canvas.drawCircle(cx, cy, radius, strokePaint);
        if (text != null) {
            canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        } else if (drawable != null) {
            int half = (int) (radius * 0.7f);
            drawable.setBounds((int) cx - half, (int) cy - half, (int) cx + half, (int) cy + half);
            drawable.draw(canvas);
        }
    }
}
