/*
 * Chat message in a conversation, typed as a WebSocketMessage and passable as a Parcelable.
 * Locally created messages use the full constructor, and setSending marks one as in flight; the
 * flag only goes from false to true. Parceling carries only id, code, type, user and isMine, so
 * content, editDate, totalCount and the sending flag come back as null or false.
 */
package jp.ixsavel.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import jp.ixsavel.data.model.response.BaseContent;

public class ConversationMessage implements WebSocketMessage, Parcelable {

    public Long id;
    public Long totalCount;
    public String conversationCode;
    public BaseContent content;
    public Date editDate;
    public boolean isMine;
    public String type;
    public User user;

    /**
     * Client-side state that the full constructor does not set. Nothing in this class clears it
     * once set.
     */
    private boolean isSending = false;

    public ConversationMessage() {
        super();
    }

    public ConversationMessage(Long id, BaseContent content, String conversationCode, Date editDate, String type, boolean isMine) {
        this.id = id;
        this.content = content;
        this.conversationCode = conversationCode;
        this.editDate = editDate;
        this.type = type;
        this.isMine = isMine;
    }

    public boolean isSending() {
        return isSending;
    }

    public void setSending() {
        this.isSending = true;
    }

    /**
     * Mirrors the writeToParcel order. isMine arrives as one byte, with any non-zero value meaning
     * true.
     */
    protected ConversationMessage(Parcel in) {
        id = in.readLong();
        conversationCode = in.readString();
        type = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        isMine = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id is written as a primitive long, so it must be non-null here.
        dest.writeLong(id);
        dest.writeString(conversationCode);
        dest.writeString(type);
        dest.writeParcelable(user, flags);
        dest.writeByte((byte) (isMine ? 1 : 0));
    }

    public static final Parcelable.Creator<ConversationMessage> CREATOR = new Parcelable.Creator<ConversationMessage>() {
        @Override
        public ConversationMessage createFromParcel(Parcel in) {
            return new ConversationMessage(in);
        }

        @Override
        public ConversationMessage[] newArray(int size) {
            return new ConversationMessage[size];
        }
    };
}
