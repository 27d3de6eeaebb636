/*
 * Lists the members of a talk received as a Parcelable extra. The owner is given to the adapter
 * separately, and everyone else is passed as the member list. Opening the screen logs a
 * "talk/member" view.
 */
package jp.ixsavel.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.adapter.TalkMemberListAdapter;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.view.component.DividerDecoration;

public class TalkMemberListActivity extends BaseProgressBarActivity {
    private static final String TALK = "TalkMemberListActivity.talk";
    private NGGTalk mTalk;
    private TalkMemberListAdapter mAdapter;

    /**
     * The talk must be passed here. onCreate reads it back, and initToolbar dereferences it.
     */
    public static void launchActivity(Context context, NGGTalk talk) {
        Intent intent = new Intent(context, TalkMemberListActivity.class);
        intent.putExtra(TALK, talk);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_talk_member_list);
        // Read before initToolbar and initRecyclerView, since both take the title and members from
        // this talk.
        mTalk = getIntent().getParcelableExtra(TALK);

        initToolbar();
        initRecyclerView();

        LogTrackingManager.getManager(this).logTrackingView(this, "talk", "talk/member");
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.talk_member_list_toolbar);
        toolbar.setTitle(mTalk.getName());
        // 戻るボタン
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initRecyclerView() {
        RecyclerView memberListRecyclerView = (RecyclerView) findViewById(R.id.talk_member_list);
        memberListRecyclerView.addItemDecoration(new DividerDecoration(this, false));
        memberListRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new TalkMemberListAdapter(this);

        // Without an owner the adapter is never attached, and the list stays empty.
        NGGUser talkOwner = mTalk.getTalkOwner();
        if (talkOwner != null) {
            List<NGGUser> memberList = mTalk.getTalkMemberListModel();
            List<NGGUser> talkMemberList = new ArrayList<>();

            // Skips members with an empty id and the owner's own id. For example, owner "a" with
            // members "a", "b" and "" leaves only "b". If the owner's id is empty, every member is
            // skipped.
            for (NGGUser talkMember : memberList) {
                String memberUserId = talkMember.getUserId();
                if (!TextUtils.isEmpty(memberUserId) && !TextUtils.isEmpty(talkOwner.getUserId())) {
                    if (!memberUserId.equals(talkOwner.getUserId())) {
                        talkMemberList.add(talkMember);
                    }
                }
            }

            mAdapter.setMember(talkOwner, talkMemberList);
            memberListRecyclerView.setAdapter(mAdapter);
        }
    }

    private NGGUser getLoginUser() {
        return new UserModelHandler(this).getLoginUser();
    }
}
