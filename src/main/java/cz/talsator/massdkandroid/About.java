/*
 * Shows an about screen with the icon and name of the app named in the launching intent, a family
 * logo section, and lists of other apps grouped into families. onCreate reads the intent extras,
 * binds the views, fills the calling-app and family sections, builds the Retrofit service and only
 * then requests the families, since that request needs apiService. Families cached as JSON in
 * preferences are drawn first, with icons loaded from local files. A successful response then
 * redraws the list, downloading the icons, and overwrites the cache.
 */
package cz.talsator.massdkandroid;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.talsator.massdkandroid.Rest.AboutApp;
import cz.talsator.massdkandroid.Rest.AboutAppFamily;
import cz.talsator.massdkandroid.Rest.EndpointInterface;

import java.lang.reflect.Type;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Displays the calling app and other apps grouped by app families
 */
public class About extends PromotionActivity {
    public static final String BASE_URL = "https://api.sdk.example:8443/";
    private static final String TAG = About.class.getSimpleName();
    /**
     * These are the intent extra keys a caller must use to pass the package name, hash and Family;
     * the last key names the preference slot that holds the cached family JSON.
     */
    private static final String ABOUT_INTENT_MSG = "ABOUT_APP_PACKAGE_NAME";
    private static final String ABOUT_INTENT_HASH = "ABOUT_APP_HASH";
    private static final String ABOUT_INTENT_FAMILY = "ABOUT_INTENT_FAMILY";
    private static final String ABOUT_APP_FAMILIES = "ABOUT_APP_FAMILIES_SHARED_PREFERENCES";
    private EndpointInterface apiService;
    String callingApp;
    String appHash;
    Family family;
    String language;

    ImageView ivCallingAppLogo;
    TextView tvCallingAppName;
    ImageView ivFamilyLogo;
    LinearLayout llAppFamilies;
    LinearLayout llMasterTouch;
    Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        callingApp = getIntent().getStringExtra(ABOUT_INTENT_MSG);
        appHash = getIntent().getStringExtra(ABOUT_INTENT_HASH);
        // family must be set, since Family.getFamilyLogo switches on it.
        family = (Family) getIntent().getSerializableExtra(ABOUT_INTENT_FAMILY);

        setTitle(getString(R.string.about));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#757575")));

        // Order matters here: the views must be bound before the display methods run, and
        // connectToApi must run before getAboutAppFamilies uses apiService.
        connectGUI();
        displayCallingApp();
        displayMasterTouch();
        connectToApi();
        getAboutAppFamilies();
        setupPromotions(new HamburgerMenu(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up simply finishes this activity; returning true tells the framework the event was
        // handled.
        finish();
        return true;
    }

    private void displayCallingApp() {
        ivCallingAppLogo.setImageDrawable(Utilities.getAppIcon(this, callingApp));
        tvCallingAppName.setText(Utilities.getAppName(this, callingApp));
    }

    /**
     * if the family has a logo, display it
     * otherwise hide the master touch section and re-layout the calling app name
     */
    private void displayMasterTouch() {
        // Only MASTER yields a logo in Family.getFamilyLogo, so every other family takes the else
        // branch.
        Drawable logo = Family.getFamilyLogo(family, this);
        System.out.println("Family: " + family + " Logo: " + logo);
        if (logo != null) {
            ivFamilyLogo.setImageDrawable(logo);
        } else {
            //hide master touch section
            llMasterTouch.setVisibility(View.GONE);
            // With the logo section gone, the name gets wrap-content size, horizontal centering
            // and a 50 dp bottom margin, converted to pixels for this screen.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 0, 0, (int) Utilities.convertDpToPixel(50, this));
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            tvCallingAppName.setLayoutParams(lp);
        }
    }

    private void connectToApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(EndpointInterface.class);
        // The request language is fixed to English here.
        language = "en";
    }

    /**
     * Loads app families from local storage.
     * Gets them from WS
     */
    private void getAboutAppFamilies() {
        List<AboutAppFamily> appFamilies = loadAppFamilies();
        if (appFamilies != null) {
            // Cached data is shown at once, with icons read from local files, so the screen is
            // filled before the network answers.
            displayAboutAppFamilies(appFamilies, true);
        }
        Call<List<AboutAppFamily>> call = apiService.getAppsForAbout(language, appHash);
        // Retrofit on Android runs these callbacks on the main thread, so the views can be rebuilt
        // directly.
        call.enqueue(new Callback<List<AboutAppFamily>>() {
            @Override
            public void onResponse(Call<List<AboutAppFamily>> call, Response<List<AboutAppFamily>> response) {
                // Only a 200 response redraws and caches; any other code, or a failure, leaves the
                // cached list on screen if there is one.
                if (response.code() == 200) {
                    displayAboutAppFamilies(response.body(), false);
                    storeAppFamilies(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<AboutAppFamily>> call, Throwable t) {
            }
        });
    }

    private void displayAboutAppFamilies(List<AboutAppFamily> appFamilies, boolean localStorage) {
        // Clearing first makes the network redraw replace the cached rows instead of appending a
        // second copy.
        llAppFamilies.removeAllViews();
        for (AboutAppFamily family : appFamilies) {
            // A family with no apps gets no header at all.
            if (family.getApps().isEmpty()) {
                Log.d(TAG, "No apps in family " + family.getName());
                continue;
            }
            View familyLayout = displayFamilyLayout(family.getName());
            for (final AboutApp app : family.getApps()) {
                addAppToFamilyLayout(app, familyLayout, localStorage);
            }
        }
    }

    private View displayFamilyLayout(String familyName) {
        View view = Utilities.inflateLayout(this, llAppFamilies, R.layout.about_app_family_layout);
        ((TextView) view.findViewById(R.id.about_app_family_title)).setText(getString(R.string.app_family_by) + familyName);
        return view;
    }

    private void addAppToFamilyLayout(final AboutApp app, View familyLayout, boolean localStorage) {
        Log.d(TAG, "Adding app " + app.getName());
        LinearLayout linearLayout = (LinearLayout) familyLayout.findViewById(R.id.about_app_family_scroll);
        View view = Utilities.inflateLayout(this, linearLayout, R.layout.about_app_layout);
        ((TextView) view.findViewById(R.id.about_app_name)).setText(app.getName());
        // Downloaded icons are given the filename that urlToFilename derives from the URL, the
        // same name the cached path loads from.
        if (!localStorage)
            new DownloadImageTask((ImageView) view.findViewById(R.id.about_app_logo), this,
                    Utilities.urlToFilename(app.getIconUrl())).execute(app.getIconUrl());
        else
            ((ImageView) view.findViewById(R.id.about_app_logo))
                    .setImageBitmap(Utilities.loadImage(Utilities.urlToFilename(app.getIconUrl()), this));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id query parameter of the store URL is used as the package name: for a query
                // of id=com.foo.bar, the value com.foo.bar is passed to launchOrMarket.
                Utilities.launchOrMarket(About.this, new UrlQuerySanitizer(app.getStoreUrl()).getValue("id"));
            }
        });
    }

    private void connectGUI() {
        ivCallingAppLogo = (ImageView) findViewById(R.id.about_calling_app_icon);
        tvCallingAppName = (TextView) findViewById(R.id.about_calling_app_text);
        llAppFamilies = (LinearLayout) findViewById(R.id.about_app_families);
        llMasterTouch = (LinearLayout) findViewById(R.id.about_master_touch);
        ivFamilyLogo = (ImageView) findViewById(R.id.family_logo);
    }

    private void storeAppFamilies(List<AboutAppFamily> body) {
        // The list is serialised as one JSON string under ABOUT_APP_FAMILIES, the key that
        // loadAppFamilies reads.
        String appFamiliesString = gson.toJson(body);
        Utilities.save(this, ABOUT_APP_FAMILIES, appFamiliesString);
    }

    private List<AboutAppFamily> loadAppFamilies() {
        String appFamiliesString = Utilities.load(this, ABOUT_APP_FAMILIES);
        // The TypeToken keeps the generic element type, so Gson builds AboutAppFamily objects
        // rather than maps; Gson returns null for null input, which the caller treats as no cache.
        Type listType = new TypeToken<List<AboutAppFamily>>() {
        }.getType();
        return gson.fromJson(appFamiliesString, listType);
    }

}
