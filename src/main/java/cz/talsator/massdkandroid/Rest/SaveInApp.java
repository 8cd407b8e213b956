/*
 * Write-only body carrying one purchase string for an in-app transaction.
 */
package cz.talsator.massdkandroid.Rest;

public class SaveInApp {
    private String purchase;

    public void setPurchase(String purchase) {
        this.purchase = purchase;
    }
}
