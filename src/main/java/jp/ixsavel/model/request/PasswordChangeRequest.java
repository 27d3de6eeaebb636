package jp.ixsavel.model.request;

/**
 * Password change: the current password, the new one and its confirmation; all final and set once.
 */
public class PasswordChangeRequest {
    public final String oldPassword;
    public final String newPassword;
    public final String confirmNewPassword;

    public PasswordChangeRequest(String oldPassword, String newPassword, String confirmNewPassword) {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        this.confirmNewPassword = confirmNewPassword;
    }
}
