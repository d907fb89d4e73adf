/*
 * An EditText that can size its own text so the wrapped text fits inside the view's padded box. It
 * recomputes whenever the text or the view size changes, but only after auto sizing has been
 * turned on with setAutoFontSize.
 */
package com.seldetor.ui.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.EditText;

public class AutoScaleEditText extends EditText {


    /**
     * Scratch paint used only for measuring, so trial sizes never touch the view's real paint
     * until the final size is chosen.
     */
    private TextPaint textPaint = new TextPaint();
    private boolean isAutoFontSize = false;

    public AutoScaleEditText(Context context) {
        this(context, null);
    }

    public AutoScaleEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoScaleEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public void setAutoFontSize(boolean isAutoFontSize) {
        this.isAutoFontSize = isAutoFontSize;
    }

    public boolean isAutoFontSize() {
        return isAutoFontSize;
    }

    /**
     * Binary-searches a pixel size between 0 and 1000 until the range is under 0.1, then applies
     * the lower bound. For example, the first probe is 500; if that layout is too tall, the range
     * becomes 0..500 and the next probe is 250.
     */
    public void calculatorTextSize(String drawText, int width, int height) {
        if (!isAutoFontSize || TextUtils.isEmpty(drawText)) {
            return;
        }
        float textSize = 0;
        textPaint.set(getPaint());
        int textWidth = width - getPaddingLeft() - getPaddingRight();
        // Before the first layout the width is 0, so text changes made then do nothing here.
        if (textWidth <= 0) {
            return;
        }
        float textHeight = height - getPaddingTop() - getPaddingBottom();
        float minTextSize = 0;
        float maxtTextSize = 1000;

        //binary search
        float precision = (float) 0.1; //chinh xac den 0.1f
        while ((maxtTextSize - minTextSize) > precision) {
            textSize = (maxtTextSize + minTextSize) / 2;
            textPaint.setTextSize(textSize);
            StaticLayout staticLayout = new StaticLayout(drawText, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
            // A layout exactly as tall as the box counts as too big, so the chosen size always
            // leaves a little room.
            if (staticLayout.getHeight() >= textHeight) { //chon ben trai khi text vuot qua chieu cao
                maxtTextSize = textSize;
            } else { //chon ben phai khi text chua day chieu cao
                minTextSize = textSize;
            }
        }
        Log.i("form", "Edittext: " + textWidth + " - " + textHeight + " - " + minTextSize);
        // Applied in raw pixels, matching the units the paint was measured in.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, minTextSize);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before,
                                 int after) {
        calculatorTextSize(text.toString(), getWidth(), getHeight());

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w != oldw || h != oldh) {
            calculatorTextSize(getText().toString(), w, h);
        }
    }

}
