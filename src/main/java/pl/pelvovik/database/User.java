/*
 * Holds one user's profile as nullable fields with plain getters and setters, and offers
 * constructors that fill different subsets of them, leaving the rest null.
 */
package pl.pelvovik.database;

public class User {

    /**
     * Every field is an object type, so any of them may be null until set.
     */
    private Long Id;
    private String DisplayName;
    private String Username;
    private String Email;
    private String FacebookId;
    /**
     * Kept as a plain String with no parsing; only the seven-argument constructor and
     * setRegistrationDate fill it.
     */
    private String RegistrationDate;
    private Long LanguageId;

    /**
     * Leaves every field null.
     */
    public User() {
    }

    public User(Long Id) {
        this.Id = Id;
    }

    /**
     * Leaves LanguageId and RegistrationDate null.
     */
    public User(Long Id, String DisplayName, String Username, String Email, String FacebookId) {
        this.Id = Id;
        this.DisplayName = DisplayName;
        this.Username = Username;
        this.Email = Email;
        this.FacebookId = FacebookId;
    }

    /**
     * Leaves only RegistrationDate null.
     */
    public User(Long Id, String DisplayName, String Username, String Email, String FacebookId, Long LanguageId) {
        this.Id = Id;
        this.DisplayName = DisplayName;
        this.Username = Username;
        this.Email = Email;
        this.FacebookId = FacebookId;
        this.LanguageId = LanguageId;
    }

    /**
     * Argument order differs from the other constructors: registrationDate is third and email
     * last, so calls written in the five- or six-argument order would put values into the wrong
     * fields.
     */
    public User(Long id, String displayName, String registrationDate, String username, String facebookId, Long languageId, String email) {
        super();
        Id = id;
        DisplayName = displayName;
        this.RegistrationDate = registrationDate;
        Username = username;
        FacebookId = facebookId;
        this.LanguageId = languageId;
        Email = email;
    }

    public Long getId() {
        return Id;
    }

    public void setId(Long Id) {
        this.Id = Id;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public void setDisplayName(String DisplayName) {
        this.DisplayName = DisplayName;
    }

    public String getUsername() {
        return Username;
    }

    public void setUsername(String Username) {
        this.Username = Username;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String Email) {
        this.Email = Email;
    }

    public String getRegistrationDate() {
        return RegistrationDate;
    }

    public void setRegistrationDate(String registrationDate) {
        this.RegistrationDate = registrationDate;
    }

    public Long getLanguageId() {
        return LanguageId;
    }

    public void setLanguageId(Long languageId) {
        this.LanguageId = languageId;
    }

    public String getFacebookId() {
        return FacebookId;
    }

    public void setFacebookId(String FacebookId) {
        this.FacebookId = FacebookId;
    }
}
