package jp.ixsavel.view.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.data.model.request.type.ReportReasonType;
import jp.ixsavel.data.model.request.type.ReportTargetType;
import jp.ixsavel.presenters.ReportPresenter;
import jp.ixsavel.presenters.views.ReportView;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.view.activity.BaseSecondaryActivity;
import jp.ixsavel.view.component.ReasonRadioGroup;

/**
 * 通報画面。投稿・コメント・ユーザーのいずれかを、選んだ理由で通報する。
 */
public class ReportActivity extends BaseSecondaryActivity implements ReportView {
    private static final String POST = "ReportActivity.post";
    private static final String COMMENT_INFO = "ReportActivity.comment.info";
    private static final String FROM_PROFILE = "ReportActivity.from.profile";
    private static final String USER_ID = "ReportActivity.user.id";

    private ReportPresenter mPresenter;
    private NGGPost mPost;
    private CommentInfo mCommentInfo;
    private boolean mFromProfile;
    private String mUserId;
    /**
     * The reasons of report_reasons; the checked one's index is also the ReportReasonType id.
     */
    private ReasonRadioGroup mReasonGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report);
        setToolBarTitle(R.string.report_title);

        Intent intent = getIntent();
        mPost = intent.getParcelableExtra(POST);
        mCommentInfo = (CommentInfo) intent.getSerializableExtra(COMMENT_INFO);
        mFromProfile = intent.getBooleanExtra(FROM_PROFILE, false);
        mUserId = intent.getStringExtra(USER_ID);

        mPresenter = new ReportPresenter(this, this);
        setPresenter(mPresenter);

        TextView targetText = (TextView) findViewById(R.id.report_target_text);
        if (mPost != null) {
            targetText.setText(R.string.report_target_post);
        } else if (mCommentInfo != null) {
            targetText.setText(R.string.report_target_comment);
        } else {
            NGGUser user = mUserId != null ? mPresenter.getUser(mUserId) : null;
            targetText.setText(getString(R.string.report_target_user, user != null ? user.getName() : ""));
        }

        final Button sendButton = (Button) findViewById(R.id.report_send_button);
        mReasonGroup = (ReasonRadioGroup) findViewById(R.id.report_reason_group);
        mReasonGroup.setReasons(R.array.report_reasons, sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                report();
            }
        });
    }

    private void report() {
        int reasonId = mReasonGroup.getCheckedReason();
        if (reasonId < 0) {
            return;
        }
        showProgressDialog();
        if (mPost != null) {
            mPresenter.reportPost(mPost.getTalkId(), (int) mPost.getPostId(), reasonId);
        } else if (mCommentInfo != null) {
            // ReportPresenter.reportComment hands its second and third arguments on as the
            // comment id and the reason id.
            mPresenter.reportComment(mCommentInfo.talkId, mCommentInfo.commentId, reasonId);
        } else if (mFromProfile && mUserId != null) {
            mPresenter.reportUser(ReportReasonType.getType(reasonId), ReportTargetType.PROFILE, mUserId);
        } else {
            dismissProgressDialog();
        }
    }

    @Override
    public void onReported() {
        dismissProgressDialog();
        Toast.makeText(this, R.string.report_completed, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onError(String message) {
        dismissProgressDialog();
        Toast.makeText(this, TextUtils.isEmpty(message) ? getString(R.string.label_error_generic_message) : message,
                Toast.LENGTH_SHORT).show();
    }

    public static class IntentBuilder {
        private Intent mIntent;

        public IntentBuilder(Context context) {
            mIntent = new Intent(context, ReportActivity.class);
        }

        public IntentBuilder post(NGGPost post) {
            mIntent.putExtra(POST, post);
            return this;
        }

        public IntentBuilder commentInfo(CommentInfo commentInfo) {
            mIntent.putExtra(COMMENT_INFO, commentInfo);
            return this;
        }

        public IntentBuilder fromProfile(boolean fromProfile) {
            mIntent.putExtra(FROM_PROFILE, fromProfile);
            return this;
        }

        public IntentBuilder userId(String userId) {
            mIntent.putExtra(USER_ID, userId);
            return this;
        }

        public Intent build() {
            return mIntent;
        }
    }
}
