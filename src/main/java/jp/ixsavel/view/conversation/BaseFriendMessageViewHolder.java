/*
 * Binds a chat row for a message from another user, taking either a live ConversationMessage or a
 * cached NGGConversationMessage. bind records the current source in mMessage or mCache and clears
 * the other. It then shows the sender thumbnail, an hour:minute send time and vertical spacing
 * that tightens on continuous rows. Tapping the thumbnail opens the sender's profile. A long press
 * on a text message opens a one-item dialog whose entry copies the text to the clipboard through
 * copyText.
 */
package jp.ixsavel.view.conversation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGConversationMessage;
import jp.ixsavel.dao.NGGv4User;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.request.type.ConversationMessageType;
import jp.ixsavel.data.model.response.TextContent;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.view.activity.TabProfileActivity;

/**
 * Friend
 * View[1] + View[2] が基本
 * * View[1] : サムネ画像
 * * View[2] : button / textview / imageview / video ...
 */
public class BaseFriendMessageViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Tapping it opens the profile for mUserId; on continuous rows it is hidden but keeps its
     * space.
     */
    private SimpleDraweeView mUserThumbnail;
    /**
     * After a bind of either type, at most one of mMessage and mCache is non-null; later methods
     * read the live message first and fall back to the cache.
     */
    ConversationMessage mMessage;
    private String mUserId;
    NGGConversationMessage mCache;
    /**
     * A single Date reused by every bind; it only carries the send time into the Calendar.
     */
    private Date mDate = new Date();

    public BaseFriendMessageViewHolder(View itemView) {
        super(itemView);
        mUserThumbnail = (SimpleDraweeView) itemView.findViewById(R.id.user_thumbnail);
        mUserThumbnail.setOnClickListener(this);
    }

    /**
     * Accepts either message type; any other object leaves the previous fields in place.
     * isContinuous makes the thumbnail and date INVISIBLE, so the row keeps its width, and shrinks
     * the vertical padding.
     */
    public void bind(Object obj, boolean isContinuous) {
        if (obj instanceof ConversationMessage) {
            mMessage = (ConversationMessage) obj;
            mCache = null;
            mUserThumbnail.setImageURI(Uri.parse(mMessage.user.thumbnailUrl));
            mUserId = mMessage.user.userId;
            mDate.setTime(mMessage.editDate.getTime());
        } else if (obj instanceof NGGConversationMessage) {
            mCache = (NGGConversationMessage) obj;
            mMessage = null;
            NGGv4User user = mCache.getUser();
            // A cached message may have no user, and the thumbnail then gets an empty URI.
            mUserThumbnail.setImageURI(Uri.parse(user == null ? "" : user.getThumbnailUrl()));
            mUserId = mCache.getUserId();
            mDate.setTime(mCache.getEditDate().getTime());
        }

        mUserThumbnail.setVisibility(isContinuous ? View.INVISIBLE : View.VISIBLE);

        Calendar calendar = Calendar.getInstance();
        // mMessage wins whenever it is set; each bind clears the field of the other type.
        long editDate = (mMessage == null ? mCache.getEditDate() : mMessage.editDate).getTime();
        // The edit date's getTime() is read as seconds and scaled to milliseconds, so 90 becomes
        // 90000 ms. This overwrites the value set in either branch above.
        mDate.setTime(editDate * 1000);
        calendar.setTime(mDate);
        // The hour is unpadded and the minutes always have two digits, so 9 hours 5 minutes shows
        // as 9:05.
        String hourMinute = "" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE));

        TextView sendDateTextView = (TextView) itemView.findViewById(R.id.send_date);
        sendDateTextView.setText(hourMinute);
        sendDateTextView.setVisibility(isContinuous ? View.INVISIBLE : View.VISIBLE);

        changeLayoutParam(isContinuous);
    }

    /**
     * Left and right padding stay at the dp8 offset; top and bottom drop to the dp4 offset on
     * continuous rows so that grouped messages sit closer together.
     */
    private void changeLayoutParam(boolean isContinuous) {
        Context context = itemView.getContext();
        int top = context.getResources().getDimensionPixelOffset(R.dimen.dp4);
        int normalSpace = context.getResources().getDimensionPixelOffset(R.dimen.dp8);
        itemView.setPadding(normalSpace, isContinuous ? top : normalSpace, normalSpace, isContinuous ? top : normalSpace);
    }

    @Override
    public void onClick(View v) {
        if (v == mUserThumbnail) {
            // A null or empty id means there is no profile to open, so the tap does nothing.
            if (!TextUtils.isEmpty(mUserId)) {
                TabProfileActivity.launchActivityWithUserId(v.getContext(), mUserId, null, null);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Nothing has been bound yet, so there is no text to offer.
        if (mMessage == null && mCache == null) {
            return false;
        }

        // Only the TEXT type goes on, because copyText casts the content to TextContent.
        String type = mMessage == null ? mCache.getType() : mMessage.content.type;
        if (!type.equals(ConversationMessageType.TEXT.name())) {
            // テキストメッセージ以外はnop
            return false;
        }

        final Context context = itemView.getContext();
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.DefaultDialogTheme);
        final ListView listView = new ListView(context);
        dialogBuilder.setView(listView);
        // The list holds a single copy label; the click handler matches the item by its label
        // text, not by its position.
        final ArrayList<String> itemList = new ArrayList<>();
        itemList.add(context.getString(R.string.label_common_copy));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_list_dialog_default, itemList);
        listView.setAdapter(adapter);
        final AlertDialog dialog = dialogBuilder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String str = itemList.get(position);
                if (str.equals(context.getString(R.string.label_common_copy))) {
                    copyText();
                }
                // Closes the dialog after the action; the check leaves a dialog that is already
                // closed alone.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();

        // Returns false even after showing the dialog, so the long press is reported as not
        // consumed.
        return false;
    }

    /**
     * Reads the text from the live message's content or from the cache's deserialized content,
     * puts it on the clipboard under the label CopyText, and shows a short toast through the
     * application context.
     */
    private void copyText() {
        Context context = IxsavelApplication.gAppContext;
        TextContent content = (TextContent) (mMessage == null ? mCache.getDeserializedContent() : mMessage.content);
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("CopyText", content.text);
        clipboardManager.setPrimaryClip(clip);
        Toast.makeText(context, context.getString(R.string.copied), Toast.LENGTH_SHORT).show();
    }
}
