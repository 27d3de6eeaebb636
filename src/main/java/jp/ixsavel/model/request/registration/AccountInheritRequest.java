/*
 * Serializable pair of a registration token and a device uuid, both fixed at construction.
 */
package jp.ixsavel.model.request.registration;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class AccountInheritRequest implements Serializable {
    @NonNull
    public final String registToken;
    @NonNull
    public final String uuid;

    public AccountInheritRequest(@NonNull String registToken, @NonNull String uuid) {
        this.registToken = registToken;
        this.uuid = uuid;
    }
}
