/*
 * Carries a position plus either a Uri or a CustomBackground, depending on which constructor runs.
 */
package jp.ixsavel.reset.model.event;

import android.net.Uri;

import jp.ixsavel.data.model.CustomBackground;

public class TalkCustomDeleteEvent {

    public int position;

    /**
     * The field the constructor did not set stays null, so a receiver tells the two cases apart by
     * checking which one is non-null.
     */
    public CustomBackground customBackground;

    public Uri uri;

    public TalkCustomDeleteEvent(int position, Uri uri) {
        this.position = position;
        this.uri = uri;
    }

    public TalkCustomDeleteEvent(int position, CustomBackground customBackground) {
        this.position = position;
        this.customBackground = customBackground;
    }
}
