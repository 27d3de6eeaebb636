/*
 * Carries a position plus one of three background sources, and the constructor used decides which
 * source is set.
 */
package jp.ixsavel.reset.model.event;

import android.net.Uri;

import jp.ixsavel.data.model.Background;
import jp.ixsavel.data.model.CustomBackground;

public class TalkCustomBackgroundEvent {

    public int position;

    /**
     * Only the Background constructor sets this field, and the other two leave it null, so a
     * receiver finds out which source was given by checking which of background, customBackground
     * and uri is non-null.
     */
    public Background background;

    public CustomBackground customBackground;

    public Uri uri;

    public TalkCustomBackgroundEvent(int position, Background background) {
        this.position = position;
        this.background = background;
    }

    public TalkCustomBackgroundEvent(int position, CustomBackground customBackground) {
        this.position = position;
        this.customBackground = customBackground;
    }

    public TalkCustomBackgroundEvent(int position, Uri uri) {
        this.position = position;
        this.uri = uri;
    }
}
