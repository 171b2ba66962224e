/*
 * Each setter fills one field. A caller sets only what changes, e.g. just DisplayName for a
 * rename, and the other three stay null.
 */
package pl.pelvovik.models;

/**
 * Body of the account change request. Fields left unset are null and Gson leaves them out.
 */
public class MyDataClass {
    private String OldPassword;
    private String NewPassword;
    private String NewMail;
    private String DisplayName;

    public void setOldPassword(String oldPassword) {
        this.OldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.NewPassword = newPassword;
    }

    public void setNewMail(String newMail) {
        this.NewMail = newMail;
    }

    public void setDisplayName(String displayName) {
        this.DisplayName = displayName;
    }
}
