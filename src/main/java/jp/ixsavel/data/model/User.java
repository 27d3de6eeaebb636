/*
 * Holds a user's profile data, optionally with a direct-message Conversation, and passes it
 * between components as a Parcelable. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order.
 */
package jp.ixsavel.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The User model.
 */
public class User implements Parcelable {
    public Conversation dmConversation;
    public String userId;
    public String name;
    public String description;
    public Boolean officialized;
    public String coverImageThumbnailUrl;
    public String coverImageUrl;
    public String thumbnailUrl;
    public Boolean following;
    public Boolean followed;
    public Boolean enableDmConversation;

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the conversation first and then the strings in declaration order. The Parcel
     * constructor reads them back in that same order.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.dmConversation, flags);
        dest.writeString(this.userId);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.coverImageThumbnailUrl);
        dest.writeString(this.coverImageUrl);
        dest.writeString(this.thumbnailUrl);
    }

    protected User(Parcel in) {
        // Conversation's class loader is passed so that its Parcelable creator can be found when
        // unparcelling.
        this.dmConversation = in.readParcelable(Conversation.class.getClassLoader());
        this.userId = in.readString();
        this.name = in.readString();
        this.description = in.readString();
        this.coverImageThumbnailUrl = in.readString();
        this.coverImageUrl = in.readString();
        this.thumbnailUrl = in.readString();
    }

    /**
     * Rebuilds User objects from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
