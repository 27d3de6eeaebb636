/*
 * Shows the menu page for one talk and sends its actions (home add and remove, user follow, update
 * notifications, talk follow) to a TalkMenuPresenter, which reports back through the TalkMenuView
 * callbacks. Success callbacks show a short snackbar and refresh the adapter, either from the
 * returned talk or from the presenter's copy looked up by id. The fragment is on the Otto bus only
 * between onResume and onPause, so talk follow events are handled only while it is resumed.
 */
package jp.ixsavel.view.fragment.talk;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.presenters.TalkMenuPresenter;
import jp.ixsavel.presenters.views.TalkMenuView;
import jp.ixsavel.reset.model.event.TalkFollowEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.view.timeline.talkmenu.TalkMenuAdapter;

public class TalkMenuFragment extends Fragment implements TalkMenuView {
    private static final String TALK = "TalkMenu.talk";

    private NGGTalk mTalk;

    private View mTalkMenu;

    private TalkMenuAdapter mAdapter;

    private RecyclerView mRecyclerView;

    private TalkMenuPresenter mPresenter;

    private Context mContext;

    /**
     * Lets onResume skip the refresh on the first resume, when initRecyclerView has just set the
     * talk.
     */
    private boolean mFirstStart = true;

    public static Fragment newInstance(@NonNull NGGTalk talk) {
        Fragment f = new TalkMenuFragment();
        Bundle args = new Bundle();
        args.putParcelable(TALK, talk);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mTalk = getArguments().getParcelable(TALK);
        mTalkMenu = inflater.inflate(R.layout.fragment_talk_menu, container, false);
        mContext = mTalkMenu.getContext();

        mPresenter = new TalkMenuPresenter(getContext(), this);
        // Without a talk argument no adapter is created, and every refresh method then returns
        // early.
        if (mTalk != null) {
            initRecyclerView();
        }
        return mTalkMenu;
    }

    @Override
    public void onResume() {
        super.onResume();
        BusProvider.getInstance().register(this);
        mPresenter.onResume();
        // Later resumes re-read the talk by id so that changes made elsewhere are shown.
        if (!mFirstStart && mTalk != null) {
            refresh(mTalk.getTalkId());
        }
        mFirstStart = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.onPause();
        BusProvider.getInstance().unregister(this);
    }

    private void initRecyclerView() {
        mRecyclerView = (RecyclerView) mTalkMenu.findViewById(R.id.talk_menu_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new TalkMenuAdapter(this);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setTalk(mTalk);
    }

    @Override
    public void onAddHomeSuccess(NGGTalk data) {
        // Presenter results can arrive after the view is destroyed; with no view there is nothing
        // to update and no anchor for the snackbar.
        if (getView() == null) {
            return;
        }
        mAdapter.addNotification(data);
        showSnackBar(getView(), "ホームに追加しました");
        refresh(data);
    }

    @Override
    public void onRemoveHomeSuccess(NGGTalk data) {
        if (getView() == null) {
            return;
        }
        mAdapter.removeNotification(data);
        showSnackBar(getView(), "ホームから削除しました");
        refresh(data);
    }

    @Override
    public void onFollow(String userId, boolean isFollow, String talkId) {
        // isFollow is the current state, so true triggers an unfollow and false a follow.
        if (isFollow) {
            mPresenter.userUnFollow(userId, talkId);
        } else {
            mPresenter.userFollow(userId, talkId);
        }
    }

    @Override
    public void onFollowSuccess(String userId, String talkId) {
        if (getView() == null) {
            return;
        }
        refresh(talkId);
        showSnackBar(getView(), "フォローしました");
        // Log tracking user follow
        LogTrackingManager manager = LogTrackingManager.getManager(getContext());
        manager.logTrackingUserFollow(getContext(), userId, "talk", "talk/info");
    }

    @Override
    public void onUnFollowSuccess(String talkId) {
        if (getView() == null) {
            return;
        }
        refresh(talkId);
        showSnackBar(getView(), "フォロー解除しました");
    }

    @Override
    public void setNotification(boolean isReceive) {
        if (isReceive) {
            mPresenter.turnOnNotification(mTalk.getTalkId());
        } else {
            mPresenter.turnOffNotification(mTalk.getTalkId());
        }
    }

    @Override
    public void turnOnNotification() {
        if (getView() == null) {
            return;
        }
        showSnackBar(getView(), "更新通知を受け取ります");
    }

    @Override
    public void turnOffNotification() {
        if (getView() == null) {
            return;
        }
        showSnackBar(getView(), "更新通知を解除しました");
    }

    public void showSnackBar(@NonNull View view, String message) {
        final Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
        TextView textView = (TextView)
                ((ViewGroup) snackbar.getView()).findViewById(R.id.snackbar_text);
        // TextView.setTextSize(float) takes scaled pixels, so the message is shown at 14sp.
        textView.setTextSize(14);
        snackbar.show();
    }

    public void refresh(String talkId) {
        if (TextUtils.isEmpty(talkId) || mPresenter == null || mAdapter == null) {
            return;
        }
        NGGTalk data = mPresenter.getTalk(talkId);
        if (data != null) {
            // A looked-up talk without UI settings inherits the current talk's, so display
            // settings survive the refresh; a null lookup leaves the current talk shown.
            if (data.getTalkUiSetting() == null) {
                data.setTalkUiSetting(mTalk.getTalkUiSetting());
            }
            mTalk = data;
            mAdapter.setTalk(mTalk);
        }
    }

    public void refresh(NGGTalk talk) {
        if (mAdapter == null) {
            return;
        }
        // A null talk is ignored instead of clearing the menu.
        if (talk != null) {
            mTalk = talk;
            mAdapter.setTalk(mTalk);
        }
    }

    @Subscribe
    public void handleTalkFollowEvent(TalkFollowEvent event) {
        // Events for other talks, or with an empty id, are dropped.
        if (mTalk == null || TextUtils.isEmpty(event.talkId) || !event.talkId.equals(mTalk.getTalkId())) {
            return;
        }
        if (!event.follow) {
            // Removing a talk follow also passes the owner id, while following needs only the talk
            // id.
            mPresenter.doTalkFollowRemove(getContext(), mTalk.getTalkId(), mTalk.getOwnerId());
        } else {
            mPresenter.doTalkFollow(mTalk.getTalkId());
        }
    }
}
