package cz.talsator.massdkandroid.Rest;

/**
 * The small banner has the big banner's fields: its image URL and analytics id.
 */
public class SmallBanner extends BigBanner {
}
