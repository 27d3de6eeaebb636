/*
 * Shows the pop-up menus for one comment and turns the chosen item into an action. A caller binds
 * a CommentInfo first; both show methods return silently while nothing is bound. The resend menu
 * offers fixed choices from a string array. The comment menu is built from whether the comment is
 * a stamp, whether the viewer owns the post, and whether the comment is the viewer's own. Delete,
 * resend and block are posted as events on the shared bus for other code to handle, while copy and
 * report are carried out here.
 */
package jp.ixsavel.helpers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

import jp.ixsavel.R;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.reset.model.entities.view.CommentInfo;
import jp.ixsavel.reset.model.event.PostCommentDeleteEvent;
import jp.ixsavel.reset.model.event.PostCommentResendEvent;
import jp.ixsavel.reset.model.event.PostCommentUserBlockEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.AlertUtil;
import jp.ixsavel.view.activity.talk.ReportActivity;

public class CommentViewHelper {
    private final Context mContext;
    /**
     * Set by bind and read again when an item is clicked, so rebinding while a dialog is open
     * changes which comment the action applies to.
     */
    private CommentInfo mCommentInfo;

    public static CommentViewHelper createHelper(Context context) {
        if (context == null) {
            throw new NullPointerException("Context should not be null.");
        }
        return new CommentViewHelper(context);
    }

    CommentViewHelper(Context context) {
        mContext = context;
    }

    public void bind(final CommentInfo commentInfo) {
        mCommentInfo = commentInfo;
    }

    public void showCommentResendDialog() {
        if (mCommentInfo == null) {
            return;
        }

        final ListView listView = new ListView(mContext);
        // ArrayAdapter uses the position as the item id, and the click handler maps ids 0 and 1 to
        // delete and resend, so the array order must match.
        final String[] modes = mContext.getResources().getStringArray(R.array.array_error_post);

        listView.setAdapter(new ArrayAdapter<>(mContext, R.layout.item_list_dialog_default, Arrays.asList(modes)));
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DefaultDialogTheme);
        builder.setView(listView);
        final AlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(@NonNull AdapterView<?> parent, @NonNull View view, int position, long id) {
                // Any item past the second does nothing and leaves the dialog open.
                if (id == 0) {
                    dialog.dismiss();
                    BusProvider.getInstance().post(new PostCommentDeleteEvent(mCommentInfo));
                } else if (id == 1) {
                    dialog.dismiss();
                    BusProvider.getInstance().post(new PostCommentResendEvent(mCommentInfo));
                }
            }
        });
        dialog.show();
    }

    public void showCommentMenu() {
        // No menu is shown for a comment in error or still sending, or when nothing is bound.
        if (mCommentInfo == null || mCommentInfo.isError() || mCommentInfo.isSending()) {
            return;
        }

        final ListView listView = new ListView(mContext);
        final ArrayList<String> modes = new ArrayList<>();

        // Stamp comments and stamp replies get neither the copy item nor the report item.
        final boolean isStampTypeComment = mCommentInfo.isStampComment() || mCommentInfo.isStampRepliedComment();

        if (!isStampTypeComment) {
            modes.add(mContext.getString(R.string.label_common_copy));
        }

        // The post owner may delete any comment and may block the author of comments that are not
        // their own; anyone else may delete only their own comment. Example: the owner viewing
        // another user's text comment gets copy, delete, block and report.
        if (mCommentInfo.post != null && mCommentInfo.post.isOwnerPost(mContext)) {
            modes.add(mContext.getString(R.string.delete));
            if (!mCommentInfo.isMine(mContext)) {
                modes.add(mContext.getString(R.string.label_common_block));
            }
        } else if (mCommentInfo.isMine(mContext)) {
            modes.add(mContext.getString(R.string.delete));
        }

        if (!mCommentInfo.isMine(mContext) && !isStampTypeComment) {
            modes.add(mContext.getString(R.string.report_title));
        }

        // Empty only for another user's stamp comment on a post the viewer does not own, or on a
        // comment with no post.
        if (modes.size() == 0) {
            return;
        }

        listView.setAdapter(new ArrayAdapter<>(mContext, R.layout.item_list_dialog_default, modes));
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.DefaultDialogTheme);
        builder.setView(listView);
        final AlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items are matched by label text, not position, because which items appear
                // varies; the dialog is dismissed whatever was picked.
                if (position < modes.size()) {
                    if (modes.get(position).equals(mContext.getString(R.string.label_common_copy))) {
                        ClipboardManager cm = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("CopyText", mCommentInfo.commentText);
                        cm.setPrimaryClip(clip);
                    } else if (modes.get(position).equals(mContext.getString(R.string.report_title))) {
                        ReportActivity.IntentBuilder builder = new ReportActivity.IntentBuilder(mContext);
                        mContext.startActivity(builder.commentInfo(mCommentInfo).build());
                    } else if (modes.get(position).equals(mContext.getString(R.string.delete))) {
                        BusProvider.getInstance().post(new PostCommentDeleteEvent(mCommentInfo));
                    } else if (modes.get(position).equals(mContext.getString(R.string.label_common_block))) {
                        blockUser();
                    }
                }
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void blockUser() {
        // Strings are read through the application context, while the dialog itself uses the
        // helper's context.
        Context context = IxsavelApplication.gAppContext;
        // The block event is posted only from the confirm button; cancel has no listener and posts
        // nothing.
        AlertUtil.showAlert(mContext,
                null,
                context.getString(R.string.label_block_attention),
                context.getString(R.string.block), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BusProvider.getInstance().post(new PostCommentUserBlockEvent(mCommentInfo));
                    }
                },
                context.getString(R.string.cancel), null
        );
    }
}
