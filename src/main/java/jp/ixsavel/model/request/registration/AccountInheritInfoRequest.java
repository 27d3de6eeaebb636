/*
 * Holds one registration token and implements Serializable; the @NonNull mark is only a static
 * hint and does not reject null at runtime.
 */
package jp.ixsavel.model.request.registration;

import android.support.annotation.NonNull;

import java.io.Serializable;

public class AccountInheritInfoRequest implements Serializable {
    public final String registToken;

    public AccountInheritInfoRequest(@NonNull String registToken) {
        this.registToken = registToken;
    }
}
