/*
 * Getters only: values arrive through deserialization, so a caller has to expect any of the three
 * to be null.
 */
package pl.pelvovik.models;

/**
 * Reply of the account calls (register, Facebook login, account change). Fields stay null when
 * the JSON lacks them.
 */
public class ResultClass {
    private String AuthenticationToken;
    private String Message;
    private String ExceptionMessage;

    public String getAuthenticationToken() {
        return AuthenticationToken;
    }

    public String getMessage() {
        return Message;
    }

    public String getExceptionMessage() {
        return ExceptionMessage;
    }
}
