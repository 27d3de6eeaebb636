/*
 * Holds the chat rows for a RecyclerView as one ordered list, mItems, that mixes
 * ConversationMessage and NGGConversationMessage messages, DateItem separators and LoadingItem
 * markers, and picks a holder layout from each row's message type and sender. setMessages replaces
 * the rows, addMessages adds a page at the top or bottom and moves the loading marker, and
 * setMessage appends one message, with a day separator when the day changes. mMessages maps
 * message ids to items; setMessages rebuilds it and addMessages extends it, while the delete
 * methods change only mItems. getItemViewType returns MessageViewType ordinals that
 * onCreateViewHolder turns back into holders, and -1 for rows it cannot classify.
 */
package jp.ixsavel.view.conversation;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ixsavel.R;
import jp.ixsavel.dao.NGGConversationMessage;
import jp.ixsavel.data.model.ConversationMessage;
import jp.ixsavel.data.model.DateItem;
import jp.ixsavel.data.model.request.type.ConversationMessageType;
import jp.ixsavel.data.model.request.type.ListDirection;
import jp.ixsavel.utils.DateParseUtil;
import jp.ixsavel.view.component.EmptyViewHolder;
import jp.ixsavel.view.component.LoadingViewHolder;

public class ConversationMessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Message id to item, covering both message classes; DateItem and LoadingItem rows are not in
     * it.
     */
    private final LongSparseArray<Object> mMessages = new LongSparseArray<>();
    /**
     * Rows in display order; positions in this list are the adapter positions.
     */
    private final List<Object> mItems = new ArrayList<>();

    /**
     * Replaces all rows. When hasPrev is set, a LoadingItem is inserted at index 0 of the caller's
     * own list before copying, so the top row shows loading.
     */
    public void setMessages(List<Object> items, boolean hasPrev) {
        mItems.clear();
        if (hasPrev) {
            items.add(0, new LoadingItem());
        }
        mItems.addAll(items);
        notifyDataSetChanged();
        setIds();
    }

    /**
     * Adds a page at the top (PREV) or bottom (NEXT). mItems must not be empty, since get(0) or
     * get(size - 1) on an empty list throws IndexOutOfBoundsException.
     */
    public void addMessages(List<Object> items, boolean hasNext, ListDirection direction) {
        switch (direction) {
            case PREV:
                // For example [Loading, A, B] with items [X, Y] and hasNext true becomes [Loading,
                // X, Y, A, B]: the old marker is dropped, the page is prepended and a new marker
                // goes back on top.
                if (mItems.get(0) instanceof LoadingItem) {
                    mItems.remove(0);
                }
                mItems.addAll(0, items);
                if (hasNext) {
                    mItems.add(0, new LoadingItem());
                }
                notifyDataSetChanged();
                break;

            case NEXT:
                // Same pattern at the bottom: a trailing LoadingItem is removed, the page
                // appended, and a new marker added only when hasNext is true.
                if (mItems.get(mItems.size() - 1) instanceof LoadingItem) {
                    mItems.remove(mItems.size() - 1);
                }
                mItems.addAll(items);
                if (hasNext) {
                    mItems.add(new LoadingItem());
                }
                notifyDataSetChanged();
                break;
        }
        // Indexes only the new items; existing entries in mMessages stay.
        addIds(items);
    }


    /**
     * Rebuilds mMessages from every message row in mItems; a duplicate id keeps the later item.
     */
    private void setIds() {
        mMessages.clear();
        for (Object item : mItems) {
            if (item instanceof ConversationMessage) {
                mMessages.put(((ConversationMessage) item).id, item);
            }
            else if (item instanceof NGGConversationMessage) {
                mMessages.put(((NGGConversationMessage) item).getId(), item);
            }
        }
    }

    private void addIds(List<Object> items) {
        for (Object item : items) {
            if (item instanceof ConversationMessage) {
               mMessages.put(((ConversationMessage) item).id, item);
           }
           else if (item instanceof NGGConversationMessage) {
               mMessages.put(((NGGConversationMessage) item).getId(), item);
           }
        }
    }

    /**
     * Linear scan for the row whose message id equals id; returns -1 when none matches, including
     * when id is null, since equals(null) is false.
     */
    public int getPosition(Long id) {
        for (int i = 0; i < mItems.size(); ++i) {
            Object item = mItems.get(i);
            Long targetId = null;
            if (item instanceof ConversationMessage) {
                targetId = ((ConversationMessage) item).id;
            }
            else if (item instanceof NGGConversationMessage) {
                targetId = ((NGGConversationMessage) item).getId();
            }

            if (targetId != null && targetId.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the message at position, or the one just after a DateItem, so a separator resolves
     * to the message it introduces. For example with [Date, M1] both position 0 and 1 give M1. Out
     * of range or a LoadingItem gives null.
     */
    public Object getMessage(int position) {
        if (position >= mItems.size() || position < 0) {
            return null;
        }

        Object object = mItems.get(position);
        if (object instanceof ConversationMessage || object instanceof NGGConversationMessage) {
            return object;
        } else if (object instanceof DateItem) {
            return getMessage(position + 1);
        }
        return null;
    }

    /**
     * Removes every ConversationMessage with a negative id. Matches are collected first and
     * removed together, as removing inside the for-each would throw
     * ConcurrentModificationException. It makes no notify call.
     */
    public void deleteUnsentMessages() {
        List<Object> items = new ArrayList<>();
        for (Object object : mItems) {
            if (object instanceof ConversationMessage) {
                ConversationMessage message = (ConversationMessage) object;
                if (message.id != null && message.id < 0) {
                    items.add(object);
                }
            }
        }
        mItems.removeAll(items);
    }

    /**
     * Appends message and returns the new row count, one more than the message's position. For
     * example with 5 rows whose last message is from an earlier day, a DateItem goes to position
     * 5, the message to 6, and 7 is returned.
     */
    public int setMessage(ConversationMessage message) {
        if (mItems.size() > 0) {
            Object lastItem = mItems.get(mItems.size() - 1);
            Date date = null;
            if (lastItem instanceof ConversationMessage) {
                date = ((ConversationMessage) lastItem).editDate;
            }
            else if (lastItem instanceof NGGConversationMessage) {
                date = ((NGGConversationMessage) lastItem).getEditDate();
            }

            // No separator is added when the last row is a DateItem or LoadingItem, because date
            // stays null in that case.
            if (date != null && !DateParseUtil.isSameDay(date, message.editDate)) {
                mItems.add(new DateItem(message.editDate));
            }
            notifyItemInserted(mItems.size());
        }

        mItems.add(message);
        notifyDataSetChanged();

        return mItems.size();
    }

    /**
     * Removes the first ConversationMessage with a null id. The break is needed, as continuing the
     * for-each after the removal would throw ConcurrentModificationException.
     */
    public void deleteSendingMessage() {
        for (Object object : mItems) {
            if (object instanceof ConversationMessage && ((ConversationMessage) object).id == null) {
                mItems.remove(object);
                break;
            }
        }
    }

    /**
     * Removes every message row whose id equals id, in both message classes; a null id does
     * nothing.
     */
    public void deleteMessage(Long id) {
        if (id == null) {
            return;
        }
        // removeItem deletes while the index moves backward, so every match is checked.
        for (int i = mItems.size() - 1; i >= 0; --i) {
            Object item = mItems.get(i);
            if (item instanceof ConversationMessage) {
                removeItem(item, id, i);
            }
            else if (item instanceof NGGConversationMessage){
                removeItem(item, id, i);
            }
        }
    }

    /**
     * Removes item and notifies index when its id equals id; id.equals is used so a null message
     * id never matches.
     */
    private void removeItem(Object item, Long id, int index) {
        if (item instanceof ConversationMessage) {
            ConversationMessage message = (ConversationMessage) item;
            if (id.equals(message.id)) {
                mItems.remove(message);
                notifyItemRemoved(index);
            }
        }
        else if (item instanceof NGGConversationMessage) {
            NGGConversationMessage message = (NGGConversationMessage) item;
            if (id.equals(message.getId())) {
                mItems.remove(message);
                notifyItemRemoved(index);
            }
        }
    }

    /**
     * viewType is an ordinal from getItemViewType, and the case picks the layout and holder class
     * for that message type and sender.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (MessageViewType.get(viewType)) {
            case FRIEND_TEXT:
                return new FriendTextMessageViewHolder(inflater.inflate(R.layout.item_conversation_friend_text_message, parent, false));
            case FRIEND_PHOTO:
                return new FriendPhotoMessageViewHolder(inflater.inflate(R.layout.item_conversation_friend_photo_message, parent, false));
            case FRIEND_STAMP:
                return new FriendStampMessageViewHolder(inflater.inflate(R.layout.item_conversation_friend_stamp_message, parent, false));
            case LOADING:
                return new LoadingViewHolder(inflater.inflate(R.layout.item_loading_vertical, parent, false));
            case MY_TEXT:
                return new MyTextMessageViewHolder(inflater.inflate(R.layout.item_conversation_my_text_message, parent, false));
            case MY_PHOTO:
                return new MyPhotoMessageViewHolder(inflater.inflate(R.layout.item_conversation_my_photo_message, parent, false));
            case MY_STAMP:
                return new MyStampMessageViewHolder(inflater.inflate(R.layout.item_conversation_my_stamp_message, parent, false));
            case DATE:
                return new DateViewHolder(inflater.inflate(R.layout.item_conversation_date, parent, false));
            default:
                // -1 from getItemViewType gets an empty row, since RecyclerView needs a holder.
                return new EmptyViewHolder(new View(parent.getContext()));
        }
    }

    /**
     * Loading rows need no data. DateItem rows show their date, and message rows are bound with an
     * icon flag and, for the last own message, its date.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder == null || MessageViewType.get(getItemViewType(position)) == MessageViewType.LOADING) {
            return;
        }

        Object object = mItems.get(position);
        if (object instanceof DateItem) {
            ((DateViewHolder) holder).bind(((DateItem) object).date);
        }
        else {
            // showUserIcon is true only when the next row is a ConversationMessage not sent by
            // this user; it stays false when the next row is a DateItem, an
            // NGGConversationMessage, a loading marker, or there is none.
            boolean showUserIcon = false;
            int next = position + 1;
            if (next < mItems.size() && mItems.get(next) instanceof ConversationMessage) {
                showUserIcon = !((ConversationMessage) mItems.get(next)).isMine; // 次に自分の書き込みがある（=自分にとっては最後の書き込みである）ときはアイコンを表示しない。
            }

            if (holder instanceof FriendTextMessageViewHolder) {
                ((FriendTextMessageViewHolder) holder).bind(object, showUserIcon);
            }
            else if (holder instanceof FriendPhotoMessageViewHolder) {
                ((FriendPhotoMessageViewHolder) holder).bind(object, showUserIcon);
            }
            else if (holder instanceof FriendStampMessageViewHolder) {
                ((FriendStampMessageViewHolder) holder).bind(object, showUserIcon);
            }
            else if (holder instanceof MyTextMessageViewHolder) {
                ((MyTextMessageViewHolder) holder).bind(object, showUserIcon);
            }
            else if (holder instanceof MyPhotoMessageViewHolder) {
                ((MyPhotoMessageViewHolder) holder).bind(object, showUserIcon);
            }
            else if (holder instanceof MyStampMessageViewHolder) {
                ((MyStampMessageViewHolder) holder).bind(object, showUserIcon);
            }

            // 最後の自分の書き込み（＝相手側には最後の書き込み）は日時を表示する。
            if (holder instanceof BaseMyMessageViewHolder && position == getItemCount() - 1) {
                ((BaseMyMessageViewHolder) holder).showDate();
            }
        }
    }

    /**
     * Classifies the row at position: DateItem and LoadingItem have their own types, and messages
     * combine their type string with isMine. For example a TEXT message with isMine true gives
     * MY_TEXT's ordinal.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < 0 || position >= mItems.size()) {
            return -1;
        }

        Object object = mItems.get(position);
        if (object instanceof DateItem) {
            return MessageViewType.DATE.ordinal();
        }

        if (object instanceof LoadingItem) {
            return MessageViewType.LOADING.ordinal();
        }

        // Stays empty for any other object, which then returns -1.
        String type = "";
        boolean isMine = false;
        if (object instanceof ConversationMessage) {
            type = ((ConversationMessage) object).type;
            isMine = ((ConversationMessage) object).isMine;
        }
        else if (object instanceof NGGConversationMessage) {
            type = ((NGGConversationMessage) object).getType();
            isMine = ((NGGConversationMessage) object).isMine();
        }
        if (TextUtils.isEmpty(type)) {
            return -1;
        }

        // A type string that is not a ConversationMessageType constant returns -1.
        ConversationMessageType messageType;
        try {
            messageType = ConversationMessageType.valueOf(type);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        // Message types other than TEXT, PHOTO and STAMP return -1.
        switch (messageType) {
            case TEXT:
                return isMine ? MessageViewType.MY_TEXT.ordinal() : MessageViewType.FRIEND_TEXT.ordinal();
            case PHOTO:
                return isMine ? MessageViewType.MY_PHOTO.ordinal() : MessageViewType.FRIEND_PHOTO.ordinal();
            case STAMP:
                return isMine ? MessageViewType.MY_STAMP.ordinal() : MessageViewType.FRIEND_STAMP.ordinal();
            default:
                return -1;
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    // date view holder
    private class DateViewHolder extends RecyclerView.ViewHolder {

        public DateViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Looks up the date TextView on each bind and formats the date with month, day and
         * weekday, passing getTime() multiplied by 1000.
         */
        public void bind(Date date) {
            TextView dateView = (TextView) itemView.findViewById(R.id.message_date);
            dateView.setText(DateParseUtil.toMonthDayWeekDay(itemView.getContext(), date.getTime() * 1000));
        }
    }

    /**
     * Marker row with no fields, recognised only through instanceof checks.
     */
    private class LoadingItem {
    }
}
