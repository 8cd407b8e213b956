/*
 * Banner image URL and analytics id; SmallBanner extends it without adding fields.
 */
package cz.talsator.massdkandroid.Rest;

public class BigBanner {
    private String url;
    private String googleAnalyticsId;

    public String getUrl() {
        return url;
    }

    public String getGoogleAnalyticsId() {
        return googleAnalyticsId;
    }
}
