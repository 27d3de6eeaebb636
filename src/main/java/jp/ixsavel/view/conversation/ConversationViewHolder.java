package jp.ixsavel.view.conversation;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGConversation;
import jp.ixsavel.dao.NGGConversationMessage;
import jp.ixsavel.dao.NGGv4User;
import jp.ixsavel.data.model.Conversation;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.User;
import jp.ixsavel.data.model.request.type.ConversationMessageType;
import jp.ixsavel.data.model.response.BaseContent;
import jp.ixsavel.data.model.response.TextContent;
import jp.ixsavel.reset.model.event.HideConversationEvent;
import jp.ixsavel.reset.provider.eventbus.BusProvider;
import jp.ixsavel.utils.DateParseUtil;

/**
 * Conversation list row that binds either a live Conversation or a cached NGGConversation; exactly
 * one of mConversation and mCache is non-null after a bind.
 */
public class ConversationViewHolder extends RecyclerView.ViewHolder implements
        View.OnClickListener, View.OnLongClickListener {

    private SimpleDraweeView mThumbnail;
    private TextView mLastMessage;
    private TextView mLastMessageDate;
    private TextView mUserName;
    private View mUnreadBadge;
    private Conversation mConversation;
    private NGGConversation mCache;

    ConversationViewHolder(View itemView) {
        super(itemView);
        mThumbnail = (SimpleDraweeView)itemView.findViewById(R.id.friend_thumbnail);
        mLastMessage = (TextView)itemView.findViewById(R.id.last_message);
        mLastMessageDate = (TextView)itemView.findViewById(R.id.lase_message_date);
        mUserName = (TextView)itemView.findViewById(R.id.friend_name);
        mUnreadBadge = itemView.findViewById(R.id.unread_icon);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void bind(Conversation item) {
        mConversation = item;
        // Clear the other source so click and long-click handlers never act on the item a recycled
        // holder showed before.
        mCache = null;

        // Reset every field first, because the early returns below would otherwise leave the
        // previous row's name, thumbnail and badge visible.
        clearView();

        ConversationMessage lastMessage = item.lastMessage;
        if (lastMessage != null) {
            bindContent(lastMessage.type, lastMessage.content);
            // The edit date is scaled by 1000 before formatting, treating the stored value as
            // seconds; for example 1500000000 becomes 1500000000000 milliseconds.
            mLastMessageDate.setText(DateParseUtil.toDayOrWeekOfDayOrMonth(itemView.getContext(), lastMessage.editDate.getTime() * 1000));
        } else {
            mLastMessage.setText("");
            mLastMessage.setCompoundDrawables(null, null, null, null);
        }

        // With no users the row keeps only the message text and date, and a click does nothing
        // because onClick requires at least one user.
        if (item.users.size() == 0) {
            return;
        }

        User user = item.users.get(0);

        mThumbnail.setImageURI(Uri.parse(user.thumbnailUrl));
        mUserName.setText(user.name);


        // unread is a nullable Boolean, so null is treated as read rather than unboxed.
        mUnreadBadge.setVisibility(item.unread != null && item.unread ? View.VISIBLE : View.GONE);

        // The official mark is never reset in clearView, so every path that reaches here must set
        // it explicitly.
        itemView.findViewById(R.id.official_mark).setVisibility(user.officialized ? View.VISIBLE : View.GONE);
    }

    public void bind(NGGConversation item) {
        mCache = item;
        mConversation = null;

        clearView();

        NGGConversationMessage lastMessage = mCache.getLastMessage();
        if (lastMessage != null) {
            bindContent(lastMessage.getType(), lastMessage.getDeserializedContent());
            mLastMessageDate.setText(DateParseUtil.toDayOrWeekOfDayOrMonth(itemView.getContext(), lastMessage.getEditDate().getTime() * 1000));
        } else {
            mLastMessage.setText("");
            mLastMessage.setCompoundDrawables(null, null, null, null);
        }

        NGGv4User user = item.getPartner();
        if (user == null) {
            return;
        }

        mThumbnail.setImageURI(Uri.parse(user.getThumbnailUrl()));
        mUserName.setText(user.getName());

        // Unlike the Conversation bind, this path never touches the official mark, so a recycled
        // row keeps whatever that view last showed.
        mUnreadBadge.setVisibility(item.getUnread() ? View.VISIBLE : View.GONE);
    }

    private void clearView() {
        mLastMessage.setText("");
        mLastMessageDate.setText("");
        // Parsing an empty string clears the image that a recycled holder was showing.
        mThumbnail.setImageURI(Uri.parse(""));
        mUserName.setText("");
        mUnreadBadge.setVisibility(View.GONE);
    }

    private void bindContent(String type, BaseContent content) {
        Context context = itemView.getContext();
        // valueOf throws IllegalArgumentException for a type name not in ConversationMessageType,
        // and a null type throws NullPointerException.
        switch (ConversationMessageType.valueOf(type)) {
            case TEXT:
                TextContent textContent = (TextContent)content;
                mLastMessage.setText(textContent.text);
                // Compound drawables are cleared in the TEXT and STAMP cases so a camera icon from
                // a recycled PHOTO row does not remain.
                mLastMessage.setCompoundDrawables(null, null, null, null);
                break;
            case PHOTO:
                mLastMessage.setText(context.getString(R.string.posted_photo));
                mLastMessage.setCompoundDrawables(getCameraIcon(), null, null, null);
                break;
            case STAMP:
                mLastMessage.setText(context.getString(R.string.posted_stamp));
                mLastMessage.setCompoundDrawables(null, null, null, null);
                break;
        }
    }

    private Drawable getCameraIcon() {
        Drawable icon = ContextCompat.getDrawable(itemView.getContext(), R.drawable.camera);
        int iconSize = itemView.getContext().getResources().getDimensionPixelOffset(R.dimen.dp16);
        // setCompoundDrawables draws nothing unless bounds are set, so the icon is sized to the
        // dp16 dimension here.
        icon.setBounds(0, 0, iconSize, iconSize);

        return icon;
    }

    @Override
    public void onClick(View view) {
        Context context = view.getContext();
        Intent intent;
        // A live conversation is opened with its first user; a cached one is opened by code only.
        if (mConversation != null && mConversation.users.size() > 0) {
            intent = new ConversationActivity.IntentBuilder(context)
                    .conversation(mConversation)
                    .user(mConversation.users.get(0))
                    .build();
        } else if (mCache != null) {
            intent = new ConversationActivity.IntentBuilder(context)
                    .code(mCache.getCode())
                    .build();
        } else {
            return;
        }
        context.startActivity(intent);
    }

    @Override
    public boolean onLongClick(View view) {
        Context context = view.getContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.DefaultDialogTheme);
        ListView listView = new ListView(context);
        builder.setView(listView);

        List<String> items = new ArrayList<>();
        items.add(view.getContext().getString(R.string.hide));

        listView.setAdapter(new ArrayAdapter<>(context, R.layout.item_list_dialog_default, items));
        AlertDialog dialog = builder.create();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mConversation == null && mCache == null) {
                    dialog.dismiss();
                    return;
                }

                switch (position) {
                    case 0:
                        // The event carries whichever source is bound, together with the current
                        // adapter position of this row.
                        BusProvider.getInstance().post(new HideConversationEvent(mConversation == null ? mCache : mConversation, getAdapterPosition()));
                        break;
                }
                // The dialog may already have been dismissed, so dismiss is called only while it
                // is showing.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
        // Returning false leaves the long click unconsumed even though the dialog is shown.
        return false;
    }
}
