/*
 * Base activity that shows a big promotional banner once, 5 seconds after the screen appears, and
 * records in a saved flag that it was shown. setupPromotions must run from onCreate, before the
 * first onResume, because onResume and onPause use the handler and runnable it creates.
 */
package cz.talsator.massdkandroid;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public abstract class PromotionActivity extends AppCompatActivity {
    Handler handler;
    Runnable runnable;
    Context context = this;

    public void setupPromotions(final HamburgerMenu hamburgerMenu) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // show the big banner only once
                if (!isFinishing()) {
                    if (Utilities.loadBoolean(context, getString(R.string.sp_popup)) == false) {
                        hamburgerMenu.displayBigBanner();
                        Utilities.save(context, getString(R.string.sp_popup), true);
                    }
                }
            }
        };
        handler = new Handler();
        handler.postDelayed(runnable, 5000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing before posting keeps a single pending run and restarts the delay: if the screen
        // is paused at 3 s and then resumed, the banner shows 5 s after resuming.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 5000);

    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
    }
}
