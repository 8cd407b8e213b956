/*
 * Robolectric tests of the account flow, run against the service through HostSupport. They cover
 * which form AccountActivity shows for each intent extra, logging in and registering through the
 * forms, refused attempts with their toast messages, and the RestApi calls the host can make once
 * logged in. HostSupport supplies the started example host and a login that accepts PASSWORD from
 * newAccount. It also provides logIn, await for polling, call to turn a callback-taking RestApi
 * call into its CallResult, and stored to read preferences by string resource. AccountActivity
 * returns result 2 after a login and 1 after registration. RestApi calls return 0 on success, and
 * codes such as 3, 4, 5 and 16 mark particular refusals.
 */
package cz.talsator.massdkandroid;

import static cz.talsator.massdkandroid.HostSupport.PASSWORD;
import static cz.talsator.massdkandroid.HostSupport.await;
import static cz.talsator.massdkandroid.HostSupport.call;
import static cz.talsator.massdkandroid.HostSupport.context;
import static cz.talsator.massdkandroid.HostSupport.logIn;
import static cz.talsator.massdkandroid.HostSupport.newAccount;
import static cz.talsator.massdkandroid.HostSupport.startHost;
import static cz.talsator.massdkandroid.HostSupport.stored;
import static cz.talsator.massdkandroid.HostSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cz.talsator.massdkandroid.Rest.AccountInfo;
import cz.talsator.massdkandroid.Rest.CallResult;
import cz.talsator.massdkandroid.Rest.Promotion;
import cz.talsator.massdkandroid.example.ExampleHostActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * The account screen, logging in, registering and the account calls.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The intent of the menu's Log in item.
     */
    private static Intent logInIntent(ExampleHostActivity host) {
        ((ViewGroup) host.findViewById(R.id.hamburger_menu_linearLayout)).getChildAt(0).performClick();
        // Returns the intent fired by child 0, the Log in item; each test reuses it to start
        // AccountActivity.
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * setup drives create, start and resume, so the form transaction made at creation has been
     * committed.
     */
    private static AccountActivity account(Intent intent) {
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    private static Fragment shown(AccountActivity account) {
        // Fragment commits run later, so pending transactions are executed first. Without this,
        // findFragmentById could miss the newly committed form.
        account.getSupportFragmentManager().executePendingTransactions();
        return account.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Sets the text of an EditText, looked up by id, in the form currently shown.
     */
    private static void type(AccountActivity account, int field, String text) {
        ((EditText) account.findViewById(field)).setText(text);
    }

    @Test
    public void showsTheFormTheIntentChooses() {
        Intent intent = logInIntent(startHost());
        // The Log in item's intent already selects the login form; putting REGISTER into the same
        // extra selects registration instead.
        assertTrue(shown(account(intent)) instanceof FragmentLogin);
        assertTrue(shown(account(intent.putExtra(AccountActivity.REGISTER_OR_LOGIN_INTENT, AccountActivity.REGISTER))) instanceof FragmentRegister);

        // Without the extra, the chooser appears, and each of its buttons replaces it with the
        // matching form.
        intent.removeExtra(AccountActivity.REGISTER_OR_LOGIN_INTENT);
        AccountActivity chooser = account(intent);
        assertTrue(shown(chooser) instanceof FragmentSignOrRegister);
        chooser.findViewById(R.id.register).performClick();
        assertTrue(shown(chooser) instanceof FragmentRegister);

        // A fresh activity is used for the sign-in path, since the first chooser has already been
        // replaced.
        chooser = account(intent);
        chooser.findViewById(R.id.sign_in).performClick();
        assertTrue(shown(chooser) instanceof FragmentLogin);
    }

    @Test
    public void logInStoresTheTokenAndDropsTheLogInItem() throws Exception {
        final ExampleHostActivity host = startHost();
        String login = newAccount();
        Intent intent = logInIntent(host);
        final AccountActivity account = account(intent);
        type(account, R.id.name, login);
        type(account, R.id.password, PASSWORD);
        account.findViewById(R.id.sign_in).performClick();
        // The login reply arrives off the main thread, so the test polls until the activity
        // finishes.
        await(account::isFinishing);

        // Result code 2 marks a completed login, after which the token type and access token are
        // in preferences.
        assertEquals(2, shadowOf(account).getResultCode());
        assertEquals("Bearer", stored(R.string.sp_token_type));
        assertFalse(stored(R.string.sp_access_token).isEmpty());

        // The first promotion is kept before the result is handed over, so the refetch triggered
        // by the login shows up as a different object.
        await(() -> host.menu.promotion != null);
        final Promotion before = host.menu.promotion;
        // Delivering the account activity's result to the host is what makes the menu react to the
        // login.
        shadowOf(host).receiveResult(intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        await(() -> host.menu.promotion != before);
        // The expected list has no Log in entry, and Later, added at position 1, appears first.
        host.menu.addMenuItem(new HamburgerMenuItem("Later", null), null, 1);
        assertEquals(Arrays.asList("Later", "About", "Share", "Rate"), texts(host.findViewById(R.id.hamburger_menu_linearLayout), R.id.menu_item_text));
    }

    @Test
    public void logInWithNoPromotionHidesTheBannerOnTheMainThread() throws Exception {
        final ExampleHostActivity host = startHost();
        final ImageView image = (ImageView) host.findViewById(R.id.hamburger_menu_advertisement_image);
        // Waits until the banner and the three other-app families are loaded, so the earlier loads
        // have settled before the login.
        await(() -> image.getDrawable() != null && texts(host.findViewById(R.id.hamburger_menu_other_apps), R.id.familyTitle).size() == 3);
        // The menu is initialized again, with null as the third argument, before loginFinished(2)
        // sends it through its login path.
        HamburgerMenu.initialize("star-notes", Family.MASTER, null, "PLAY-PUBLIC-KEY", "premium_course", false, context());
        host.menu.loginFinished(2);
        // Runs everything already queued on the main looper, so every change posted so far has
        // been applied.
        shadowOf(Looper.getMainLooper()).idle();
        // The reply posts the change to the main thread and makes none on its own.
        long deadline = System.currentTimeMillis() + 15000;
        while (image.getVisibility() == View.VISIBLE && shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < deadline) Thread.sleep(10);
        // The loop stops when work is queued on the main looper or after 15 seconds; either way
        // the banner is still visible at this point.
        assertEquals(View.VISIBLE, image.getVisibility());
        // The banner turns GONE only later, while await keeps checking.
        await(() -> image.getVisibility() == View.GONE);
    }

    @Test
    public void refusedLogInShowsTheServersMessage() throws Exception {
        // The controller is kept so the same activity can be paused, stopped and destroyed later.
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class, logInIntent(startHost())).setup();
        final AccountActivity account = controller.get();
        type(account, R.id.name, newAccount());
        type(account, R.id.password, "wrong");
        account.findViewById(R.id.sign_in).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast shows the server's text. The activity stays open and no access token is
        // stored.
        assertEquals("Wrong login or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(account.isFinishing());
        assertEquals("", stored(R.string.sp_access_token));
        // Repeats the refused attempt, this time with the activity destroyed before the reply
        // comes.
        assertShownAfterLeaving(controller, R.id.sign_in, "Wrong login or password.");
    }

    /**
     * The reply comes after the user has left the screen.
     */
    private static void assertShownAfterLeaving(ActivityController<AccountActivity> controller, int button, String message) throws Exception {
        // Clears earlier toasts so the await below only sees the one from the new click.
        ShadowToast.reset();
        controller.get().findViewById(button).performClick();
        // The activity is torn down right after the click, before the reply can arrive.
        controller.pause().stop().destroy();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        // The toast still appears even though the activity is gone.
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registrationChecksThePasswordsAndReturnsTheLogin() throws Exception {
        Intent intent = logInIntent(startHost()).putExtra(AccountActivity.REGISTER_OR_LOGIN_INTENT, AccountActivity.REGISTER);
        final AccountActivity account = account(intent);
        // A random UUID makes the login new, so registration is not refused as taken.
        String login = "user-" + UUID.randomUUID();
        type(account, R.id.name, login);
        type(account, R.id.email, login + "@example.com");
        type(account, R.id.password1, PASSWORD);
        // Mismatched passwords are caught in the form: both fields show password_error and the
        // activity stays open.
        type(account, R.id.password2, "other");
        account.findViewById(R.id.register).performClick();
        String error = context().getString(R.string.password_error);
        assertEquals(error, ((TextInputLayout) account.findViewById(R.id.password1).getParent()).getError());
        assertEquals(error, ((TextInputLayout) account.findViewById(R.id.password2).getParent()).getError());
        assertFalse(account.isFinishing());
        // loginUser returns 3, the same code a wrong password gives later, so the mismatched form
        // created no account.
        assertEquals(3, call(c -> HamburgerMenu.getRestApi(context()).loginUser(login, PASSWORD, c)).getCode());

        type(account, R.id.password2, PASSWORD);
        account.findViewById(R.id.register).performClick();
        await(account::isFinishing);
        // Registration finishes with result code 1 and returns the login and password as extras
        // keyed by string resources.
        assertEquals(1, shadowOf(account).getResultCode());
        Intent result = shadowOf(account).getResultIntent();
        assertEquals(login, result.getStringExtra(context().getString(R.string.sp_user_login)));
        assertEquals(PASSWORD, result.getStringExtra(context().getString(R.string.sp_user_password)));
        // The account now exists, and logging in with the same password returns 0.
        assertEquals(0, call(c -> HamburgerMenu.getRestApi(context()).loginUser(login, PASSWORD, c)).getCode());
    }

    @Test
    public void takenLoginShowsTheServersMessage() throws Exception {
        Intent intent = logInIntent(startHost()).putExtra(AccountActivity.REGISTER_OR_LOGIN_INTENT, AccountActivity.REGISTER);
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class, intent).setup();
        final AccountActivity account = controller.get();
        // The login from newAccount is already registered, so registering it again is refused.
        String login = newAccount();
        type(account, R.id.name, login);
        type(account, R.id.password1, PASSWORD);
        type(account, R.id.password2, PASSWORD);
        account.findViewById(R.id.register).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The login " + login + " is taken.", ShadowToast.getTextOfLatestToast());
        assertFalse(account.isFinishing());
        assertShownAfterLeaving(controller, R.id.register, "The login " + login + " is taken.");
    }

    @Test
    public void accountCallsForTheHost() throws Exception {
        startHost();
        // logIn returns the login it used, which is checked against the account data below.
        final String login = logIn(newAccount());
        final RestApi api = HamburgerMenu.getRestApi(context());

        // getAccount fills this caller-owned object rather than returning one.
        final AccountInfo info = new AccountInfo();
        assertEquals(0, call(c -> api.getAccount(c, info)).getCode());
        assertEquals(login, info.getLogin());
        assertEquals(login + "@example.com", info.getEmail());
        // The stored email is the login followed by @example.com, and a fresh account is not
        // verified.
        assertEquals(Boolean.FALSE, info.getVerified());

        // Each update passes one value and null for the other. Afterwards name is Ann and language
        // is cs, so the null in the second call left the name unchanged.
        assertEquals(0, call(c -> api.updateAccountData(info, new CallResult(), "Ann", null, c)).getCode());
        assertEquals(0, call(c -> api.updateAccountData(info, new CallResult(), null, "cs", c)).getCode());
        call(c -> api.getAccount(c, info));
        assertEquals("Ann", info.getName());
        assertEquals("cs", info.getLanguage());

        // A wrong current password gives code 5 with this message.
        CallResult refused = call(c -> api.changePassword("wrong", "new-secret", c));
        assertEquals(5, refused.getCode());
        assertEquals("Wrong password.", refused.getMessage());
        assertEquals(0, call(c -> api.changePassword(PASSWORD, "new-secret", c)).getCode());
        // After the change, the old password gets 3 and the new one 0.
        assertEquals(3, call(c -> api.loginUser(login, PASSWORD, c)).getCode());
        assertEquals(0, call(c -> api.loginUser(login, "new-secret", c)).getCode());

        List<Promotion> promotions = new ArrayList<>();
        // Called twice on the same list, getAllPromotions still leaves 2 entries.
        assertEquals(0, call(c -> api.getAllPromotions(promotions, c)).getCode());
        assertEquals(0, call(c -> api.getAllPromotions(promotions, c)).getCode());
        assertEquals(2, promotions.size());
        assertEquals("https://api.sdk-service.example/images/premium-big.png", promotions.get(1).getBigBanner().getUrl());

        // saveInAppTransaction takes no purchase argument; the test first puts the purchase JSON
        // in preferences under sp_purchase_json.
        Utilities.save(context(), context().getString(R.string.sp_purchase_json), "{\"orderId\":\"host-1\",\"productId\":\"premium_course\"}");
        assertEquals(0, call(api::saveInAppTransaction).getCode());
        // Saving the same purchase a second time returns 16 instead of 0.
        assertEquals(16, call(api::saveInAppTransaction).getCode());
        // resetPassword is only run to completion; its code is not checked.
        call(c -> api.resetPassword(login, c));
    }

    @Test
    public void logOutClearsTheTokensAndFetchesThePromotions() throws Exception {
        final ExampleHostActivity host = startHost();
        // isLogged is false before logIn and true after it.
        assertFalse(host.menu.isLogged());
        logIn(newAccount());
        assertTrue(host.menu.isLogged());

        await(() -> host.menu.promotion != null);
        final Promotion before = host.menu.promotion;
        // logOut empties the stored token type and, as the await shows, a new promotion is
        // fetched.
        host.menu.logOut();
        assertFalse(host.menu.isLogged());
        assertEquals("", stored(R.string.sp_token_type));
        await(() -> host.menu.promotion != before);

        CallResult refused = call(c -> HamburgerMenu.getRestApi(context()).getAccount(c, new AccountInfo()));
        // Without a token, getAccount fails with code 4 and the message "Not logged in."
        assertEquals(4, refused.getCode());
        assertEquals("Not logged in.", refused.getMessage());
    }
}
