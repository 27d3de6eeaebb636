package jp.ixsavel.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A conversation; users are the other participants, so users.get(0) is the partner. status and
 * lastMessage may be null.
 */
public class Conversation implements Parcelable {
    public String code;
    public List<User> users;
    public ConversationStatus status;
    public Long lastMessageId;
    public ConversationMessage lastMessage;
    public Boolean unread;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeTypedList(users);
        dest.writeParcelable(status, flags);
        dest.writeValue(lastMessageId);
        dest.writeParcelable(lastMessage, flags);
        dest.writeValue(unread);
    }

    /**
     * Reads must follow the write order in writeToParcel exactly.
     */
    protected Conversation(Parcel in) {
        code = in.readString();
        users = in.createTypedArrayList(User.CREATOR);
        status = in.readParcelable(ConversationStatus.class.getClassLoader());
        lastMessageId = (Long) in.readValue(Long.class.getClassLoader());
        lastMessage = in.readParcelable(ConversationMessage.class.getClassLoader());
        unread = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable.Creator<Conversation>() {
        @Override
        public Conversation createFromParcel(Parcel source) {
            return new Conversation(source);
        }

        @Override
        public Conversation[] newArray(int size) {
            return new Conversation[size];
        }
    };
}
