/*
 * Shows a banner that links to a talk after a post has been shared into it. Every call to
 * setVisibility(VISIBLE), including those made by either setTalk overload, schedules the banner to
 * hide 3000 ms later. One overload opens a given post. The other goes to a talk's latest post,
 * reloading in place when the current activity can do so, and can hide the banner as soon as it is
 * tapped.
 */
package jp.ixsavel.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;
import jp.ixsavel.view.fragment.talk.TimeLineFragment;

public class ReTalkToastView extends LinearLayout {

    /**
     * When true, tapping the banner set up by the NGGTalk overload of setTalk hides it right away
     * instead of waiting for the timer.
     */
    private boolean mDismissBySelf = true;

    public ReTalkToastView(Context context) {
        super(context);
        inflateView(context);
    }

    public ReTalkToastView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context);
    }

    public ReTalkToastView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateView(context);
    }

    private void inflateView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching, then added, so the layout root becomes child 0. Both setTalk
        // methods put their click listener on that child.
        addView(inflater.inflate(R.layout.view_retalk_success, this, false));
    }

    public void setTalk(final String talkCode, final String talkName, final Long postId, final String referrer) {
        setVisibility(VISIBLE);
        ((TextView)findViewById(R.id.rt_toast_talk_name_text_view)).setText(talkName);
        getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // postId is unboxed only at tap time, and intValue narrows the Long to an int.
                BaseTimeLineActivity.launchActivityByPostId(getContext(), talkCode, postId.intValue(), referrer);
            }
        });
    }
    public void setTalk(final String fromRtTalkID, final NGGTalk toTalk) {
        setVisibility(VISIBLE);
        ((TextView)findViewById(R.id.rt_toast_talk_name_text_view)).setText(toTalk.getName());
        getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isLastPost = false;

                // 最新投稿に飛ぶ場合
                if (fromRtTalkID != null && fromRtTalkID.equals(toTalk.getTalkId())) {
                    Context context = v.getContext();
                    if (context instanceof BaseTimeLineActivity) {
                        TimeLineFragment f = ((BaseTimeLineActivity) context).getTimelineFragment();
                        if (f != null) {
                            f.loadLatestPost();
                            isLastPost = true;
                        }
                    }
                }

                // Otherwise opens the target talk at its last post, with an empty referrer.
                if (!isLastPost) {
                    BaseTimeLineActivity.launchActivityByPostId(getContext(), toTalk.getTalkId(), toTalk.getLastPostId().intValue(), "");
                }

                if (mDismissBySelf) {
                    // Posted so the banner hides on a later pass of the message queue, after this
                    // click has been handled.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(GONE);
                        }
                    });
                }
            }
        });
    }

    public void setPostSuccessText(String text){
        // Checks the view's type first, because the inflated layout may not hold a TextView with
        // this id. In that case the text is skipped.
        if(findViewById(R.id.post_success_info_text_view) instanceof TextView) {
            ((TextView) findViewById(R.id.post_success_info_text_view)).setText(text);
        }
    }

    public void setDismissBySelf(boolean dismissBySelf) {
        this.mDismissBySelf = dismissBySelf;
    }

    @Override
    public void setVisibility(int visibility) {
        // Each VISIBLE call posts its own hide without cancelling earlier ones. If the banner is
        // shown twice within 3 s, it hides 3 s after the first call.
        if(visibility== VISIBLE){
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    setVisibility(GONE);
                }
            },3000);
        }
        super.setVisibility(visibility);
    }
}
