/*
 * Text view that renders follow state: each setSelected overload sets the label and text color for
 * the given state and then records the selected state on the view.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import jp.ixsavel.R;

/**
 * my follow button
 */
public class FollowButton extends AppCompatTextView {


    public FollowButton(Context context) {
        this(context, null);
    }

    public FollowButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }



    public void setSelected(boolean select, int selectedColor) {
        int textColor;
        int resId;

        // Selected uses the following label and the fixed color -1; unselected uses the do-follow
        // label and the caller's color.
        if (select) {
            textColor = -1;
            resId = R.string.label_common_following;
        } else {
            textColor = selectedColor;
            resId = R.string.label_common_do_follow;
        }
        setText(getContext().getResources().getString(resId));
        setTextColor(textColor);
        super.setSelected(select);
    }
    /**
     * Same color rule as above, but the label always comes from the caller's string resource
     * whatever the state.
     */
    public void setSelected(boolean select, int resId,int selectedColor) {
        int textColor;

        if (select) {
            textColor = -1;
        } else {
            textColor = selectedColor;
        }
        setText(getContext().getResources().getString(resId));
        setTextColor(textColor);
        super.setSelected(select);
    }
}
