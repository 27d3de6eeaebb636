package jp.ixsavel.view.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGComment;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.reset.model.net.api.TalkModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.utils.AppSettingUtil;
import jp.ixsavel.utils.UserUtil;
import jp.ixsavel.view.activity.BaseSecondaryActivity;

/**
 * トークへのコメント(ウォッチャーコメント)を全画面で入力して送信する。
 * The drawer's comment list polls the latest comments, so the sent comment shows up there.
 */
public class PostCommentActivity extends BaseSecondaryActivity {
    private static final String TALK = "PostCommentActivity.talk";
    private static final String TALK_REFERRER = "PostCommentActivity.referrer";

    private NGGTalk mTalk;
    private String mReferrer;
    private EditText mCommentEditText;
    private CheckBox mTweetCheckBox;
    private Button mSendButton;

    public static void launchActivity(Context context, NGGTalk talk, String referrer) {
        Intent intent = new Intent(context, PostCommentActivity.class);
        intent.putExtra(TALK, talk);
        intent.putExtra(TALK_REFERRER, referrer);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.activity_post_comment);

        mTalk = getIntent().getParcelableExtra(TALK);
        mReferrer = getIntent().getStringExtra(TALK_REFERRER);
        if (mTalk == null) {
            finish();
            return;
        }
        setToolBarTitle(R.string.post_comment_title);

        mCommentEditText = (EditText) findViewById(R.id.post_comment_edit_text);
        mSendButton = (Button) findViewById(R.id.post_comment_send_button);
        mTweetCheckBox = (CheckBox) findViewById(R.id.post_comment_tweet_check);

        // Twitter連携済みの場合のみ、ツイートも選べる
        if (UserUtil.isLoginWithTwitter(this)) {
            mTweetCheckBox.setVisibility(View.VISIBLE);
            mTweetCheckBox.setChecked(AppSettingUtil.loadWriteToTwitterFlag(this));
        }

        mCommentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSendButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
    }

    private void sendComment() {
        String body = mCommentEditText.getText().toString().trim();
        if (body.length() == 0) {
            return;
        }
        boolean tweet = mTweetCheckBox.getVisibility() == View.VISIBLE && mTweetCheckBox.isChecked();
        mSendButton.setEnabled(false);
        showProgressDialog();
        mCompositeSubscription.add(new TalkModelHandler(this)
                .requestTalkComment(mTalk.getTalkId(), body, tweet)
                .subscribe(new CrashlyticsObserver<NGGComment>() {
                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        dismissProgressDialog();
                        mSendButton.setEnabled(true);
                        Toast.makeText(PostCommentActivity.this, R.string.post_comment_failed, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onNext(NGGComment comment) {
                        super.onNext(comment);
                        dismissProgressDialog();
                        LogTrackingManager.getManager(PostCommentActivity.this)
                                .logTrackingModule(PostCommentActivity.this, "talk", "talk/comment", mReferrer);
                        finish();
                    }
                }));
    }
}
