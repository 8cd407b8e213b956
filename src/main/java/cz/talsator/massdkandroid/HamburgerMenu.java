/*
 * A hamburger side menu for Android apps. Static setup from initialize() supplies the app hash,
 * language, REST client, payment manager and tracker, and every menu instance reads them while
 * building itself. On construction it inflates its layout, adds the fixed Rate/Share/About items,
 * shows cached and then downloaded app families, and fetches promotions for a small banner.
 * Tapping the banner opens a big-banner dialog whose button leads to in-app purchase, login or
 * enrollment. Those flows chain through the host activity's results, RestApi callbacks and a
 * shared progress dialog, and end by opening a registration URL.
 */
package cz.talsator.massdkandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.talsator.massdkandroid.Rest.App;
import cz.talsator.massdkandroid.Rest.AppFamily;
import cz.talsator.massdkandroid.Rest.BigBanner;
import cz.talsator.massdkandroid.Rest.CallResult;
import cz.talsator.massdkandroid.Rest.EndpointInterface;
import cz.talsator.massdkandroid.Rest.Promotion;
import cz.talsator.massdkandroid.billing.IabHelper;
import cz.talsator.massdkandroid.billing.IabResult;
import cz.talsator.massdkandroid.billing.Purchase;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * A FrameLayout that owns every view of the menu. The hosting activity must forward its activity
 * results to loginFinished, loginRegistrationFinished and finishBuy so that the chained login and
 * purchase flows can continue.
 */
public class HamburgerMenu extends FrameLayout {
    private static final String TAG = HamburgerMenu.class.getSimpleName();
    private static final String BASE_URL = "https://api.masterappsolutions.com/";
    /**
     * Extra keys used to pass the package name, app hash and family to the About activity.
     */
    private static String ABOUT_INTENT_MSG = "ABOUT_APP_PACKAGE_NAME";
    private static String ABOUT_INTENT_HASH = "ABOUT_APP_HASH";
    private static String ABOUT_INTENT_FAMILY = "ABOUT_INTENT_FAMILY";
    /**
     * Shared-preferences key under which the last downloaded app family list is cached as Gson
     * JSON.
     */
    private static String APP_FAMILIES = "APP_FAMILIES_SHARED_PREFERENCES";

    /**
     * Request codes passed to startActivityForResult. REGISTER_LOGIN_REQUEST comes from
     * loginCheck, LOGIN_REQUEST from the "Log in" item, BROWSER_REQUEST from the registration URL,
     * and BUY_REQUEST is exposed for the host to match purchase results.
     */
    public static final int REGISTER_LOGIN_REQUEST  = 10001;
    public static final int LOGIN_REQUEST           = 10002;
    public static final int BROWSER_REQUEST         = 10003;
    public static final int BUY_REQUEST             = 9767;

    /**
     * Static state filled by initialize() and shared by every HamburgerMenu instance. Constructing
     * a menu before initialize() leaves restApi null, and setupPromotions in the constructor then
     * dereferences it.
     */
    private static String appHash = null;
    private static String packageName = null;
    private static Family family = null;
    private static String language = null;
    private static Tracker analyticsTracker;
    private static RestApi restApi = null;
    private static PaymentManager payment = null;
    private static boolean consumable = false;

    private ImageView       ivAdvertisement;

    private LinearLayout    llMenu;
    private LinearLayout    llApps;

    private View            loginMenuItem = null;

    private Drawable        hamburgerImage = null;

    /**
     * Inflated views kept so the colour setters can restyle rows that already exist. menuItems
     * mirrors the insertion order of addMenuItem.
     */
    private List<View>      menuItems = new ArrayList<>();
    private List<View>      otherItems = new ArrayList<>();
    private List<View>      familyTitles = new ArrayList<>();

    private EndpointInterface apiService;
    private Gson        gson = new Gson();
    /**
     * The first promotion from the most recent successful fetch. The small banner, the big banner
     * and displayRegistrationUrl all read it.
     */
    Promotion           promotion;
    /**
     * Shown at the start of a registration chain, by promotionRegistration or by the resultCode 1
     * branch of loginRegistrationFinished. Each failing or finishing step of login,
     * saveTransaction, refreshPromotions and displayRegistrationUrl dismisses it.
     */
    ProgressDialog      registrationProgress;

    /**
     * Optional colour overrides; null leaves the layout's own colours. New rows read them when
     * inflated, and the setters also apply them to rows already in the lists.
     */
    @ColorInt
    @Nullable
    private Integer         iconColor = null;
    @ColorInt
    @Nullable
    private Integer         textColor = null;
    @ColorInt
    @Nullable
    private Integer         familyTextColor = null;
    @ColorInt
    @Nullable
    private Integer         dividerColor = null;


    /**
     * Both constructors run the same setup, so the view works from code and from XML inflation.
     */
    public HamburgerMenu(Context context) {
        super(context);
        constructorInit();
    }

    public HamburgerMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructorInit();
    }

    /**
     * Initialize hamburger menu.
     *
     * @param appHashP      Apps hash.
     * @param familyP       Family of apps.
     * @param trackerId     Google Analytics tracker id.
     * @param playKey       Google Play key for in app billing.
     * @param sku           Product sku.
     * @param consumableP   True if product is consumable.
     * @param appContext    Applications context.
     */
    public static void initialize(@NonNull String appHashP,
                                  @NonNull Family familyP,
                                  @Nullable String trackerId,
                                  @Nullable String playKey,
                                  @Nullable String sku,
                                  @NonNull boolean consumableP,
                                  @NonNull Context appContext) {
        Log.d(TAG, "Initialize hamburger menu:");
        Log.d(TAG, "App hash: " + appHashP);
        Log.d(TAG, "App family: " + familyP);
        Log.d(TAG, "Tracker id: " + trackerId);
        Log.d(TAG, "Play key: " + playKey);
        Log.d(TAG, "Sku: " + sku);

        // language is assigned before getRestApi is called because getRestApi reads the static
        // appHash and language fields to build the client.
        appHash = appHashP;
        family = familyP;
        packageName = appContext.getPackageName();
        payment = new PaymentManager(appContext, playKey, sku);
        language = Utilities.getLanguage();
        restApi = getRestApi(appContext);
        consumable = consumableP;

        // Analytics is optional. Every click handler checks analyticsTracker for null, so a null
        // trackerId just disables event sending.
        if(trackerId != null) analyticsTracker = GoogleAnalytics.getInstance(appContext).newTracker(trackerId);
    }

    /**
     * Call this function in your mainActivity in the onCreate method.
     * Toggle to switch popup on again.
     *
     * @param context   Apps context.
     */
    public static void callOnCreate(Context context) {
        // Stores false under the sp_popup preference key each time it is called, which is why it
        // belongs in onCreate.
        Utilities.save(context, context.getString(R.string.sp_popup), false);
    }

    private void constructorInit() {
        // The order matters. Views must be looked up before items are added to llMenu and llApps,
        // and apiService must exist before getAppFamilies enqueues its call.
        inflate(getContext(), R.layout.hamburger_layout, this);
        setBackgroundColor(getResources().getColor(android.R.color.background_light));

        connectToGUI();
        connectToApi();

        applicationMenu();
        getAppFamilies();
        setupPromotions();

        // Only a user with no stored access token gets the "Log in" item. It is inserted at
        // position 0, so it ends up first.
        if(!isLogged()) displayLoginInHamburger();
    }

    private void connectToApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // apiService is used only for the app family list. Promotions, login and transactions go
        // through the static RestApi instead.
        apiService = retrofit.create(EndpointInterface.class);
    }

    /**
     * Create application menu in hamburger menu.
     */
    private void applicationMenu() {
        // Each of the three fixed items is inserted at position 0, so menuItems ends up ordered
        // About, Share, Rate. With exactly three items, addMenuItem still forces later insertions
        // to 0.
        addMenuItem(new HamburgerMenuItem("Rate", ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_menu_rateus, null)), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(analyticsTracker != null) analyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Hamburger menu")
                        .setAction("Android Rate Us Tapped")
                        .setLabel("Android Rate Us Tapped")
                        .build());

                Utilities.market(HamburgerMenu.this.getContext(), packageName);
            }
        }, 0);

        addMenuItem(new HamburgerMenuItem("Share", ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_menu_sharethisapp, null)), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(analyticsTracker != null) analyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Hamburger menu")
                        .setAction("Android Share Tapped")
                        .setLabel("Android Share Tapped")
                        .build());

                share();
            }
        }, 0);

        addMenuItem(new HamburgerMenuItem("About", ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_menu_about, null)), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(analyticsTracker != null) analyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Hamburger menu")
                        .setAction("Android About Tapped")
                        .setLabel("Android About Tapped")
                        .build());

                about();
            }
        }, 0);
    }

    /**
     * Show login item in application menu.
     */
    private void displayLoginInHamburger() {
        // The returned view is kept so removeLogin can take this exact row out of both llMenu and
        // menuItems after a successful login.
        loginMenuItem = addMenuItem(new HamburgerMenuItem("Log in", ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_menu_login, null)), new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Starting login Activity.");
                Intent intent = new Intent(getContext(), AccountActivity.class);
                intent.putExtra(getContext().getString(R.string.key_apphash), appHash);
                intent.putExtra(getContext().getString(R.string.key_language), language);
                intent.putExtra(AccountActivity.REGISTER_OR_LOGIN_INTENT, AccountActivity.LOGIN);

                ((Activity)getContext()).startActivityForResult(intent, LOGIN_REQUEST);
            }
        }, 0);
    }

    /**
     * Callback methos for login GUI to notify that user has been logged in.
     *
     * @param resultCode    Registration activity result code.
     */
    public void loginFinished(int resultCode) {
        // 2: user logged in
        if(resultCode == 2) {
            // Result code 2 means logged in. The banner is refetched so promotions can reflect the
            // logged-in state.
            Log.d(TAG, "User logged in.");
            removeLogin();
            refreshSmallBanner();
        }
    }

    /**
     * Remove login menu item.
     */
    private void removeLogin() {
        Log.d(TAG, "Remove login item from menu.");
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(loginMenuItem != null) {
                    menuItems.remove(loginMenuItem);
                    llMenu.removeView(loginMenuItem);
                    loginMenuItem = null;
                }
            }
        });
    }

    /**
     * Refresh small banner after user has been logged in.
     */
    public void refreshSmallBanner() {
        final List<Promotion> promotions = new ArrayList<>();

        Log.d(TAG, "Refresh small banner: ");

        Log.d(TAG, "Get all promotions: " + language);
        restApi.getAllPromotions(promotions, new RestApi.Connection() {
            @Override
            public void onConnected(CallResult callResult) {
                Log.d(TAG, "Call result: " + callResult.getCode());
                Log.d(TAG, promotions.size() + " promotion(s)");

                // The promotion field is updated whenever any promotion arrives, even when the
                // call code is not 0. The banner itself is shown only when the code is 0 and the
                // list is non-empty.
                if(promotions.size() > 0) promotion = promotions.get(0);

                if(callResult.getCode() == 0 && !promotions.isEmpty()) displaySmallBanner();
                else {
                    // With no promotion to show, the banner falls back to the image from
                    // setHamburgerImage(Drawable), or is hidden on the UI thread if none was set.
                    if(hamburgerImage == null) ((Activity)getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivAdvertisement.setVisibility(GONE);
                        }
                    });
                    else setHamburgerImage(hamburgerImage);
                }
            }
        });
    }

    /**
     * Add new menu item to linear layout.
     *
     * @param menuItem          HamburgerMenuItem object.
     * @param onClickListener   Listener for onClick event.
     * @param position          Position in menu (index used also for view array).
     * @return                  Inflated view.
     */
    public View addMenuItem(HamburgerMenuItem menuItem, OnClickListener onClickListener, int position) {
        // Positions are clamped. While there are three items or fewer every insert goes to 0.
        // Otherwise only 0 to size-3 is allowed, so the last three rows stay at the bottom.
        // Example: with four items, position 1 is kept (1 <= 4-3) and position 2 becomes 0.
        if(menuItems.size() <= 3 || position < 0 || position > menuItems.size() - 3) position = 0;

        Log.v(TAG, "Adding menu item " + menuItem.getName() + " to position " + position);
        View itemView = Utilities.inflateLayout(getContext(), llMenu, R.layout.menu_item_layout, position);

        setMenuItemValues(itemView, menuItem, onClickListener);

        // The list index matches the clamped position, so menuItems stays in step with the order
        // requested from Utilities.inflateLayout.
        menuItems.add(position, itemView);
        return itemView;
    }

    private void setMenuItemValues(View itemView, HamburgerMenuItem menuItem, OnClickListener onClickListener) {
        TextView tvName = (TextView)itemView.findViewById(R.id.menu_item_text);
        tvName.setText(menuItem.getName());
        if(textColor != null) tvName.setTextColor(textColor);

        ImageView ivIcon = (ImageView)itemView.findViewById(R.id.menu_item_icon);
        ivIcon.setImageDrawable(menuItem.getIcon());

        if(iconColor != null) {
            // The colour's alpha channel becomes the view's opacity. For example, alpha 128 gives
            // 128/255, about 0.5. The filter colour itself goes through Utilities.adjustAlpha with
            // factor 1f.
            ivIcon.setAlpha(android.graphics.Color.alpha(iconColor) / 255f);
            ivIcon.setColorFilter(Utilities.adjustAlpha(iconColor, 1f));
        }

        itemView.setOnClickListener(onClickListener);
    }

    /**
     * Open about activity.
     */
    private void about() {
        Intent aboutIntent = new Intent(getContext(), About.class);
        aboutIntent.putExtra(ABOUT_INTENT_MSG, packageName);
        aboutIntent.putExtra(ABOUT_INTENT_HASH, appHash);
        aboutIntent.putExtra(ABOUT_INTENT_FAMILY, family);

        getContext().startActivity(aboutIntent);
    }

    /**
     * Open sharing intent.
     */
    private void share() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName);
        sendIntent.setType("text/plain");

        getContext().startActivity(sendIntent);
    }

    /**
     * Change menu item text.
     *
     * @param text          New text.
     * @param position      Index of item to change.
     */
    public void changeMenuItemText(String text, int position) {
        // Text changes are accepted only for indices below size-3, so the last three rows cannot
        // be renamed here. changeMenuItemIcon below accepts any valid index.
        if(position >= 0 && position < menuItems.size() - 3) {
            TextView textView = (TextView)menuItems.get(position).findViewById(R.id.menu_item_text);
            textView.setText(text);
        }
    }

    /**
     * Change menu item icon.
     *
     * @param icon          Drawable object.
     * @param position      Index of item to change.
     */
    public void changeMenuItemIcon(Drawable icon, int position) {
        if(position >= 0 && position < menuItems.size()) {
            ImageView imageView = (ImageView)menuItems.get(position).findViewById(R.id.menu_item_icon);
            imageView.setImageDrawable(icon);
        }
    }

    /**
     * Display last stored app list, then get app list from REST api.
     */
    private void getAppFamilies() {
        // Cached families are shown right away so the list is not empty while the request runs.
        // loadAppFamilies can return null when nothing has been stored yet, hence the check.
        List<AppFamily> appFamilies = loadAppFamilies();
        if(appFamilies != null) displayAppFamilies(appFamilies);

        Call<List<AppFamily>> call = apiService.getAppsForMenu(language, appHash);
        call.enqueue(new Callback<List<AppFamily>>() {
            @Override
            public void onResponse(Call<List<AppFamily>> call, Response<List<AppFamily>> response) {
                // Only a 200 response replaces the list and the cache. Any other status, or a
                // failure in onFailure, leaves the cached families on screen.
                if(response.code() == 200) {
                    displayAppFamilies(response.body());
                    storeAppFamilies(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<AppFamily>> call, Throwable t) {

            }
        });
    }

    /**
     * Display families and apps in linear layout.
     *
     * @param appFamilies   List of families.
     */
    private void displayAppFamilies(List<AppFamily> appFamilies) {
        // The app container is cleared first so a network refresh replaces the cached rows instead
        // of adding to them.
        llApps.removeAllViews();

        for (final AppFamily family : appFamilies) {
            // Families with no apps are skipped entirely, so no title row is shown for them.
            if(family.getApps().size() == 0) continue;

            addAppFamilyTitle(family);

            // The index restarts at 0 for each family. It is the in-family position sent as the
            // analytics event value when an app row is tapped.
            int index = 0;
            for (final App app : family.getApps()) {
                addAppItem(app, index++);
            }
        }
    }

    /**
     * Add family title.
     *
     * @param appFamily     Family object.
     */
    private void addAppFamilyTitle(AppFamily appFamily)  {
        Log.d(TAG, "Adding app family " + appFamily.getName());
        View view = Utilities.inflateLayout(getContext(), llApps, R.layout.other_apps_app_family_title_layout);

        familyTitles.add(view);

        TextView tvName = (TextView)view.findViewById(R.id.familyTitle);
        tvName.setText(getContext().getString(R.string.features_by) + appFamily.getName());
        if(familyTextColor != null) tvName.setTextColor(familyTextColor);

        if(dividerColor != null) view.findViewById(R.id.divider).setBackgroundColor(dividerColor);
    }

    /**
     * Add app item.
     *
     * @param app       App object.
     * @param index     Place in app list.
     */
    private void addAppItem(final App app, final int index) {
        Log.v(TAG, "Adding app " + app.getName() + " [" + app.getStoreUrl() + "]");
        View view = Utilities.inflateLayout(getContext(), llApps, R.layout.other_apps_app_layout);

        otherItems.add(view);

        TextView tvName = (TextView)view.findViewById(R.id.other_item_text);
        // An app with an empty name is shown with the placeholder "App name".
        tvName.setText(app.getName().isEmpty() ? "App name" : app.getName());
        if(textColor != null) tvName.setTextColor(textColor);

        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(analyticsTracker != null) analyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Hamburger menu")
                        .setAction("Click")
                        .setLabel(app.getGoogleId())
                        .setValue(index)
                        .build());

                // The package id is taken from the store URL's "id" query parameter. For example,
                // ".../details?id=a.b.c" passes "a.b.c" to Utilities.launchOrMarket.
                Utilities.launchOrMarket(getContext(), new UrlQuerySanitizer(app.getStoreUrl()).getValue("id"));
            }
        });
    }

    /**
     * Connect to layout objects.
     */
    private void connectToGUI() {
        ivAdvertisement = (ImageView)findViewById(R.id.hamburger_menu_advertisement_image);
        llMenu = (LinearLayout)findViewById(R.id.hamburger_menu_linearLayout);
        llApps = (LinearLayout)findViewById(R.id.hamburger_menu_other_apps);
    }

    /**
     * Stored downloaded app families list.
     *
     * @param body      Downloaded family list.
     */
    private void storeAppFamilies(List<AppFamily> body) {
        // The list is saved as Gson JSON under APP_FAMILIES, so the next construction can show it
        // before the network answers.
        String appFamiliesString = gson.toJson(body);
        Utilities.save(getContext(), APP_FAMILIES, appFamiliesString);
    }

    /**
     * Load app families stored backup.
     *
     * @return      Loaded family list.
     */
    private List<AppFamily> loadAppFamilies() {
        String appFamiliesString = Utilities.load(getContext(), APP_FAMILIES);
        Type listType = new TypeToken<List<AppFamily>>(){}.getType();
        // A TypeToken is needed because the generic element type of List<AppFamily> is erased at
        // runtime, and Gson must know to build AppFamily objects.
        return gson.fromJson(appFamiliesString, listType);
    }

    /**
     * Set image in small banner and remove its OnClickListener.
     * Use only as default hamburger image.
     *
     * @param drawable  Image object.
     */
    public void setHamburgerImage(final Drawable drawable) {
        // The drawable is remembered as the fallback that refreshSmallBanner restores when no
        // promotion is available. The view updates are posted to the UI thread, so this may be
        // called from callbacks.
        hamburgerImage = drawable;

        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivAdvertisement.setVisibility(VISIBLE);
                ivAdvertisement.setImageDrawable(drawable);
                ivAdvertisement.setOnClickListener(null);
            }
        });
    }

    /**
     * Set image in small banner.
     *
     * @param drawable          Image object.
     * @param onClickListener   Listener that defines banner behavior.
     */
    public void setHamburgerImage(final Drawable drawable, OnClickListener onClickListener) {
        // Unlike the one-argument version, this touches the views directly and does not change the
        // stored fallback image, so it must be called on the UI thread.
        ivAdvertisement.setVisibility(VISIBLE);
        ivAdvertisement.setImageDrawable(drawable);
        ivAdvertisement.setOnClickListener(onClickListener);
    }

    /**
     * Set color to all menu item text views.
     *
     * @param color     New color.
     */
    public void setMenuItemTextColor(@ColorInt @Nullable Integer color) {
        textColor = color;
        // A null colour is stored but leaves existing rows as they are, and it does not restore
        // the layout default.
        if(textColor != null) {
            for (View item : menuItems) {
                ((TextView) item.findViewById(R.id.menu_item_text)).setTextColor(textColor);
            }

            for (View item : otherItems) {
                ((TextView) item.findViewById(R.id.other_item_text)).setTextColor(textColor);
            }
        }
    }

    /**
     * Set color to family title text view.
     *
     * @param color     New color.
     */
    public void setFamilyTitleColor(@ColorInt @Nullable Integer color) {
        familyTextColor = color;
        if(familyTextColor != null) {
            for (View title : familyTitles) {
                ((TextView) title.findViewById(R.id.familyTitle)).setTextColor(familyTextColor);
            }
        }
    }

    /**
     * Set color to all menu item icons.
     *
     * @param color     New color.
     */
    public void setIconColor(@ColorInt @Nullable Integer color) {
        iconColor = color;

        // Unlike the text setters, null here clears the colour filter on every menu icon. The
        // alpha set by an earlier colour stays on the view.
        for(View item: menuItems) {
            ImageView icon = (ImageView)item.findViewById(R.id.menu_item_icon);

            if(iconColor != null) {
                Log.d(TAG, "Changing alpha from " + icon.getAlpha() + " to " + android.graphics.Color.alpha(iconColor));

                icon.setAlpha(android.graphics.Color.alpha(iconColor) / 255f);
                Log.d(TAG, "Resulting alpha is " + icon.getAlpha());

                icon.setColorFilter(Utilities.adjustAlpha(iconColor, 1f));
            }
            else icon.clearColorFilter();
        }
    }

    /**
     * Set color to all text views.
     *
     * @param color     New color.
     */
    public void setTextColor(@ColorInt @Nullable Integer color) {
        // Sets menu, app-row and family-title text colours together. Divider colours are handled
        // only by setDividerColor.
        setMenuItemTextColor(color);
        setFamilyTitleColor(color);
    }

    /**
     * Set color to all dividers.
     *
     * @param color     New color.
     */
    public void setDividerColor(@ColorInt @Nullable Integer color) {
        dividerColor = color;
        if(dividerColor != null) {
            for (View title : familyTitles) {
                title.findViewById(R.id.divider).setBackgroundColor(dividerColor);
            }
        }
    }

    /**
     * Apply current apps theme to hamburger menu.
     */
    public void useAppTheme() {
        TypedValue typedValue = new TypedValue();

        Resources.Theme theme = getContext().getTheme();
        // With resolveRefs true, references are followed, and data holds the final colour when
        // colorPrimary resolves to a colour value.
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int colorPrimary = typedValue.data;

        setBackgroundColor(colorPrimary);
    }

    public static RestApi getRestApi(Context context) {
        // Creates a new client on each call from the current static appHash and language, so it
        // gives usable values only after initialize() has assigned them.
        return new RestApi(appHash, language, context);
    }

    private void setupPromotions() {
        final List<Promotion> promotions = new ArrayList<>();

        Log.d(TAG, "Get all promotions: " + language);
        restApi.getAllPromotions(promotions, new RestApi.Connection() {
            @Override
            public void onConnected(CallResult callResult) {
                Log.d(TAG, "Call result: " + callResult.getCode());
                Log.d(TAG, promotions.size() + " promotion(s)");

                // Unlike refreshSmallBanner, a failed or empty result here changes nothing:
                // neither the promotion nor the banner is touched.
                if(callResult.getCode() == 0 && !promotions.isEmpty()) {
                    promotion = promotions.get(0);

                    displaySmallBanner();
                }
            }
        });
    }

    /**
     * Display small banner with promotion loaded.
     */
    private void displaySmallBanner() {
        Log.d(TAG, "Display small banner.");

        // The small banner image is downloaded by DownloadImageTask into ivAdvertisement, with a
        // cache file name derived from the banner URL. The click listener is set immediately,
        // before the download completes.
        new DownloadImageTask(ivAdvertisement, getContext(), Utilities.urlToFilename(promotion.getSmallBanner().getUrl())).execute(promotion.getSmallBanner().getUrl());
        ivAdvertisement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Small banner clicked.");
                if(analyticsTracker != null) analyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Hamburger menu")
                        .setAction("Click")
                        .setLabel(promotion.getSmallBanner().getGoogleAnalyticsId())
                        .build());

                displayBigBanner();
            }
        });
    }

    /**
     * Display big banner.
     */
    public void displayBigBanner() {
        Log.d(TAG, "Display big banner.");

        // Nothing happens until a promotion with a big banner has been loaded, so a public call
        // before the first fetch is a no-op.
        if(promotion == null) return;

        final BigBanner bigBanner = promotion.getBigBanner();
        if(bigBanner == null) return;

        boolean displayBuy;

        // A promotion without registration URLs is treated as a purchase offer. One with URLs only
        // needs enrollment.
        if(promotion.getRegistrationUrls().size() == 0) displayBuy = true;
        else displayBuy = false;

        // The dialog forces portrait orientation. The original value is captured here and restored
        // in onDismiss, which runs for both dismiss() and cancel().
        final int originalOrientation = ((Activity) getContext()).getRequestedOrientation();
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(true);

        if (displayBuy) {
            // An empty stored purchase JSON means nothing has been bought yet, so "Buy" is
            // offered. After goToPayment saves a purchase, later dialogs offer "login or register"
            // instead until consumption clears the JSON.
            if (Utilities.load(getContext(), getContext().getString(R.string.sp_purchase_json)).equals("")) {
                builder.setPositiveButton(getContext().getString(R.string.buy), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "Big banner click: BUY.");
                        if(analyticsTracker != null) analyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Hamburger menu")
                                .setAction("Click buy")
                                .setLabel(bigBanner.getGoogleAnalyticsId())
                                .build());

                        goToPayment();
                        dialog.dismiss();
                    }
                });
            } else {
                builder.setPositiveButton(getContext().getString(R.string.login_or_register), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Log.d(TAG, "Big banner click: Login or register.");
                        if(analyticsTracker != null) analyticsTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Hamburger menu")
                                .setAction("Click login or register")
                                .setLabel(bigBanner.getGoogleAnalyticsId())
                                .build());

                        loginCheck();
                        dialog.dismiss();
                    }
                });
            }

        } else {
            // The enroll path passes a null RegistrationProcess, so displayRegistrationUrl skips
            // the progress dialog, which was never shown on this path.
            builder.setPositiveButton(getContext().getString(R.string.enroll), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.d(TAG, "Big banner click: ENROLL");
                    if(analyticsTracker != null) analyticsTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Hamburger menu")
                            .setAction("Click enroll")
                            .setLabel(bigBanner.getGoogleAnalyticsId())
                            .build());

                    displayRegistrationUrl(null);
                    dialog.dismiss();
                }
            });
        }



        builder.setNegativeButton(getContext().getString(R.string.later), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(analyticsTracker != null) analyticsTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Hamburger menu")
                        .setAction("Click later")
                        .setLabel(bigBanner.getGoogleAnalyticsId())
                        .build());

                dialog.cancel();
            }
        });

        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                ((Activity) getContext()).setRequestedOrientation(originalOrientation);
            }
        });

        WebView web = new WebView(getContext());
        // The banner page is rendered in a WebView with JavaScript and DOM storage enabled, used
        // as the dialog's custom view.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        builder.setView(web);

        final AlertDialog dialog = builder.create();

        WindowManager.LayoutParams dialogParams = new WindowManager.LayoutParams();
        // The window attributes are copied, set to full height and applied only after show(). The
        // full-height request is made on the shown dialog's window rather than left to the
        // builder.
        dialogParams.copyFrom(dialog.getWindow().getAttributes());

        dialogParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(dialogParams);

        // The dialog layout's custom-view frame and parent panel are also stretched to
        // MATCH_PARENT, so the WebView fills the full-height window rather than wrapping its
        // content.
        final FrameLayout custom = (FrameLayout)dialog.getWindow().findViewById(R.id.custom);
        ViewGroup.LayoutParams customParams = custom.getLayoutParams();
        customParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        custom.setLayoutParams(customParams);

        LinearLayout parentPanel = (LinearLayout)dialog.getWindow().findViewById(R.id.parentPanel);
        parentPanel.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        parentPanel.setLayoutParams(parentPanel.getLayoutParams());

        web.setWebViewClient(new WebViewClient() {
            // A single large spinner is reused for every page load inside this dialog.
            private final FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            private final ProgressBar loading = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "Started loading " + url);

                // The attachment check keeps a redirect or a second onPageStarted from adding the
                // spinner twice. An IllegalStateException from addView, thrown when the view
                // already has a parent, is logged instead of crashing.
                try {
                    if (!ViewCompat.isAttachedToWindow(loading))
                        custom.addView(loading, loadingParams);
                } catch (IllegalStateException ise) {
                    Log.w(TAG, ise);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "Finished loading " + url);
                // Removing a view that is not a child is harmless, so this works even if the
                // spinner was never added.
                custom.removeView(loading);
            }
        });

        web.loadUrl(bigBanner.getUrl());

    }

    /**
     * Handle in app payment.
     */
    private void goToPayment() {
        Log.d(TAG, "Payment");

        // The context must be an Activity for the purchase flow. Its result must reach finishBuy
        // through the host's onActivityResult.
        payment.buy((Activity)getContext(), new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                if(result.isSuccess()) {
                    Log.d(TAG, "Successful!");
                    // Persisting the purchase JSON makes the next big banner show "login or
                    // register", and it is the record that saveTransaction's consume step later
                    // clears.
                    Utilities.save(getContext(), getContext().getString(R.string.sp_purchase_json), info.getOriginalJson());

                    loginCheck();
                }
                else {
                    Log.d(TAG, "Failed!");

                    // Failures other than -1005 are shown to the user as "code: message" in a
                    // short toast.
                    switch (result.getResponse()) {
                        case -1005:
                            // Purchase cancelled by user, nothing to do.
                            break;
                        default:
                            Toast.makeText(getContext(), result.getResponse() + ": " + result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Checks if user is logged in.
     *
     * If yes then proceed to registration,
     * else start registration activity.
     */
    public void loginCheck() {
        Log.d(TAG, "Check login.");
        // Login is decided only by the presence of a stored access token. See isLogged.
        if(!isLogged()) {
            Log.d(TAG, "User not logged in.");
            startRegistrationActivity();
        }
        else {
            Log.d(TAG, "User logged in.");

            // The callbacks are empty because, on this path, the outcome is shown by the progress
            // dialog being dismissed and the browser opening.
            promotionRegistration(new RegistrationProcess() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onRegisterFailed(CallResult callResult) {

                }
            });
        }
    }

    /**
     * Starts account activity.
     *
     * Used when user has to register/login before
     * accessing promotion enroll url.
     */
    private void startRegistrationActivity() {
        Log.d(TAG, "Starting registration Activity.");
        // Unlike the "Log in" item, no REGISTER_OR_LOGIN_INTENT extra is added here. The result
        // returns under REGISTER_LOGIN_REQUEST and is handled by loginRegistrationFinished.
        Intent intent = new Intent(getContext(), AccountActivity.class);
        intent.putExtra(getContext().getString(R.string.key_apphash), appHash);
        intent.putExtra(getContext().getString(R.string.key_language), language);

        ((Activity)getContext()).startActivityForResult(intent, REGISTER_LOGIN_REQUEST);
    }

    /**
     * Callback methos for login GUI to notify that user has been registered or logged in.
     *
     * @param requestCode   Registration activity request code.
     * @param resultCode    Registration activity result code.
     * @param data          Registration activity result.
     */
    public void loginRegistrationFinished(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Registration activity finished.");

        // 1: user registered, 2: user logged in
        if(resultCode == 1) {
            Log.d(TAG, "User registered.");
            // The progress dialog is shown before login() because every end of the login chain
            // dismisses registrationProgress. The requestCode is not checked here.
            registrationProgress = ProgressDialog.show(getContext(), "Loading ...", "User registration.", true);
            // data must be non-null here, and it is expected to carry the new user's login and
            // password under the sp_user_login and sp_user_password keys.
            login(data.getStringExtra(getContext().getString(R.string.sp_user_login)), data.getStringExtra(getContext().getString(R.string.sp_user_password)), new RegistrationProcess() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onRegisterFailed(CallResult callResult) {

                }
            });
        } else if (resultCode == 2) {
            Log.d(TAG, "User logged in.");
            // The login item is removed and then promotionRegistration shows its own progress
            // dialog, so this branch does not show one first.
            removeLogin();

            promotionRegistration(new RegistrationProcess() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onRegisterFailed(CallResult callResult) {

                }
            });
        }
    }

    /**
     * Callback method for main activity that notifies outcome of in app payment process.
     *
     * @param requestCode   Status of payment process.
     * @param resultCode    Result of payment process.
     * @param data          Intent that will send to onActivityResult of main activity.
     */
    public void finishBuy(int requestCode, int resultCode, Intent data) {
        // Delegates to PaymentManager, which completes the purchase started by goToPayment and
        // then fires its OnIabPurchaseFinishedListener.
        payment.finishBuy(requestCode, resultCode, data);
    }

    /**
     * Make login request to api.
     *
     * @param login                 User login.
     * @param password              User password.
     * @param registrationProcess        Interface object used to notify outcome of loging process.
     */
    private void login(@NonNull String login, @NonNull String password, final RegistrationProcess registrationProcess) {
        Log.d(TAG, "Login user.");
        Log.d(TAG, "Login: " + login);
        restApi.loginUser(login, password, new RestApi.Connection() {
            @Override
            public void onConnected(CallResult callResult) {
                // On success the chain goes on to record the purchase. On failure it ends here:
                // the progress dialog is closed and the failure is reported.
                if(callResult.getCode() == 0) {
                    Log.d(TAG, "Login successful!");
                    removeLogin();
                    saveTransaction(registrationProcess);
                } else {
                    Log.d(TAG, "Login Failed!");
                    registrationProgress.dismiss();
                    registrationProcess.onRegisterFailed(callResult);
                }
            }
        });
    }

    /**
     * Make save in app transaction request to api.
     *
     * @param registrationProcess   Interface object used to notify outcome of save transaction process.
     */
    private void saveTransaction(final RegistrationProcess registrationProcess) {
        Log.d(TAG, "Save transaction.");
        restApi.saveInAppTransaction(new RestApi.Connection() {
            @Override
            public void onConnected(CallResult callResult) {
                Log.d(TAG, "Result: " + callResult.getCode() + ": " + callResult.getMessage());
                // Code 0 means the transaction was saved. Consumable products are consumed next,
                // and non-consumable ones go straight on to refresh the promotions.
                if(callResult.getCode() == 0) {
                    Log.d(TAG, "Transaction saved!");
                    if(consumable) {
                        Log.d(TAG, "Consume item.");
                        ((Activity)getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                payment.consume(new IabHelper.OnConsumeFinishedListener() {
                                    @Override
                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                        Log.d(TAG, "Item consumed!");
                                        // Clearing the stored purchase JSON makes the next big
                                        // banner offer "Buy" again. The refresh runs whatever the
                                        // consume result was.
                                        Utilities.save(getContext(), getContext().getString(R.string.sp_purchase_json), "");
                                        refreshPromotions(registrationProcess);
                                    }
                                });
                            }
                        });
                    }
                    else {
                        Log.d(TAG, "Do not consume item.");
                        refreshPromotions(registrationProcess);
                    }
                } else if (callResult.getCode() == 16) {
                    refreshPromotions(registrationProcess);
                } else {
                    // Any other code ends the chain as failed. The progress dialog must be
                    // dismissed here because no later step will run.
                    registrationProgress.dismiss();
                    registrationProcess.onRegisterFailed(callResult);
                }
            }
        });
    }

    /**
     * Get promotions from api again and display registration url.
     *
     * @param registrationProcess   Interface object used to notify outcome of refresh promotions process.
     */
    private void refreshPromotions(final RegistrationProcess registrationProcess) {
        Log.d(TAG, "Refresh promotions.");
        final List<Promotion> promotions = new ArrayList<>();
        restApi.getAllPromotions(promotions, new RestApi.Connection() {
            @Override
            public void onConnected(CallResult callResult) {
                if(callResult.getCode() == 0 && !promotions.isEmpty()) {
                    Log.d(TAG, "Refresh Done!");
                    // On success the refreshed first promotion replaces the current one before its
                    // registration URL is opened. An empty list ends the registration as failed.
                    promotion = promotions.get(0);
                    displayRegistrationUrl(registrationProcess);
                } else {
                    registrationProgress.dismiss();
                    registrationProcess.onRegisterFailed(callResult);
                }
            }
        });
    }

    /**
     * Open registration url in external web browser.
     *
     * @param registrationProcess   Interface object used to notify that this is final step of registration
     *                              so this object should be fired and registration process finished.
     */
    private void displayRegistrationUrl(RegistrationProcess registrationProcess) {
        Log.d(TAG, "Display registration url.");
        // A non-null process marks the end of a registration chain. Its progress dialog is closed
        // and success is reported before the browser opens. The enroll button passes null, which
        // skips both.
        if (registrationProcess != null) {
            registrationProgress.dismiss();
            registrationProcess.onSuccess();
        }

        // promotion must be set by now. Only the first registration URL is opened, and the result
        // returns under BROWSER_REQUEST.
        List<String> registrationUrls = promotion.getRegistrationUrls();
        if(!registrationUrls.isEmpty()) {
            Log.d(TAG, "There are registration urls!");
            ((Activity)getContext()).startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(registrationUrls.get(0))), BROWSER_REQUEST);
        }
        else {
            Log.d(TAG, "There are no urls!");
        }
    }

    /**
     * Callback interface for purchase.
     */
    public interface BuyProcess {
        void onBought();
    }

    /**
     * Callback interface notifying outcome of user registration.
     */
    public interface RegistrationProcess {
        void onSuccess();
        void onRegisterFailed(CallResult callResult);
    }

    /**
     * Save in app transaction and continue with promotion registration.
     * Use only if user has been logged in.
     */
    public void promotionRegistration(RegistrationProcess registrationProcess) {
        // The dialog is shown before saveTransaction so that each end point of the chain can
        // dismiss it. Calling this while a previous chain is still running replaces the stored
        // reference.
        registrationProgress = ProgressDialog.show(getContext(), "Loading ...", "User registration.", true);
        saveTransaction(registrationProcess);
    }

    /**
     * Check if user has been logged in already or not.
     *
     * @return      True if user has been logged in.
     */
    public boolean isLogged() {
        // Logged in means a non-empty stored access token. Utilities.load must return a non-null
        // string here, because equals is called on it.
        return !Utilities.load(getContext(), getContext().getString(R.string.sp_access_token)).equals("");
    }

    /**
     * Reset token values and reload promotions.
     */
    public void logOut() {
        Log.d(TAG, "User logged out!");
        // Both token values are blanked, so isLogged turns false. Promotions are then refetched,
        // which may replace the current promotion and banner.
        Utilities.save(getContext(), getContext().getString(R.string.sp_token_type), "");
        Utilities.save(getContext(), getContext().getString(R.string.sp_access_token), "");

        setupPromotions();
    }
}
