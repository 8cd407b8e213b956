package cz.talsator.massdkandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.talsator.massdkandroid.example.ExampleHostActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Test
    public void showsMenu() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        ExampleHostActivity host = Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
        LinearLayout apps = (LinearLayout) host.findViewById(R.id.hamburger_menu_other_apps);
        long end = System.currentTimeMillis() + 10000;
        while (apps.getChildCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        for (int i = 0; i < apps.getChildCount(); i++) System.out.println(((TextView) apps.getChildAt(i).findViewById(R.id.other_item_text) == null ? "title" : "app"));
        assertEquals(7, apps.getChildCount());
    }
}
