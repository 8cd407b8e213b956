/*
 * Token type and access token of a login. Utilities joins them as tokenType, a space, then
 * accessToken in the Authorization header.
 */
package cz.talsator.massdkandroid.Rest;

public class LoginResponse {
    private String tokenType;
    private String accessToken;

    public String getTokenType() {
        return tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
