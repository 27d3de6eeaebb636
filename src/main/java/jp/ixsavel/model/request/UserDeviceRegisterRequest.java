/*
 * Carries a single device token to register.
 */
package jp.ixsavel.model.request;

public class UserDeviceRegisterRequest {
    public final String deviceToken;

    public UserDeviceRegisterRequest(String deviceToken) {
        this.deviceToken = deviceToken;
    }

}
