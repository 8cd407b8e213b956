/*
 * Host activity used by the tests: it sets up the library, shows the menu as its whole content and
 * hands activity results to the menu. HamburgerMenu.initialize runs before callOnCreate and before
 * the menu is built. onActivityResult routes login, registration and purchase results by request
 * code.
 */
package cz.talsator.massdkandroid.example;

import android.content.Intent;
import android.os.Bundle;

import cz.talsator.massdkandroid.Family;
import cz.talsator.massdkandroid.HamburgerMenu;
import cz.talsator.massdkandroid.PromotionActivity;

/**
 * A host app's part: the one activity of an app that embeds the library.
 */
public class ExampleHostActivity extends PromotionActivity {
    /**
     * Public so tests can reach the menu of a started host.
     */
    public HamburgerMenu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the AppCompat theme applies to every view made afterwards.
        setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        super.onCreate(savedInstanceState);
        HamburgerMenu.initialize("example-host", Family.MASTER, "UA-00000000-1", "PLAY-PUBLIC-KEY",
                "premium_course", true, getApplicationContext());
        HamburgerMenu.callOnCreate(this);

        menu = new HamburgerMenu(this);
        setContentView(menu);
        setupPromotions(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PromotionActivity sees every result before the routing below, and results with other
        // request codes stop there.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == HamburgerMenu.LOGIN_REQUEST) {
            menu.loginFinished(resultCode);
        } else if (requestCode == HamburgerMenu.REGISTER_LOGIN_REQUEST) {
            menu.loginRegistrationFinished(requestCode, resultCode, data);
        } else if (requestCode == HamburgerMenu.BUY_REQUEST) {
            menu.finishBuy(requestCode, resultCode, data);
        }
    }
}
