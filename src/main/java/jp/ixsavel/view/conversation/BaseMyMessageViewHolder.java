/*
 * Binds a chat row for a message sent by the current user, taking either a live
 * ConversationMessage or a cached NGGConversationMessage. bind keeps one source in mMessage or
 * mCache and derives mIsError from a negative id. That flag drives the error icon, the visibility
 * of the send date and the actions showAlert lists. Tapping the error icon opens showAlert. Its
 * copy action uses copyText, and its resend and delete actions post a MessageLongClickEvent on the
 * bus for subscribers to handle. showDate can reveal the date after a bind.
 */
package jp.ixsavel.view.conversation;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGConversationMessage;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.request.type.ConversationMessageType;
import jp.ixsavel.data.model.response.TextContent;
import jp.ixsavel.manager.IxsavelApplication;
import jp.ixsavel.reset.model.event.MessageLongClickEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;

public class BaseMyMessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Looked up again on every bind; onClick compares the tapped view against it to recognise taps
     * on the error icon.
     */
    private ImageView mErrorIcon;
    ConversationMessage mMessage;
    NGGConversationMessage mCache;
    private Date mDate = new Date();
    /**
     * True when the bound message has a negative id.
     */
    boolean mIsError = false;

    public BaseMyMessageViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(Object obj, boolean isContinuous) {
        if (obj instanceof ConversationMessage) {
            mMessage = (ConversationMessage) obj;
            mCache = null;
            // The null check comes first so that unboxing cannot fail; a null id counts as no
            // error, and -1 counts as an error.
            mIsError = mMessage.id != null && mMessage.id < 0;
        } else {
            mMessage = null;
            mCache = (NGGConversationMessage) obj;
            // The cached id is compared directly, with no null check.
            mIsError = mCache.getId() < 0;
        }

        Calendar calendar = Calendar.getInstance();
        long editDate = (mMessage == null ? mCache.getEditDate() : mMessage.editDate).getTime();
        // getTime() is read as seconds and scaled to milliseconds, so 90 becomes 90000 ms.
        mDate.setTime(editDate * 1000);
        calendar.setTime(mDate);
        String hourMinute = "" + calendar.get(Calendar.HOUR_OF_DAY) + ":" + String.format(Locale.getDefault(), "%02d", calendar.get(Calendar.MINUTE));

        TextView sendDateTextView = (TextView) itemView.findViewById(R.id.send_date);
        sendDateTextView.setText(hourMinute);
        // The date shows only on continuous rows without an error. Other rows keep it INVISIBLE so
        // its space stays reserved, and showDate can reveal it later.
        sendDateTextView.setVisibility(isContinuous && !mIsError ? View.VISIBLE : View.INVISIBLE);

        changeLayoutParam(isContinuous);

        // The listener is attached again on each bind; onClick only reacts when the tapped view is
        // this icon.
        mErrorIcon = (ImageView) itemView.findViewById(R.id.error_icon);
        mErrorIcon.setVisibility(mIsError ? View.VISIBLE : View.GONE);
        mErrorIcon.setOnClickListener(this);

        // Cached messages never show the progress spinner; it appears only for a live message
        // whose isSending reports true.
        boolean showProgress = mMessage != null && mMessage.isSending();
        ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.progress_icon);
        progressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * Reveals the date only for a live message that has an id and no error; cached or failed rows
     * stay as they are.
     */
    public void showDate() {
        if (mMessage != null && mMessage.id != null && !mIsError) {
            itemView.findViewById(R.id.send_date).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Top padding is always the dp4 offset and the sides are always the dp16 offset; only the
     * bottom grows to dp16, and only on continuous rows.
     */
    private void changeLayoutParam(boolean isContinuous) {
        Context context = itemView.getContext();
        int top = context.getResources().getDimensionPixelOffset(R.dimen.dp4);
        int normalSpace = context.getResources().getDimensionPixelOffset(R.dimen.dp16);
        itemView.setPadding(normalSpace, top, normalSpace, isContinuous? normalSpace : top);
    }

    @Override
    public void onClick(View v) {
        if (v == mErrorIcon) {
            showAlert();
        }
    }

    /**
     * The items come in this order: copy for TEXT messages without an error, resend for messages
     * with an error, then delete for every message. For example, a failed text gets resend and
     * delete, while a sent text gets copy and delete.
     */
    protected void showAlert() {
        final Context context = itemView.getContext();
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context, R.style.DefaultDialogTheme);
        final ListView listView = new ListView(context);
        dialogBuilder.setView(listView);

        String type = mMessage == null ? mCache.getType() : mMessage.content.type;
        final ArrayList<String> itemList = new ArrayList<>();
        if (!mIsError && type.equals(ConversationMessageType.TEXT.name())) {
            itemList.add(context.getString(R.string.label_common_copy));
        }
        if (mIsError) {
            itemList.add(context.getString(R.string.resend));
        }
        itemList.add(context.getString(R.string.delete));

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.item_list_dialog_default, itemList);
        listView.setAdapter(adapter);
        final AlertDialog dialog = dialogBuilder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Actions are matched by label text, so the labels added above and these
                // comparisons must use the same strings.
                String str = itemList.get(position);
                if (str.equals(context.getString(R.string.label_common_copy))) {
                    // Copy returns early after closing the dialog, so it never falls through to
                    // the event posting below.
                    copyText();
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    return;
                }
                // Delete and resend post an event that carries the bound message object, cached or
                // live, together with this row's adapter position; the subscriber on the bus
                // handles the change itself.
                if (str.equals(context.getString(R.string.delete))) {
                    // 削除
                    BusProvider.getInstance().post(new MessageLongClickEvent((mMessage == null ? mCache : mMessage), getAdapterPosition(), MessageLongClickEvent.TYPE.DELETE));
                } else if (str.equals(context.getString(R.string.resend))) {
                    // 再送信
                    BusProvider.getInstance().post(new MessageLongClickEvent((mMessage == null ? mCache : mMessage), getAdapterPosition(), MessageLongClickEvent.TYPE.RESEND));
                }
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Copies the bound message's text, read from the live content or from the cache's deserialized
     * content and cast to TextContent, under the clip label CopyText, then shows a toast through
     * the application context. showAlert offers it only for TEXT messages.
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
