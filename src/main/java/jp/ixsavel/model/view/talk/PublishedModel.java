/*
 * Abstract PublishedModel type whose create factory hands both collections to
 * AutoParcel_PublishedModel, where the @NonNull marks are enforced at runtime by
 * NullPointerException checks.
 */
package jp.ixsavel.model.view.talk;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.Map;

import jp.ixsavel.model.api.LayoutDto;

public abstract class PublishedModel implements Parcelable {
    @NonNull
    public static PublishedModel create(@NonNull List<LayoutDto> layoutList, @NonNull Map<String, PublishedTalkModel> talkModelMap) {
        return new AutoParcel_PublishedModel(layoutList, talkModelMap);
    }

    public abstract List<LayoutDto> layoutList();

    public abstract Map<String, PublishedTalkModel> talkModelMap();
}
