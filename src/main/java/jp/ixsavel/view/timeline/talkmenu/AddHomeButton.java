/*
 * A button view that inflates its own layout and switches between two looks through
 * setSelected(boolean, int). Unselected, it shows the add label, with the given color on the text
 * and icon and a white fill in the follow background. Selected, it shows the added label in white
 * over the given color, using the following background. The background fill is applied through
 * ViewUtil: on Android 5 and above the whole drawable gets one color, and below that each state of
 * a StateListDrawable is set separately.
 */
package jp.ixsavel.view.timeline.talkmenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.utils.ViewUtil;

/**
 * Custom follow button có thể tự tạo rồi add vào recyclerview
 */

public class AddHomeButton extends FrameLayout {
    private final ImageView mIcon;
    private final TextView mText;
    private final View mParent;

    public AddHomeButton(Context context) {
        this(context, null);
    }

    public AddHomeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddHomeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = LayoutInflater.from(context);
        // A view with no parent returns itself from getRootView, so this FrameLayout serves as the
        // root that supplies layout params. Because attachToRoot is false, the view is added
        // explicitly on the next line.
        View view = inflater.inflate(R.layout.item_talk_menu_add_home, (ViewGroup) getRootView(), false);
        addView(view);

        mIcon = (ImageView) view.findViewById(R.id.talk_menu_add_home_icon);
        mText = (TextView) view.findViewById(R.id.talk_menu_add_home_text);
        mParent = view.findViewById(R.id.parent_view);
    }

    /**
     * colorApply is the accent color. When unselected it colors the text and icon; when selected
     * it fills the background and the text turns white.
     */
    public void setSelected(boolean selected, int colorApply) {
        int backgroundColor = Color.WHITE;
        int textColor;
        int textLabel;
        Drawable backgroundDrawable;
        if (!selected) {
            textLabel = R.string.label_talk_add_home_popup;
            backgroundDrawable = ContextCompat.getDrawable(mText.getContext(), R.drawable.selector_talk_follow_background);
            textColor = colorApply;
        } else {
            textLabel = R.string.label_talk_added_home_popup;
            backgroundDrawable = ContextCompat.getDrawable(mText.getContext(), R.drawable.selector_talk_following_background);
            textColor = Color.WHITE;
            backgroundColor = colorApply;
        }

        mText.setText(getContext().getResources().getString(textLabel));
        mText.setTextColor(textColor);
        mIcon.setColorFilter(textColor);
        // Below Android 5, only a StateListDrawable is tinted. Its first entry gets the color at
        // alpha 204 of 255, and its second entry gets the full color. For example, unselected
        // white becomes 0xCCFFFFFF for the first entry. Any other drawable type is left untinted.
        if (CommonUtils.isAndroid5Above()) {
            ViewUtil.setBackgroundColor(backgroundDrawable, backgroundColor);
        } else {
            if (backgroundDrawable instanceof StateListDrawable) {
                StateListDrawable stateListDrawable = (StateListDrawable) backgroundDrawable;
                ViewUtil.setBackgroundColor(stateListDrawable, ColorUtils.setAlphaComponent(backgroundColor, 204), 0);
                ViewUtil.setBackgroundColor(stateListDrawable, backgroundColor, 1);
            }
        }
        // The background is set after tinting, so the view shows the colored drawable.
        mParent.setBackground(backgroundDrawable);
        mIcon.setSelected(selected);
        mText.setSelected(selected);
        // Calling the two-argument method does not by itself change the view's own selected state.
        // This call updates it so that isSelected and the children's selected state match the
        // look.
        super.setSelected(selected);
    }
}
