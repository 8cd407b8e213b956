/*
 * Robolectric tests that start the example host activity and check the menu view it builds: the
 * fixed items, the other-apps list filled first from the cache and then from the server, the small
 * banner, the intents the items fire, inserted items and colours. Each test takes its host from
 * HostSupport.startHost and reads views back by resource id. Families and the promotion arrive on
 * other threads, so await pumps the main looper until the expected views exist. Several checks go
 * through Utilities and shared preferences, the same store the menu reads when it is built.
 */
package cz.talsator.massdkandroid;

import static cz.talsator.massdkandroid.HostSupport.await;
import static cz.talsator.massdkandroid.HostSupport.context;
import static cz.talsator.massdkandroid.HostSupport.startHost;
import static cz.talsator.massdkandroid.HostSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cz.talsator.massdkandroid.example.ExampleHostActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * Set-up, the menu, its built-in items, other apps and customising.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Family titles expected once the server answers, in this order; each family name is shown
     * with a "Features by" prefix, so a cached family "CACHED" shows as "Features by CACHED".
     */
    private static final List<String> SERVER_TITLES = Arrays.asList("Features by MASTER", "Features by ANNIE", "Features by WOMBAY");

    /**
     * Holds the menu item rows; the fixed items come last, so positions in the tests below count
     * from the top of this layout.
     */
    private static LinearLayout items(ExampleHostActivity host) {
        return (LinearLayout) host.findViewById(R.id.hamburger_menu_linearLayout);
    }

    /**
     * Family title rows and app rows share this one layout, so child 0 is the first title and
     * child 1 the first app under it.
     */
    private static LinearLayout apps(ExampleHostActivity host) {
        return (LinearLayout) host.findViewById(R.id.hamburger_menu_other_apps);
    }

    /**
     * Exact match on the row text; failing with the missing text names the item in the test
     * report, and each child is assumed to have a menu_item_text view.
     */
    private static View item(ExampleHostActivity host, String text) {
        LinearLayout items = items(host);
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            if (((TextView) item.findViewById(R.id.menu_item_text)).getText().toString().equals(text)) return item;
        }
        throw new AssertionError("no item " + text);
    }

    @Test
    public void setUpReArmsTheBigBanner() {
        // The flag is set to true before start so the assertion below shows that starting the host
        // clears it.
        Utilities.save(context(), context().getString(R.string.sp_popup), true);
        startHost();
        assertFalse(Utilities.loadBoolean(context(), context().getString(R.string.sp_popup)));
        assertNotNull(HamburgerMenu.getRestApi(context()));
    }

    @Test
    public void showsItemsFamiliesAndBanner() throws Exception {
        final ExampleHostActivity host = startHost();
        // Fixed items before any server data arrives, top to bottom.
        assertEquals(Arrays.asList("Log in", "About", "Share", "Rate"), texts(items(host), R.id.menu_item_text));

        // Families come back on another thread, so the looper is pumped until all three titles
        // have been added.
        await(() -> texts(apps(host), R.id.familyTitle).size() == 3);
        assertEquals(SERVER_TITLES, texts(apps(host), R.id.familyTitle));
        assertEquals(Arrays.asList("Star Notes", "Sky Map", "Annie Cooks", "App name"), texts(apps(host), R.id.other_item_text));
        // The server's answer is written to the cache key that a later menu reads on construction.
        assertTrue(Utilities.load(context(), "APP_FAMILIES_SHARED_PREFERENCES").contains("Annie Cooks"));

        // The promotion arrives separately from the families and may come later.
        await(() -> host.menu.promotion != null);
        // The small banner is downloaded into the files directory under a name derived from its
        // URL; the test waits for a non-empty file and a drawable in the view.
        final File banner = new File(context().getFilesDir(), Utilities.urlToFilename(host.menu.promotion.getSmallBanner().getUrl()));
        final ImageView image = (ImageView) host.findViewById(R.id.hamburger_menu_advertisement_image);
        await(() -> banner.length() > 0 && image.getDrawable() != null);

        // Tapping the small banner opens a dialog.
        image.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void showsCachedFamiliesUntilTheServerAnswers() throws Exception {
        ExampleHostActivity host = startHost();
        // Written after the host started, so only the menu built on the next line reads this
        // cache.
        Utilities.save(context(), "APP_FAMILIES_SHARED_PREFERENCES",
                "[{\"name\":\"CACHED\",\"apps\":[{\"name\":\"Old App\"}]},{\"name\":\"EMPTY\",\"apps\":[]}]");

        final HamburgerMenu menu = new HamburgerMenu(host);
        final LinearLayout apps = (LinearLayout) menu.findViewById(R.id.hamburger_menu_other_apps);
        // The "EMPTY" family has no apps, and the assertion expects no title row for it.
        assertEquals(Arrays.asList("Features by CACHED"), texts(apps, R.id.familyTitle));
        assertEquals(Arrays.asList("Old App"), texts(apps, R.id.other_item_text));

        // The server answer then replaces the cached rows in place.
        await(() -> texts(apps, R.id.familyTitle).equals(SERVER_TITLES));
        // The cache key is overwritten, so the cached app no longer appears there.
        assertFalse(Utilities.load(context(), "APP_FAMILIES_SHARED_PREFERENCES").contains("Old App"));
    }

    @Test
    public void builtInItemsOpenStoreShareAndAbout() throws Exception {
        ExampleHostActivity host = startHost();
        // Rate and Share both use this store page, built from the host's package name.
        String store = "https://play.google.com/store/apps/details?id=" + host.getPackageName();

        item(host, "Rate").performClick();
        // getNextStartedActivity pops started intents in order, so each check reads only the
        // intent of the click just before it.
        Intent rate = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store, rate.getDataString());

        item(host, "Share").performClick();
        Intent share = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));

        item(host, "About").performClick();
        Intent about = shadowOf(host).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        assertEquals(host.getPackageName(), about.getStringExtra("ABOUT_APP_PACKAGE_NAME"));
        // Hash and family are those the host passed to HamburgerMenu.initialize.
        assertEquals("example-host", about.getStringExtra("ABOUT_APP_HASH"));
        assertEquals(Family.MASTER, about.getSerializableExtra("ABOUT_INTENT_FAMILY"));

        // A host that gives no tracker id: a process where none was ever made.
        Field tracker = HamburgerMenu.class.getDeclaredField("analyticsTracker");
        // The field is static, so set is called with a null target to clear it for the whole
        // process.
        tracker.setAccessible(true);
        tracker.set(null, null);
        item(host, "Rate").performClick();
        // Rate still opens the store page when no tracker exists.
        assertEquals(store, shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void tappedAppStartsWhenInstalledElseOpensItsStorePage() throws Exception {
        final ExampleHostActivity host = startHost();
        // Three families hold four apps; waiting for all four means child 1 is in place.
        await(() -> texts(apps(host), R.id.other_item_text).size() == 4);

        // No launcher activity is known for the package yet, so the tap opens its store page.
        apps(host).getChildAt(1).performClick();
        Intent store = shadowOf(host).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.starnotes", store.getDataString());

        // Registering a launcher activity for the package lets the launch intent resolve, so the
        // same tap now starts the app instead.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.starnotes";
        launcher.activityInfo.name = "com.example.starnotes.Main";
        shadowOf(host.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.starnotes"), launcher);
        apps(host).getChildAt(1).performClick();
        assertEquals(new ComponentName("com.example.starnotes", "com.example.starnotes.Main"),
                shadowOf(host).getNextStartedActivity().getComponent());
    }

    @Test
    public void addedItemsKeepTheLastThreeAtTheEnd() {
        ExampleHostActivity host = startHost();
        HamburgerMenu menu = host.menu;
        // Kept lands at position 1 among the four fixed items, just after Log in.
        menu.addMenuItem(new HamburgerMenuItem("Kept", null), null, 1);
        // Position 3 would fall among the last three items (About, Share, Rate), and the expected
        // list shows the item placed at the top instead.
        menu.addMenuItem(new HamburgerMenuItem("Too far", null), null, 3);
        // A negative position also puts the item at the top, above the one added just before.
        menu.addMenuItem(new HamburgerMenuItem("Negative", null), null, -1);
        assertEquals(Arrays.asList("Negative", "Too far", "Log in", "Kept", "About", "Share", "Rate"),
                texts(items(host), R.id.menu_item_text));

        // Index 3 is Kept in the seven-row list, which becomes Renamed.
        menu.changeMenuItemText("Renamed", 3);
        // Index 4 is About, one of the last three, and its text stays unchanged.
        menu.changeMenuItemText("Ignored", 4);
        assertEquals(Arrays.asList("Negative", "Too far", "Log in", "Renamed", "About", "Share", "Rate"),
                texts(items(host), R.id.menu_item_text));

        Drawable icon = new ColorDrawable(Color.RED);
        // Index 6 is Rate: icon changes reach the last three, unlike text changes.
        menu.changeMenuItemIcon(icon, 6);
        assertEquals(icon, ((ImageView) item(host, "Rate").findViewById(R.id.menu_item_icon)).getDrawable());
    }

    @Test
    public void hamburgerImageColoursAndTheme() throws Exception {
        final ExampleHostActivity host = startHost();
        HamburgerMenu menu = host.menu;
        final ImageView banner = (ImageView) host.findViewById(R.id.hamburger_menu_advertisement_image);
        // The banner has a click listener once the promotion is loaded; waiting for it and for the
        // families keeps later updates from overwriting the test's settings.
        await(() -> texts(apps(host), R.id.familyTitle).size() == 3 && banner.hasOnClickListeners());

        Drawable fallback = new ColorDrawable(Color.BLUE);
        // With no listener given, the image is set and the click listener removed.
        menu.setHamburgerImage(fallback);
        assertEquals(fallback, banner.getDrawable());
        assertFalse(banner.hasOnClickListeners());
        Drawable promoted = new ColorDrawable(Color.GREEN);
        menu.setHamburgerImage(promoted, v -> { });
        assertEquals(promoted, banner.getDrawable());
        assertTrue(banner.hasOnClickListeners());

        menu.setTextColor(Color.RED);
        menu.setDividerColor(Color.GREEN);
        // The alpha byte 0x80 is 128, so the icon view's alpha is expected to be 128/255, about
        // 0.502.
        menu.setIconColor(0x80FF0000);
        // Added after the colours were set, so the loop below checks that new items get them too.
        menu.addMenuItem(new HamburgerMenuItem("Later", null), null, 0);
        View title = apps(host).getChildAt(0);
        assertEquals(Color.RED, ((TextView) title.findViewById(R.id.familyTitle)).getCurrentTextColor());
        assertEquals(Color.GREEN, ((ColorDrawable) title.findViewById(R.id.divider).getBackground()).getColor());
        // An app row is itself the TextView, with no inner text view.
        assertEquals(Color.RED, ((TextView) apps(host).getChildAt(1)).getCurrentTextColor());
        for (String name : Arrays.asList("Later", "Rate")) {
            View item = item(host, name);
            assertEquals(Color.RED, ((TextView) item.findViewById(R.id.menu_item_text)).getCurrentTextColor());
            assertEquals(128 / 255f, item.findViewById(R.id.menu_item_icon).getAlpha(), 0.001);
        }

        // The menu background takes the host theme's colorPrimary.
        menu.useAppTheme();
        android.util.TypedValue primary = new android.util.TypedValue();
        host.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(primary.data, ((ColorDrawable) menu.getBackground()).getColor());
    }
}
