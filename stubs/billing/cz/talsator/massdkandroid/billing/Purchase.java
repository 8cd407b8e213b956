// Stand-in for Google Play in-app billing (see IabHelper): one purchase of a product.
package cz.talsator.massdkandroid.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String sku;
    private final String developerPayload;
    private final String originalJson;

    Purchase(String orderId, String sku, String developerPayload) {
        this.sku = sku;
        this.developerPayload = developerPayload;
        try {
            // Holds only orderId, productId and developerPayload; Google Play's purchase JSON also
            // carries purchaseTime and purchaseToken.
            originalJson = new JSONObject().put("orderId", orderId).put("productId", sku)
                    .put("developerPayload", developerPayload).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    String getSku() {
        return sku;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOriginalJson() {
        return originalJson;
    }
}
