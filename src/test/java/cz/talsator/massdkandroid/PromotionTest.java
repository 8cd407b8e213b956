/*
 * Robolectric tests of the big banner dialog, buying through IabHelper and enrolling an account
 * after a purchase. Most tests start a host and wait for its promotion, open the banner and press
 * a dialog button. The buy helper delivers the billing screen's result back through the host's
 * onActivityResult. IabHelper fails every purchase with code 3 unless setTestPurchase was called.
 * Purchase state lives in shared preferences under sp_purchase_json and is read back with stored.
 */
package cz.talsator.massdkandroid;

import static cz.talsator.massdkandroid.HostSupport.PASSWORD;
import static cz.talsator.massdkandroid.HostSupport.await;
import static cz.talsator.massdkandroid.HostSupport.call;
import static cz.talsator.massdkandroid.HostSupport.context;
import static cz.talsator.massdkandroid.HostSupport.logIn;
import static cz.talsator.massdkandroid.HostSupport.newAccount;
import static cz.talsator.massdkandroid.HostSupport.stored;
import static cz.talsator.massdkandroid.HostSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.talsator.massdkandroid.Rest.CallResult;
import cz.talsator.massdkandroid.billing.IabHelper;
import cz.talsator.massdkandroid.example.ExampleHostActivity;

import java.time.Duration;

/**
 * The big banner, buying, enrolling after the purchase and Enroll.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    /**
     * The registration URL the tests expect the browser intent to open once enrolment succeeds.
     */
    private static final String FIRST_URL = "https://courses.sdk-service.example/enroll/premium";

    /**
     * Waits for the promotion because the banner dialog and buying both need it; tests that want
     * no promotion clear it afterwards.
     */
    private static ExampleHostActivity startHost() throws InterruptedException {
        final ExampleHostActivity host = HostSupport.startHost();
        await(() -> host.menu.promotion != null);
        return host;
    }

    private static AlertDialog bigBanner(ExampleHostActivity host) {
        host.menu.displayBigBanner();
        // The banner is an AlertDialog, so its buttons can be read and pressed.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs work posted by the button's handler before the test checks
        // its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String offer(AlertDialog dialog) {
        // The positive button's text names the offer: Buy, Log in or register, or Enroll.
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString();
    }

    /**
     * Buy in the big banner; with a test purchase set, the billing screen's result comes back.
     */
    private static void buy(ExampleHostActivity host, int billingResult) {
        press(bigBanner(host), DialogInterface.BUTTON_POSITIVE);
        // Only peeked at first: when billing fails at once, no billing screen starts and any other
        // started activity stays queued for the test.
        ShadowActivity.IntentForResult billing = shadowOf(host).peekNextStartedActivityForResult();
        if (billing != null && IabHelper.PURCHASE_ACTION.equals(billing.intent.getAction())) {
            shadowOf(host).getNextStartedActivityForResult();
            // IabHelper keeps this request code and ignores results that carry another one.
            assertEquals(HamburgerMenu.BUY_REQUEST, billing.requestCode);
            // receiveResult reaches the host's onActivityResult, which hands BUY_REQUEST results
            // to the menu's finishBuy.
            shadowOf(host).receiveResult(billing.intent, billingResult, new Intent());
        }
    }

    private static ShadowActivity.IntentForResult awaitStarted(final ExampleHostActivity host) throws InterruptedException {
        // A one-element array lets the lambda keep the popped value, since it cannot assign a
        // local variable.
        final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        await(() -> (started[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
        return started[0];
    }

    @Test
    public void bigBannerOffersBuyOrLogInAndRestoresTheOrientation() throws Exception {
        ExampleHostActivity host = startHost();
        AlertDialog dialog = bigBanner(host);
        assertTrue(dialog.isShowing());
        assertEquals("Buy", offer(dialog));
        WebView web = (WebView) ((ViewGroup) dialog.getWindow().findViewById(R.id.custom)).getChildAt(0);
        assertEquals(host.menu.promotion.getBigBanner().getUrl(), shadowOf(web).getLastLoadedUrl());
        // The portrait lock is set while the banner shows; pressing Negative resets it to
        // unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.getRequestedOrientation());

        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, host.getRequestedOrientation());

        // With a purchase stored and no account logged in, the offer changes from Buy to Log in or
        // register.
        Utilities.save(context(), context().getString(R.string.sp_purchase_json), "{\"orderId\":\"1\"}");
        assertEquals("Log in or register", offer(bigBanner(host)));
    }

    @Test
    public void enrollOpensTheFirstRegistrationUrl() throws Exception {
        HostSupport.startHost();
        logIn(newAccount());
        Utilities.save(context(), context().getString(R.string.sp_purchase_json), "{\"orderId\":\"e-1\",\"productId\":\"premium_course\"}");
        // The purchase is saved on the server for the logged-in account before the host below is
        // built.
        call(HamburgerMenu.getRestApi(context())::saveInAppTransaction);

        ExampleHostActivity host = startHost();
        AlertDialog dialog = bigBanner(host);
        assertEquals("Enroll", offer(dialog));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult browser = shadowOf(host).getNextStartedActivityForResult();
        // The browser is started for a result under BROWSER_REQUEST, which the host's
        // onActivityResult does not route.
        assertEquals(HamburgerMenu.BROWSER_REQUEST, browser.requestCode);
        assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
        assertEquals(FIRST_URL, browser.intent.getDataString());
    }

    @Test
    public void bigBannerShowsOnceFiveSecondsAfterStart() throws Exception {
        ActivityController<ExampleHostActivity> controller = Robolectric.buildActivity(ExampleHostActivity.class).setup();
        final ExampleHostActivity host = controller.get();
        await(() -> host.menu.promotion != null);
        // 4900 ms after start there is no dialog; 100 ms more, 5000 ms in all, shows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(ShadowDialog.getLatestDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first.isShowing());
        first.dismiss();

        // Pausing and resuming after it was shown does not show it again.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertSame(first, ShadowDialog.getLatestDialog());

        // After callOnCreate, a pause before the delay ends means no dialog is shown while paused;
        // only 5 seconds after resume does a new dialog appear.
        HamburgerMenu.callOnCreate(host);
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertSame(first, ShadowDialog.getLatestDialog());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotSame(first, ShadowDialog.getLatestDialog());
    }

    @Test
    public void noPromotionNoBigBanner() throws Exception {
        ExampleHostActivity host = startHost();
        // Clearing the promotion makes displayBigBanner show nothing.
        host.menu.promotion = null;
        host.menu.displayBigBanner();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void unpaidBuyShowsTheFailure() throws Exception {
        ExampleHostActivity host = startHost();
        // No test purchase was set, so IabHelper answers with code 3, shown as code, colon, then
        // message.
        buy(host, Activity.RESULT_OK);
        assertEquals("3: Billing Unavailable", ShadowToast.getTextOfLatestToast());
        assertEquals("", stored(R.string.sp_purchase_json));
    }

    @Test
    public void purchaseIsStoredAndLeadsToTheAccountChooser() throws Exception {
        ExampleHostActivity host = startHost();
        // A null payload makes the purchase carry the payload the flow was launched with, so the
        // menu accepts it.
        IabHelper.setTestPurchase(null);
        buy(host, Activity.RESULT_OK);
        assertTrue(stored(R.string.sp_purchase_json).contains("premium_course"));
        ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(HamburgerMenu.REGISTER_LOGIN_REQUEST, chooser.requestCode);
        assertEquals(AccountActivity.class.getName(), chooser.intent.getComponent().getClassName());
        // The chooser is opened without the REGISTER_OR_LOGIN_INTENT extra.
        assertFalse(chooser.intent.hasExtra(AccountActivity.REGISTER_OR_LOGIN_INTENT));

        Utilities.save(context(), context().getString(R.string.sp_purchase_json), "");
        // IabHelper still owns the item and answers code 7 without a new purchase screen; the test
        // expects the purchase stored again with no toast.
        buy(host, Activity.RESULT_OK);
        assertTrue(stored(R.string.sp_purchase_json).contains("premium_course"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void forgedOrCancelledPurchaseIsNotStored() throws Exception {
        ExampleHostActivity host = startHost();
        IabHelper.setTestPurchase(null);
        // A cancelled result gives code -1005 from IabHelper, and the assertion expects no toast
        // for it.
        buy(host, Activity.RESULT_CANCELED);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("", stored(R.string.sp_purchase_json));

        // A payload unlike the one the flow was launched with is reported as -1007.
        IabHelper.setTestPurchase("forged");
        buy(host, Activity.RESULT_OK);
        assertEquals("-1007: Developer payload doesn't match.", ShadowToast.getTextOfLatestToast());
        assertEquals("", stored(R.string.sp_purchase_json));
    }

    @Test
    public void newAccountEnrollsAfterThePurchase() throws Exception {
        final ExampleHostActivity host = startHost();
        // The account is registered here, but the menu only logs it in once the chooser result
        // below hands over its credentials.
        String login = newAccount();
        IabHelper.setTestPurchase(null);
        buy(host, Activity.RESULT_OK);
        ShadowActivity.IntentForResult chooser = shadowOf(host).getNextStartedActivityForResult();

        Intent registered = new Intent()
                .putExtra(context().getString(R.string.sp_user_login), login)
                .putExtra(context().getString(R.string.sp_user_password), PASSWORD);
        // Result code 1 with login and password extras goes through loginRegistrationFinished,
        // which logs in and enrols.
        shadowOf(host).receiveResult(chooser.intent, 1, registered);
        ShadowActivity.IntentForResult browser = awaitStarted(host);
        assertEquals(HamburgerMenu.BROWSER_REQUEST, browser.requestCode);
        assertEquals(FIRST_URL, browser.intent.getDataString());
        // Once enrolment is done, the progress dialog is closed and the Log in item is gone.
        assertFalse(host.menu.registrationProgress.isShowing());
        assertTrue(host.menu.isLogged());
        assertFalse(texts(host.findViewById(R.id.hamburger_menu_linearLayout), R.id.menu_item_text).contains("Log in"));

        // The stored purchase is cleared after enrolling.
        assertEquals("", stored(R.string.sp_purchase_json));
    }

    @Test
    public void loggedInAccountEnrollsWithAPurchaseSavedBefore() throws Exception {
        final ExampleHostActivity host = startHost();
        logIn(newAccount());
        Utilities.save(context(), context().getString(R.string.sp_purchase_json), "{\"orderId\":\"s-1\",\"productId\":\"premium_course\"}");
        assertEquals(0, call(HamburgerMenu.getRestApi(context())::saveInAppTransaction).getCode());

        // Called directly with result code 2 and no data, for an account already logged in.
        host.menu.loginRegistrationFinished(HamburgerMenu.REGISTER_LOGIN_REQUEST, 2, null);
        assertEquals(FIRST_URL, awaitStarted(host).intent.getDataString());
        assertFalse(texts(host.findViewById(R.id.hamburger_menu_linearLayout), R.id.menu_item_text).contains("Log in"));
    }

    @Test
    public void failedEnrolmentClosesTheProgressAndReportsIt() throws Exception {
        final ExampleHostActivity host = startHost();
        logIn(newAccount());
        final CallResult[] failure = new CallResult[1];
        HamburgerMenu.RegistrationProcess process = new HamburgerMenu.RegistrationProcess() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onRegisterFailed(CallResult callResult) {
                failure[0] = callResult;
            }
        };
        // Nothing was bought yet, so enrolment fails with code 1 and opens no browser.
        host.menu.promotionRegistration(process);
        assertTrue(host.menu.registrationProgress.isShowing());
        // The failure callback and closing the progress may come in either order, so both are
        // awaited.
        await(() -> failure[0] != null && !host.menu.registrationProgress.isShowing());
        assertEquals(1, failure[0].getCode());
        assertNull(shadowOf(host).getNextStartedActivityForResult());

        // The purchase is saved, but the refreshed list has no promotion any more.
        HamburgerMenu.initialize("star-notes", Family.MASTER, null, "PLAY-PUBLIC-KEY", "premium_course", false, context());
        Utilities.save(context(), context().getString(R.string.sp_purchase_json), "{\"orderId\":\"n-1\",\"productId\":\"premium_course\"}");
        failure[0] = null;
        host.menu.promotionRegistration(process);
        await(() -> failure[0] != null && !host.menu.registrationProgress.isShowing());
        // Failure code 0 here, unlike code 1 when no purchase was stored.
        assertEquals(0, failure[0].getCode());
        assertNull(shadowOf(host).getNextStartedActivityForResult());
    }
}
