/*
 * Holds per-conversation read and visibility state and makes it parcelable between Android
 * components. Dates are flattened to epoch milliseconds and rebuilt with new Date, and a missing
 * lastWatchMessageId is written as -1.
 */
package jp.ixsavel.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ConversationStatus implements Parcelable {
    public String conversationCode;
    public String conversationType;
    public Date editDate;
    public Date lastActionDate;
    public Long lastWatchMessageId;
    public Boolean visible;
    protected ConversationStatus(Parcel in) {
        conversationCode = in.readString();
        conversationType = in.readString();
        editDate = new Date(in.readLong());
        lastActionDate = new Date(in.readLong());
        // A null id from writeToParcel arrives as -1, not null, so code reading an unparceled
        // status must treat -1 as unset.
        lastWatchMessageId = in.readLong();
        visible = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(conversationCode);
        dest.writeString(conversationType);
        // Both dates must be non-null here, because getTime is called on each before writing.
        dest.writeLong(editDate.getTime());
        dest.writeLong(lastActionDate.getTime());
        dest.writeLong(lastWatchMessageId == null ? -1 : lastWatchMessageId);
        dest.writeValue(visible);
    }

    public static final Parcelable.Creator<ConversationStatus> CREATOR = new Parcelable.Creator<ConversationStatus>() {
        @Override
        public ConversationStatus createFromParcel(Parcel in) {
            return new ConversationStatus(in);
        }

        @Override
        public ConversationStatus[] newArray(int size) {
            return new ConversationStatus[size];
        }
    };
}
