/*
 * Lists the app families an about screen can belong to and maps MASTER to its logo drawable; every
 * other value, NO_FAMILY included, gives null.
 */
package cz.talsator.massdkandroid;

import android.content.Context;
import android.graphics.drawable.Drawable;

public enum Family {
    MASTER,
    ANNIE,
    WOMBAY,
    C4D,
    NO_FAMILY;

    public static Drawable getFamilyLogo(Family family, Context context) {
        Drawable logo = null;
        switch (family) {
            case MASTER:
                logo = context.getResources().getDrawable(R.drawable.master_touch_logo);
                break;
            case ANNIE:
                break;
            case WOMBAY:
                break;
        }
        return logo;
    }
}
