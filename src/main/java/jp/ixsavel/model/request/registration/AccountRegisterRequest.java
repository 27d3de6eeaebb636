/*
 * Registers an account with a name, a registration token and a device uuid, plus an optional
 * password and connectTwitter flag, on top of what MultipartDto holds. Name, registToken and uuid
 * are final, while detail, password and connectTwitter can be reassigned later.
 */
package jp.ixsavel.model.request.registration;

import jp.ixsavel.model.request.MultipartDto;

public class AccountRegisterRequest extends MultipartDto{
    public final String name;
    /**
     * No constructor sets detail, so it starts null until it is assigned.
     */
    public String detail;

    public final String registToken;
    public final String uuid;
    public String password;
    public boolean connectTwitter;

    public AccountRegisterRequest(String name, String registToken, String uuid, boolean connectTwitter, String password) {
        this.name = name;
        this.registToken = registToken;
        this.connectTwitter = connectTwitter;
        this.uuid = uuid;
        this.password = password;
    }

    /**
     * Leaves connectTwitter at false and detail null.
     */
    public AccountRegisterRequest(String name, String registToken, String uuid, String password) {
        this.name = name;
        this.registToken = registToken;
        this.uuid = uuid;
        this.password = password;
    }

    /**
     * Delegates with connectTwitter false and password null, so the caller must set password
     * afterwards if it needs one.
     */
    public AccountRegisterRequest(String name, String registToken, String uuid) {
        this(name,registToken,uuid,false, null);
    }

}
