/*
 * Write-only body with a new display name and language; a field not set stays null.
 */
package cz.talsator.massdkandroid.Rest;

public class UpdateAccount {
    private String name;
    private String language;

    public void setName(String name) {
        this.name = name;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
