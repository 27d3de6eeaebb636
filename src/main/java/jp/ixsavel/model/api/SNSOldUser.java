/*
 * Extends OldUser with Facebook and Twitter names and ids. Each of these four extra fields may be
 * null.
 */
package jp.ixsavel.model.api;

import android.support.annotation.Nullable;

import jp.ixsavel.data.model.OldUser;

public class SNSOldUser extends OldUser {
    @Nullable
    public String facebookUserName;
    @Nullable
    public String facebookUserId;
    @Nullable
    public String twitterUserName;
    @Nullable
    public String twitterUserId;
}
