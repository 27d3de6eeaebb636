/*
 * Image span that draws a Drawable in text and carries a pack id and a stamp id, so code reading
 * spans back can tell which emoji was placed.
 */
package jp.ixsavel.text.style;

import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class EmojiSpan extends ImageSpan {
    private int mPackId;
    private int mStampId;

    public EmojiSpan(int packId, int stampId, Drawable drawable) {
        super(drawable);
        mPackId = packId;
        mStampId = stampId;
    }

    public int getPackId() {
        return mPackId;
    }

    public int getStampId() {
        return mStampId;
    }
}
