/*
 * Row with a label and a switch for the talk's push notifications. mIsChecked mirrors the last
 * known state. As a result, the listener calls menuView.setNotification only for a change that
 * differs from that state, not when setChecked applies a bound value. When a talk color is given,
 * it tints the label's drawable, the switch track at 0.3 of the color and the switch thumb.
 */
package jp.ixsavel.view.timeline.talkmenu;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.data.model.Color;
import jp.ixsavel.presenters.views.TalkMenuView;
import jp.ixsavel.utils.ViewUtil;

public class TalkMenuNotificationViewHolder extends RecyclerView.ViewHolder {
    private final TextView mTextView;
    private final SwitchCompat mSwitch;
    private boolean mIsChecked;

    public TalkMenuNotificationViewHolder(View itemView, final TalkMenuView menuView) {
        super(itemView);
        mTextView = (TextView) itemView.findViewById(R.id.menu_action_button);
        mSwitch = (SwitchCompat) itemView.findViewById(R.id.notification_switch);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips calls where the state did not change, such as those caused by setChecked
                // below or by the listener's own setChecked.
                if (mIsChecked == isChecked) {
                    return;
                }
                mIsChecked = isChecked;
                menuView.setNotification(isChecked);
                buttonView.setChecked(isChecked);
            }
        });
    }

    public void setChecked(boolean isChecked, Color color) {
        // Updating mIsChecked before the switch makes the listener see equal values and return, so
        // binding never reports a change.
        mIsChecked = isChecked;
        mSwitch.setChecked(isChecked);

        if (color != null) {
            ViewUtil.setTextViewDrawableColor(mTextView, color.rgba.getColor());
            Drawable track = mSwitch.getTrackDrawable();
            // Only StateListDrawable track and thumb drawables are tinted; other drawables keep
            // their default colors.
            if (track instanceof StateListDrawable) {
                ViewUtil.setBackgroundColor((StateListDrawable) track, color.rgba.getColor(0.3f), 0);
            }

            Drawable thumb = mSwitch.getThumbDrawable();
            if (thumb instanceof StateListDrawable) {
                ViewUtil.setBackgroundColor((StateListDrawable) thumb, color.rgba.getColor(), 0);
            }
        }
    }
}
