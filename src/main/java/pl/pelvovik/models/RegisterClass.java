/*
 * Write-only holder of the sign-up fields, with one setter per field and no getters. LanguageId is
 * a boxed Long, unlike the int in LoginFacebook, so a request built without setLanguageId leaves
 * it null and out of the JSON. Utils.getMyLanguageId returns a Long that fits it directly.
 */
package pl.pelvovik.models;

/**
 * Body of the register request. Gson writes the fields under their own names.
 */
public class RegisterClass {
    private String DeviceId;
    private String Email;
    private String Password;
    private String System;
    private String FirstName;
    private String LastName;
    private String Phone;
    private Long LanguageId;
    private String Username;

    public void setDeviceId(String deviceId) {
        this.DeviceId = deviceId;
    }

    public void setEmail(String email) {
        this.Email = email;
    }

    public void setPassword(String password) {
        this.Password = password;
    }

    public void setSystem(String system) {
        this.System = system;
    }

    public void setFirstName(String firstName) {
        this.FirstName = firstName;
    }

    public void setLastName(String lastName) {
        this.LastName = lastName;
    }

    public void setPhone(String phone) {
        this.Phone = phone;
    }

    public void setLanguageId(Long languageId) {
        this.LanguageId = languageId;
    }

    public void setUsername(String username) {
        this.Username = username;
    }
}
