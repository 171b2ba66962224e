/*
 * Write-only holder: the constructor fills every field and there are no getters, so it exists to
 * be serialized. LanguageId is a primitive int, so it is always sent.
 */
package pl.pelvovik.models;

/**
 * Body of the Facebook sign-in request. Gson writes the fields under their own names.
 */
public class LoginFacebook {
    private String AccessToken;
    private String Email;
    private String FirstName;
    private String LastName;
    private String DeviceId;
    private int LanguageId;

    public LoginFacebook(String accessToken, String email, String firstName, String lastName, String deviceId, int languageId) {
        this.AccessToken = accessToken;
        this.Email = email;
        this.FirstName = firstName;
        this.LastName = lastName;
        this.DeviceId = deviceId;
        this.LanguageId = languageId;
    }
}
