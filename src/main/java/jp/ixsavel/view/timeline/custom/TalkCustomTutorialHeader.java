/*
 * Shows a tutorial header with one of two prompts, chosen from two saved tutorial flags. A button
 * tap saves a flag, posts a TalkCustomTutorialHeaderEvent carrying the talk id, and logs the tap.
 * setInfo supplies that id and the accent color, so until it is called the events carry a null id.
 * refresh picks the prompt from the saved flags and runs once during construction.
 */
package jp.ixsavel.view.timeline.custom;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.manager.AnswersLogManager;
import jp.ixsavel.reset.model.event.TalkCustomTutorialHeaderEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.CommonUtils;

public class TalkCustomTutorialHeader extends FrameLayout implements View.OnClickListener {
    private View mInflateView;
    private Button mOk;
    private Button mChange;
    private ImageButton mCloseButton;
    private ImageView mMark;
    private TextView mText;
    private String mTalkId;

    public TalkCustomTutorialHeader(Context context) {
        this(context, null);
    }

    public TalkCustomTutorialHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TalkCustomTutorialHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated with no parent and then added as this FrameLayout's single child.
        mInflateView = inflater.inflate(R.layout.view_talk_custom_tutorial_header, null, false);
        mOk = (Button) mInflateView.findViewById(R.id.ok_button);
        mOk.setOnClickListener(this);
        mChange = (Button) mInflateView.findViewById(R.id.change_button);
        mChange.setOnClickListener(this);
        mCloseButton = (ImageButton) mInflateView.findViewById(R.id.close_button);
        mCloseButton.setOnClickListener(this);
        mMark = (ImageView) mInflateView.findViewById(R.id.room_design_image_mark);
        mText = (TextView) mInflateView.findViewById(R.id.room_design_text);
        addView(mInflateView);
        // Makes the first display match the saved flags.
        refresh();
    }

    public void setInfo(int color, String talkId) {
        mTalkId = talkId;
        mOk.setTextColor(color);
        mChange.setTextColor(color);
        // From Android 5 a mutated copy is tinted. Before that, a color filter is set on a mutated
        // copy. Either way the shared drawable of other views keeps its color.
        if (CommonUtils.isAndroid5Above()) {
            DrawableCompat.setTint(mMark.getDrawable().mutate(), color);
        } else {
            mMark.getDrawable().mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * When the setting flag is unset, it shows the change/close prompt. When only the settable
     * flag is unset, it shows the OK prompt. With both flags set nothing is changed, and the views
     * keep whatever the layout or an earlier call gave them.
     */
    public void refresh() {
        if (!AppSettingUtil.loadTalkCustomTutorialSetting(mOk.getContext())) {
            mOk.setVisibility(View.GONE);
            mChange.setVisibility(View.VISIBLE);
            mCloseButton.setVisibility(View.VISIBLE);
            mText.setText(mText.getContext().getString(R.string.talk_custom_tutorial_setting));
        } else if (!AppSettingUtil.loadTalkCustomTutorialSettable(mOk.getContext())) {
            mOk.setVisibility(View.VISIBLE);
            mChange.setVisibility(View.GONE);
            mCloseButton.setVisibility(View.GONE);
            mText.setText(mText.getContext().getString(R.string.talk_custom_tutorial_settable));
        }
    }

    @Override
    public void onClick(View view) {
        // Saving settable true means a later refresh shows neither prompt; the event passes false.
        if (view == mOk) {
            AppSettingUtil.saveTalkCustomTutorialSettable(view.getContext(), true);
            BusProvider.getInstance().post(new TalkCustomTutorialHeaderEvent(false, mTalkId));
            AnswersLogManager.getInstance().sendTalkCustomTalkMenuCell("tap");
        } else if (view == mChange) {
            // After the setting flag is saved, a later refresh moves to the OK prompt unless
            // settable is already saved; this is the only event that passes true.
            AppSettingUtil.saveTalkCustomTutorialSetting(view.getContext(), true);
            BusProvider.getInstance().post(new TalkCustomTutorialHeaderEvent(true, mTalkId));
            AnswersLogManager.getInstance().sendTalkCustomTalkroomUpperButton("tap");
        } else if (view == mCloseButton) {
            // Close saves no flag, so a later refresh shows the same change/close prompt again.
            BusProvider.getInstance().post(new TalkCustomTutorialHeaderEvent(false, mTalkId));
            AnswersLogManager.getInstance().sendTalkCustomTalkroomUpperButton("cancel");
        }
    }
}
