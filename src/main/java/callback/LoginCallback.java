package callback;

/**
 * What ApiClient.login reports back to the login screen.
 */
public interface LoginCallback {

    /**
     * The server accepted the account; type is how the account was given ("email").
     */
    void onLoginSuccess(String account, String password, String type);

    /**
     * The server refused the login with this message (wrong password, wrong captcha...), or the
     * request did not reach it (the network error's message).
     */
    void onLoginError(String errorMessage);

    /**
     * The reply could not be read.
     */
    void onLoginFail();
}
