/*
 * Shows the users who watched one talk in a vertical list, and opens a user's main talk when an
 * OpenMainTalkEvent arrives on the bus. newInstance stores the talk in the argument bundle, and
 * onCreateView reads it back. Each onResume registers on the bus and requests the watcher list,
 * and each onPause unregisters and clears the shared subscription set. Both the watcher request
 * and the main-talk request go into that one set, so pausing stops either result from reaching the
 * fragment.
 */
package jp.ixsavel.view.fragment.talk;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import jp.ixsavel.R;
import jp.ixsavel.adapter.WatcherListAdapter;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.model.response.WatcherResponse;
import jp.ixsavel.reset.model.event.OpenMainTalkEvent;
import jp.ixsavel.reset.model.net.api.TimelineModelHandler;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SafeCompositeSubscription;
import jp.ixsavel.view.activity.talk.BaseTimeLineActivity;

public class TalkWatcherFragment extends Fragment {

    /**
     * Bundle key that newInstance writes the talk under and onCreateView reads it from.
     */
    private final static String TALK = "TalkWatcherFragment.talk";

    private WatcherListAdapter mWatcherListAdapter;
    private NGGTalk mTalk;
    private final SafeCompositeSubscription mCompositeSubscription = new SafeCompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_talk_watcher, container, false);
        // This expects the fragment to be built by newInstance. A bundle without the talk leaves
        // mTalk null, and loadWatcherList then sends no request.
        mTalk = getArguments().getParcelable(TALK);

        RecyclerView watchList = (RecyclerView) v.findViewById(R.id.watcher_list);
        watchList.setLayoutManager(new LinearLayoutManager(getContext()));
        mWatcherListAdapter = new WatcherListAdapter(getContext());
        watchList.setAdapter(mWatcherListAdapter);

        return v;
    }

    public static TalkWatcherFragment newInstance(NGGTalk talk) {
        TalkWatcherFragment talkWatcherFragment = new TalkWatcherFragment();
        Bundle args = new Bundle();
        args.putParcelable(TALK, talk);
        talkWatcherFragment.setArguments(args);
        return talkWatcherFragment;
    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause limits bus events to the resumed period,
        // so handleMainTalk only runs while the fragment is in the foreground.
        BusProvider.getInstance().register(this);
        super.onResume();
        loadWatcherList();
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
        // Clearing after unregistering stops pending callbacks from updating the adapter or
        // launching an activity once the fragment has paused.
        mCompositeSubscription.clear();
    }

    private void loadWatcherList() {
        // A null talk skips the request, and the list stays empty.
        if (mTalk != null) {
            mCompositeSubscription.add(new TimelineModelHandler(getContext())
                    .requestTalkWatcher(mTalk.getTalkId())
                    .subscribe(new CrashlyticsObserver<WatcherResponse>() {
                        @Override
                        public void onNext(WatcherResponse watcherResponse) {
                            // Replaces the adapter's users with the response's watchHistoryUsers
                            // each time the fragment resumes.
                            mWatcherListAdapter.setUserList(watcherResponse.watchHistoryUsers);
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                        }
                    }));
        }
    }

    @Subscribe
    public void handleMainTalk(OpenMainTalkEvent event) {
        // A null or empty userId is dropped without sending any request.
        if (TextUtils.isEmpty(event.userId)) {
            return;
        }
        mCompositeSubscription.add(new UserModelHandler(getContext())
                .requestMainTalk(event.userId)
                .subscribe(new CrashlyticsObserver<NGGTalk>() {
                    @Override
                    public void onNext(NGGTalk talk) {
                        super.onNext(talk);
                        // Opens the timeline for the returned talk's id and passes the fixed
                        // string "talkroom".
                        BaseTimeLineActivity.launchActivityByTalkId(getContext(), talk.getTalkId(),
                                "talkroom");
                    }
                }));
    }
}
