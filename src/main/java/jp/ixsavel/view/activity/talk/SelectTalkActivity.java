/*
 * Lets the user pick one talk from the member talk list and returns it to the caller.
 * launchActivity starts the screen for a result. onCreate styles the status bar, wires the toolbar
 * and fills a RecyclerView from the first list emitted by TalkModelHandler.getMemberTalkList.
 * Tapping a row sends that talk back in the BUNDLE_TALK extra with RESULT_OK and finishes. Leaving
 * through the toolbar or home finishes without setting a result.
 */
package jp.ixsavel.view.activity.talk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SimpleSubscription;
import jp.ixsavel.utils.CommonUtils;
import jp.ixsavel.view.activity.BaseReceiveBroadcastActivity;
import jp.ixsavel.view.component.DividerDecoration;

public class SelectTalkActivity extends BaseReceiveBroadcastActivity {
    /**
     * Key under which the chosen talk is put into the result intent.
     */
    public static final String BUNDLE_TALK = "talk";
    /**
     * Passed to startActivityForResult as the request code, so the caller matches this value in
     * onActivityResult.
     */
    public static final int RESULT_CODE = 100;

    public static void launchActivity(Activity activity) {
        Intent intent = new Intent(activity, SelectTalkActivity.class);

        activity.startActivityForResult(intent, RESULT_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_talk);
        // Status bar color settings.
        if (CommonUtils.isAndroid5Above()) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar_gray));
        }
        if (CommonUtils.isAndroid6Above()) {
            View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        Toolbar titleToolbar = (Toolbar) findViewById(R.id.select_talk_toolbar);
        titleToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setSupportActionBar(titleToolbar);

        final TalkListAdapter adapter = new TalkListAdapter();
        // This callback is the only place that sets RESULT_OK; it carries the tapped talk back to
        // the caller.
        adapter.setCallback(new Callback() {
            @Override
            public void onClick(NGGTalk talk) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(BUNDLE_TALK, talk);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });

        RecyclerView shareTalkList = (RecyclerView) findViewById(R.id.share_talk_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        shareTalkList.setLayoutManager(layoutManager);
        shareTalkList.addItemDecoration(new DividerDecoration(this, false));
        shareTalkList.setAdapter(adapter);
        final SimpleSubscription simpleSubscription = new SimpleSubscription();
        // Only the first emitted list is used: after appending it, the observer unsubscribes, so
        // later emissions do not reach the adapter.
        simpleSubscription.set(
                new TalkModelHandler(this).getMemberTalkList()
                        .subscribe(new CrashlyticsObserver<List<NGGTalk>>() {
                            @Override
                            public void onNext(List<NGGTalk> ngSelfTalks) {
                                adapter.addItems(ngSelfTalks);
                                simpleSubscription.unsubscribe();
                            }
                        })
        );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home also finishes, and super is still called so the base class sees the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the adapter hand a tapped talk back to the activity without holding a reference to it.
     */
    private interface Callback {
        void onClick(NGGTalk talk);
    }

    /**
     * Holds the thumbnail and title views of one row, looked up once when the row is inflated.
     */
    private static class ShareTalkView extends RecyclerView.ViewHolder {
        private SimpleDraweeView mTalkThumbnail;
        private TextView mTitle;

        public ShareTalkView(View itemView) {
            super(itemView);
            mTalkThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.share_talk_thumbnail);
            mTitle = (TextView) itemView.findViewById(R.id.share_talk_title);
        }

        public void bind(final NGGTalk talk) {
            // A missing talk, thumbnail or name clears the matching view, so a recycled view does
            // not keep the previous row's image and title.
            if (talk == null) {
                mTalkThumbnail.setImageURI((Uri) null);
                mTitle.setText(null);
                return;
            }
            if (!TextUtils.isEmpty(talk.getThumbnail())) {
                mTalkThumbnail.setImageURI(Uri.parse(talk.getThumbnail()));
            } else {
                mTalkThumbnail.setImageURI((Uri) null);
            }
            mTitle.setText(talk.getName());
        }
    }

    /**
     * setCallback has to run before any row can be tapped, because each row's click calls
     * mCallback directly.
     */
    private static class TalkListAdapter extends RecyclerView.Adapter<ShareTalkView> {
        private List<NGGTalk> mTalks = new ArrayList<>();
        private Callback mCallback;

        public void setCallback(Callback callback) {
            this.mCallback = callback;
        }

        /**
         * Appends rather than replaces, so calling it twice shows both lists, duplicates included;
         * notifyDataSetChanged then rebinds every row.
         */
        public void addItems(@NonNull List<NGGTalk> talks) {
            this.mTalks.addAll(talks);
            notifyDataSetChanged();
        }

        public TalkListAdapter() {}

        @Override
        public ShareTalkView onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new ShareTalkView(inflater.inflate(R.layout.item_share_talk, parent, false));
        }

        @Override
        public void onBindViewHolder(ShareTalkView holder, int position) {
            // Skips positions beyond the end of the list.
            if (position >= getItemCount() || holder == null) {
                return;
            }
            final NGGTalk talk = mTalks.get(position);
            holder.bind(talk);
            // Each bind installs a new listener that captures this row's talk, so a recycled view
            // reports the talk it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TalkListAdapter.this.mCallback.onClick(talk);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mTalks.size();
        }
    }
}
