/*
 * Shows an action sheet of copy, share, report and delete actions for one post. The constructor
 * loads the current user asynchronously and builds the dialog only then. setItem picks which
 * labels appear from the post type, the sender and talk membership, and the click handler
 * dispatches on the tapped label's text. Delete asks for confirmation and then hands the post to
 * the registered OnPostDeleteListener, while copy puts the text and URLs from the post body on the
 * clipboard.
 */
package jp.ixsavel.view.component.dialog;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGPost;
import jp.ixsavel.dao.NGGTalk;
import jp.ixsavel.dao.NGGUser;
import jp.ixsavel.manager.LogTrackingManager;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.model.api.BodyDto;
import jp.ixsavel.reset.model.net.api.UserModelHandler;
import jp.ixsavel.rx.observer.CrashlyticsObserver;
import jp.ixsavel.rx.subscriptions.SimpleSubscription;
import jp.ixsavel.utils.ShareUtil;
import jp.ixsavel.view.activity.talk.ReportActivity;

/**
 * 投稿メニュー(アクションシート) Dialog
 */
public class PostMenuDialog {

    private NGGPost mPost;
    /**
     * Receives mPost once a delete is confirmed, so it must be set before the user confirms.
     */
    private OnPostDeleteListener mListener;

    public PostMenuDialog(final Context context, NGGPost post) {
        mPost = post;

        final SimpleSubscription simpleSubscription = new SimpleSubscription();
        // The dialog appears only after the current user arrives, so the constructor returns
        // before anything is shown. The subscription is released on the first value or on an
        // error, so the callback runs at most once.
        simpleSubscription.set(new UserModelHandler(context).getCurrentUser().subscribe(new CrashlyticsObserver<NGGUser>() {
            @Override
            public void onError(Throwable throwable) {
                super.onError(throwable);
                simpleSubscription.unsubscribe();
            }

            @Override
            public void onNext(NGGUser nggUser) {
                simpleSubscription.unsubscribe();
                super.onNext(nggUser);

                // The menu is shown when the current user sent the post or when the post type is
                // anything but 2; otherwise no dialog appears at all.
                if (nggUser.getUserId().equals(mPost.getSender()) || mPost.getPostType() != 2) {
                    initializeView(context, mPost, nggUser);
                }
            }
        }));

    }

    private void initializeView(final Context context, final NGGPost post, final NGGUser nggUser) {
        if (post == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DefaultDialogTheme);
        ListView listView = new ListView(context);
        builder.setView(listView);
        // Labels are plain strings that the click handler compares against the same string
        // resources, so each label's text doubles as its action key.
        final ArrayList<String> list = new ArrayList<>();

        NGGTalk talk = post.getPostTalk();
        setItem(context, list, talk, post, nggUser);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_list_dialog_default, list);
        listView.setAdapter(adapter);
        // The dialog is created before the listener is attached so that the listener can dismiss
        // it after running any action.
        final AlertDialog dialog = builder.create();


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String value = list.get(position);
                if (value.equals(context.getString(R.string.label_common_copy))) {
                    copyText(post);
                } else if (value.equals(context.getString(R.string.report_title))) {
                    ReportActivity.IntentBuilder builder = new ReportActivity.IntentBuilder(context);
                    context.startActivity(builder.post(post).build());
                } else if (value.equals(context.getString(R.string.label_common_share))) {
                    ShareUtil.showShareDialog(context, post);
                    LogTrackingManager.getManager(context).logTrackingTalkShare(context, post.getTalkId(), (int) post.getPostId());
                } else if (value.equals(context.getString(R.string.delete))) {
                    // Deletion opens a separate confirmation dialog, and this menu is still
                    // dismissed right after.
                    showDeleteAlertDialog(context);
                }

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }

    private void copyText(NGGPost post) {
        // Text blocks are appended as they are, and each URL is preceded by a space.
        StringBuilder builder = new StringBuilder();
        boolean hasUrl = false;

        List<BodyDto.BaseBodyType> body = post.getBodyList();
        if (body == null){
            return;
        }

        for (BodyDto.BaseBodyType bodyType : body) {
            if (bodyType instanceof BodyDto.BodyType1) {
                BodyDto.BodyType1 type = (BodyDto.BodyType1) bodyType;
                builder.append(type.text);
            } else if(bodyType instanceof BodyDto.BodyType7) {
                // A BodyType7 block contributes its root post's text and URLs rather than content
                // of its own.
                NGGPost posted = post.getRootPost();
                if (posted == null || posted.getBodyList() == null) {
                    // 元投稿の本文が取得できない場合は中断
                    return;
                }
                for (BodyDto.BaseBodyType baseBodyType : posted.getBodyList()) {
                    if (baseBodyType instanceof BodyDto.BodyType1) {
                        builder.append(((BodyDto.BodyType1) baseBodyType).text);
                    } else if (baseBodyType instanceof BodyDto.BodyType10) {
                        // Any appended URL switches the toast to the URL-copy message, even when
                        // text was copied alongside it.
                        hasUrl = true;
                        builder.append(" ");
                        builder.append(((BodyDto.BodyType10) baseBodyType).url);
                    }
                }
            } else if (bodyType instanceof BodyDto.BodyType10) {
                hasUrl = true;
                builder.append(" ");
                builder.append(((BodyDto.BodyType10) bodyType).url);
            }
        }

        // The clipboard and toast use the application context rather than the context the dialog
        // was built with.
        Context context = IxsavelApplication.gAppContext;
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData newPlainText = ClipData.newPlainText("CopyText", builder.toString());
        clipboardManager.setPrimaryClip(newPlainText);
        Toast.makeText(context, context.getString(hasUrl ? R.string.copy_post_url : R.string.copy_post_text), Toast.LENGTH_SHORT).show();
    }

    private void setItem(Context context, ArrayList<String> list, NGGTalk talk, NGGPost post, NGGUser user) {
        int postType = post.getPostType();
        boolean isMe = user.getUserId().equals(post.getSender());

        // 文字列copy
        if (hasText(postType)) {
            list.add(context.getString(R.string.label_common_copy));
        }
        // Type 5 is not in hasText, so a type 5 post gets the copy item only through its root
        // post's type, and the label is never added twice.
        if (postType == 5) {
            NGGPost rootPost = post.getRootPost();
            if (rootPost != null && hasText(rootPost.getPostType())) {
                list.add(context.getString(R.string.label_common_copy));
            }
        }

        // 共有
        if (postType != 2) {
            list.add(context.getString(R.string.label_common_share));
        }

        // 通報
        if (postType != 2 &&
                (postType != 5 && !isMe) &&
                postType < 100) {
            // Report requires a type other than 2 and 5, a sender other than the current user, and
            // a type below 100.
            list.add(context.getString(R.string.report_title));
        }

        // 削除
        if (talk.isMember() && isMe && postType < 100) {
            // Delete requires talk membership, the user's own post and a type below 100. For
            // example, a type 1 post from someone else in a talk the user belongs to lists copy,
            // share and report, but not delete.
            list.add(context.getString(R.string.delete));
        }
    }

    private void showDeleteAlertDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DefaultDialogTheme);
        builder.setCancelable(true);
        builder.setMessage(R.string.label_talk_post_delete_alert);
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                // The confirmation closes first, and then mPost, the post given to the
                // constructor, goes to the listener.
                mListener.onDelete(mPost);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
        // getButton returns the button only after the dialog has been shown, which is why the
        // color is applied after show().
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setTextColor(ContextCompat.getColor(context, R.color.light_gray));
        }
    }

    public void setOnPostDeleteListener(OnPostDeleteListener listener) {
        mListener = listener;
    }

    private boolean hasText(int postType) {
        // Post types whose bodies carry copyable text; setItem handles type 5 separately through
        // its root post.
        return postType == 1 ||
                postType == 4 ||
                postType == 10 ||
                postType == 7 ||
                postType == 8;
    }

    public interface OnPostDeleteListener {
        void onDelete(NGGPost post);
    }
}
