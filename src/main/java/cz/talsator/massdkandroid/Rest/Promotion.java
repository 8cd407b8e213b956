/*
 * One promotion: a small banner, a big banner and a list of registration URLs. HamburgerMenu keeps
 * one in its promotion field, which AccountTest watches for changes.
 */
package cz.talsator.massdkandroid.Rest;

import java.util.List;

public class Promotion {
    private SmallBanner smallBanner;
    private BigBanner bigBanner;
    private List<String> registrationUrls;

    public SmallBanner getSmallBanner() {
        return smallBanner;
    }

    public BigBanner getBigBanner() {
        return bigBanner;
    }

    public List<String> getRegistrationUrls() {
        return registrationUrls;
    }
}
