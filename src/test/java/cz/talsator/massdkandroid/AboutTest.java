/*
 * Robolectric tests that open About with the intent fired by the host's second menu item. They
 * check the screen's header, the families fetched from the service, the icon download and its
 * file, the store link and Up navigation. HostSupport starts the example host, gives the context
 * and polls conditions through await. One test opens About a second time after a first load and
 * expects families and icons right after create, without waiting. Another passes the ANNIE family
 * and checks that the logo section is hidden.
 */
package cz.talsator.massdkandroid;

import static cz.talsator.massdkandroid.HostSupport.await;
import static cz.talsator.massdkandroid.HostSupport.context;
import static cz.talsator.massdkandroid.HostSupport.startHost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.talsator.massdkandroid.example.ExampleHostActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The About screen, opened from the host's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    /**
     * Index 1 is the About entry of the logged-out menu. getNextStartedActivity returns the intent
     * that click fired.
     */
    private static Intent aboutIntent(ExampleHostActivity host) {
        LinearLayout items = (LinearLayout) host.findViewById(R.id.hamburger_menu_linearLayout);
        items.getChildAt(1).performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    /**
     * Reads each child's about_app_family_title in view order; a size of 3 tells the tests the
     * families have arrived.
     */
    private static List<String> familyTitles(About about) {
        List<String> titles = new ArrayList<>();
        ViewGroup families = (ViewGroup) about.findViewById(R.id.about_app_families);
        for (int i = 0; i < families.getChildCount(); i++) {
            titles.add(((TextView) families.getChildAt(i).findViewById(R.id.about_app_family_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Finds the first about_app_logo inside the family scroll area, the Star Notes icon in these
     * tests.
     */
    private static ImageView firstIcon(About about) {
        return (ImageView) about.findViewById(R.id.about_app_family_scroll).findViewById(R.id.about_app_logo);
    }

    @Test
    public void showsHostAppFamiliesAndOpensApps() throws Exception {
        Intent intent = aboutIntent(startHost());
        // setup runs create, start and resume, so the screen is fully built before the checks.
        final About about = Robolectric.buildActivity(About.class, intent).setup().get();

        // The header shows the label of the running application.
        CharSequence label = about.getPackageManager().getApplicationLabel(about.getApplicationInfo());
        assertEquals(label, ((TextView) about.findViewById(R.id.about_calling_app_text)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_master_touch).getVisibility());
        assertNotNull(((ImageView) about.findViewById(R.id.family_logo)).getDrawable());

        // Families load asynchronously, so the test polls for three titles before comparing their
        // order.
        await(() -> familyTitles(about).size() == 3);
        assertEquals(Arrays.asList("App family by MASTER", "App family by ANNIE", "App family by WOMBAY"), familyTitles(about));
        // urlToFilename turns every character other than letters, digits, dots and dashes into an
        // underscore, so this URL maps to https___api.sdk.example_8443_images_star-notes.png.
        final File icon = new File(context().getFilesDir(), Utilities.urlToFilename("https://api.sdk.example:8443/images/star-notes.png"));
        // Waits for both the file and the drawable: DownloadImageTask writes the bytes in the
        // background and sets the bitmap only afterwards, in onPostExecute.
        await(() -> icon.length() > 0 && firstIcon(about).getDrawable() != null);
        // The fetched catalogue is also stored as text in preferences under this key.
        assertTrue(Utilities.load(context(), "ABOUT_APP_FAMILIES_SHARED_PREFERENCES").contains("Star Notes"));

        ((View) firstIcon(about).getParent()).performClick();
        // Clicking the icon's parent starts a view intent for the Play URL with the package id
        // appended.
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.starnotes", store.getDataString());

        // Up navigation returns true and finishes the activity.
        assertTrue(about.onSupportNavigateUp());
        assertTrue(about.isFinishing());
    }

    @Test
    public void showsCachedFamiliesWithIconsFromFiles() throws Exception {
        Intent intent = aboutIntent(startHost());
        final About first = Robolectric.buildActivity(About.class, intent).setup().get();
        // The first instance fetches the families and writes the icon file before the second
        // instance is built.
        await(() -> familyTitles(first).size() == 3 && firstIcon(first).getDrawable() != null);

        // Only create runs and nothing is awaited, so these titles have to be shown straight from
        // the stored data.
        About cached = Robolectric.buildActivity(About.class, intent).create().get();
        assertEquals(Arrays.asList("App family by MASTER", "App family by ANNIE", "App family by WOMBAY"), familyTitles(cached));
        // The icon is a BitmapDrawable holding a bitmap decoded from the file saved during the
        // first run.
        assertNotNull(((BitmapDrawable) firstIcon(cached).getDrawable()).getBitmap());
    }

    @Test
    public void otherFamiliesHideTheLogoSection() {
        // The ABOUT_INTENT_FAMILY extra switches the screen to the ANNIE family.
        Intent intent = aboutIntent(startHost()).putExtra("ABOUT_INTENT_FAMILY", Family.ANNIE);
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.about_master_touch).getVisibility());
        // getFamilyLogo gives null for WOMBAY.
        assertNull(Family.getFamilyLogo(Family.WOMBAY, about));
    }
}
