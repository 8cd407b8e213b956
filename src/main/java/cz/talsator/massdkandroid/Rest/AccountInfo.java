/*
 * Mutable account record holding login, display name, language, email and a verification flag. In
 * AccountTest, RestApi.getAccount fills an instance the caller supplies, and updateAccountData
 * takes one as an argument.
 */
package cz.talsator.massdkandroid.Rest;

public class AccountInfo {
    private String login;
    private String name;
    private String language;
    private String email;
    /**
     * This is a boxed Boolean, so it is null until set, and unboxing it while null throws
     * NullPointerException.
     */
    private Boolean verified;

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getVerified() {
        return verified;
    }

    public void setVerified(Boolean verified) {
        this.verified = verified;
    }
}
