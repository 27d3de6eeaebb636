/*
 * Draws a two-state switch by hand when both styled drawables are supplied, and otherwise falls
 * back to the stock Switch drawing. The background is drawn first. Then the thumb drawable fills
 * the left half when unchecked or the right half when checked, the icon is centred on that thumb,
 * and the on or off label goes in the other half. Each step reads the drawable state captured once
 * in onDraw. drawSwitch must run before the icon and the text, because both take their position
 * from the thumb bounds it sets.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.Switch;

import jp.ixsavel.R;

/**
 * This customizable switch shows Icon within switch.
 */
public class IconSwitch extends Switch {

    /**
     * Reused on every draw; its size, typeface and colour are reset in drawText each time.
     */
    private final TextPaint mTextPaint = new TextPaint();
    /**
     * Receives the measured bounds of the current label on each draw.
     */
    private final Rect mTextRect = new Rect();

    // A drawable for the switch
    private Drawable mSwitchDrawable;

    // A drawable for the icon
    private Drawable mSwitchIconDrawable;

    public IconSwitch(final Context context) {
        super(context);
    }

    public IconSwitch(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // getDrawable(0) and getDrawable(1) read by position in the styleable array, so the order
        // of attributes in R.styleable.IconSwitch decides which is the thumb and which is the
        // icon.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.IconSwitch);
        mSwitchDrawable = a.getDrawable(0);
        mSwitchIconDrawable = a.getDrawable(1);
        mTextPaint.setAntiAlias(true);
        a.recycle();

        // Needed for onDraw to be called
        setWillNotDraw(false);
    }

    /**
     * The background is drawn with the state it already holds, and the new state is stored
     * afterwards, so it shows on the following draw.
     */
    private static void drawBackground(final Drawable background, final Canvas canvas, final int[] currentState) {
        background.draw(canvas);
        background.setState(currentState);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // The single-argument constructor never reads attributes, so a switch built in code always
        // takes this fallback path.
        if (mSwitchDrawable == null || mSwitchIconDrawable == null) {
            super.onDraw(canvas);
            return;
        }
        final int[] currentState = getDrawableState();
        drawBackground(getBackground(), canvas, currentState);

        drawSwitch(canvas);

        drawSwitchIcon(canvas, currentState);

        drawText(canvas, currentState);
    }

    private void drawText(final Canvas canvas, final int[] currentState) {
        CharSequence text;
        if (isChecked()) {
            text = getTextOn();
        } else {
            text = getTextOff();
        }
        mTextPaint.setTextSize(getTextSize());
        mTextPaint.setTypeface(Typeface.MONOSPACE);
        mTextPaint.setColor(getTextColors().getColorForState(currentState, Color.WHITE));

        final Drawable background = getBackground();
        int backgroundCenterX = background.getBounds().centerX();

        mTextPaint.getTextBounds(text.toString(), 0, text.length(), mTextRect);
        int textX = backgroundCenterX - (mTextRect.width() / 2);
        // Shifts the label a quarter of the width away from the thumb. With a width of 200,
        // checked gives -51, placing it in the left half, and unchecked gives +51, placing it in
        // the right half.
        int offSet = isChecked() ? -1 - getWidth() / 4 : getWidth() / 4 + 1;
        textX += offSet;
        // Puts the baseline half the text height below the thumb's vertical centre, less 2px, so
        // the glyphs sit roughly centred on it.
        final int textY = mSwitchDrawable.getBounds().centerY() - 2 + (mTextRect.height() / 2);

        canvas.drawText(text.toString(), textX, textY, mTextPaint);
    }

    private void drawSwitchIcon(final Canvas canvas, final int[] currentState) {
        final int width = mSwitchIconDrawable.getIntrinsicWidth();
        final int height = mSwitchIconDrawable.getIntrinsicHeight();
        // Centres the icon at its intrinsic size on the thumb bounds from drawSwitch, whatever the
        // thumb's own size.
        final int dx = mSwitchDrawable.getBounds().centerX() - width / 2;
        final int dy = mSwitchDrawable.getBounds().centerY() - height / 2;

        mSwitchIconDrawable.setState(currentState);

        mSwitchIconDrawable.setBounds(dx, dy, dx + width, dy + height);
        mSwitchIconDrawable.draw(canvas);
    }

    private void drawSwitch(final Canvas canvas) {
        // With a width of 200 and 8px padding, checked gives left 100 and right 192, while
        // unchecked gives left 8 and right 100.
        final int left = isChecked() ? getWidth() / 2 : getPaddingLeft();
        final int top = getPaddingTop();
        final int right = isChecked() ? getWidth() - getPaddingRight() : getWidth() / 2;
        final int bottom = getHeight() - getPaddingBottom();

        mSwitchDrawable.setBounds(left, top, right, bottom);
        mSwitchDrawable.draw(canvas);
    }

}
