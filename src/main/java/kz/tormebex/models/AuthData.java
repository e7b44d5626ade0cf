/*
 * Carries a sign-in request (grant type, phone as UserName, password, city id) and exposes the
 * access token from the reply; expires_in and token_type are held but never read here.
 */
package kz.tormebex.models;

public class AuthData {
    private String access_token;

    public String getToken() {
        return access_token;
    }

    private String expires_in;
    private String token_type;

    private String grant_type = "password";
    private String UserName;

    private String Password;

    public AuthData(String grant_type, String phone, String password, String cid) {
        this.grant_type = grant_type;
        UserName = phone;
        Password = password;
        CityId = cid;
    }

    private String CityId;
}
