/*
 * Abstract PublishedTalkModel type; create turns the raw values it is given into the typed fields
 * held by AutoParcel_PublishedTalkModel.
 */
package jp.ixsavel.model.view.talk;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Date;

public abstract class PublishedTalkModel implements Parcelable {
    /**
     * displayTime is taken as milliseconds since the epoch for the Date. official becomes true
     * only when it equals 1, so 0, 2 or -1 all give false.
     */
    @NonNull public static PublishedTalkModel create(@NonNull String id, @NonNull String name, @NonNull String detail,
            @NonNull String thumbnail, long displayTime, int official,
            int totalWatchCount, int lastPostId) {
        return new AutoParcel_PublishedTalkModel(id, name, detail, thumbnail, new Date(displayTime),
                official == 1, totalWatchCount, lastPostId);
    }

    public abstract String id();

    public abstract String name();

    public abstract String detail();

    public abstract String thumbnail();

    public abstract Date displayTime();

    public abstract boolean isOfficial();

    public abstract int totalWatchCount();

    public abstract int lastPostId();
}
