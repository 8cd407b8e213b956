package cz.talsator.massdkandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Static helpers shared by the library: stored values, password hashes, REST requests, views,
 * other apps and cached images.
 */
public class Utilities {
    private static final String PREFERENCES = "cz.talsator.massdkandroid";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final String MARKET_URL = "https://play.google.com/store/apps/details?id=";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void save(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static void save(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * @return the stored text, or "" when nothing is stored under the key
     */
    public static String load(Context context, String key) {
        return preferences(context).getString(key, "");
    }

    public static boolean loadBoolean(Context context, String key) {
        return preferences(context).getBoolean(key, false);
    }

    /**
     * @return the SHA-256 digest of the password's UTF-8 bytes
     */
    public static byte[] getHash(String password) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * @return the bytes as upper case hex digits, two a byte
     */
    public static String bin2hex(byte[] data) {
        return String.format("%0" + (data.length * 2) + "X", new BigInteger(1, data));
    }

    public static Request getRequest(String url) {
        return new Request.Builder().url(url).build();
    }

    public static Request postRequest(String url, String json) {
        return new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
    }

    public static Request getWithHeaderAuthorization(String url, String accessToken, String tokenType) {
        return authorized(url, accessToken, tokenType).build();
    }

    public static Request postWithHeaderAuthorization(String url, String json, String accessToken, String tokenType) {
        return authorized(url, accessToken, tokenType).post(RequestBody.create(JSON, json)).build();
    }

    public static Request patchWithHeaderAuthorization(String url, String json, String accessToken, String tokenType) {
        return authorized(url, accessToken, tokenType).patch(RequestBody.create(JSON, json)).build();
    }

    private static Request.Builder authorized(String url, String accessToken, String tokenType) {
        return new Request.Builder().url(url).header("Authorization", tokenType + " " + accessToken);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Inflates the layout and adds it as the parent's last child.
     */
    public static View inflateLayout(Context context, ViewGroup parent, int layout) {
        return inflateLayout(context, parent, layout, parent.getChildCount());
    }

    /**
     * Inflates the layout and adds it to the parent at the position.
     */
    public static View inflateLayout(Context context, ViewGroup parent, int layout, int position) {
        View view = LayoutInflater.from(context).inflate(layout, parent, false);
        parent.addView(view, position);
        return view;
    }

    public static float convertDpToPixel(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().densityDpi / 160f;
    }

    /**
     * @return the colour with its alpha set to the factor of full opacity
     */
    public static int adjustAlpha(int color, float factor) {
        return Color.argb(Math.round(255 * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppName(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * Opens the store page of the package.
     */
    public static void market(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName)));
    }

    /**
     * Starts the package when it is installed, else opens its store page.
     */
    public static void launchOrMarket(Context context, String packageName) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) context.startActivity(launch);
        else market(context, packageName);
    }

    /**
     * @return a file name made from the image URL, with every character but letters, digits, dots
     * and dashes replaced by underscores
     */
    public static String urlToFilename(String url) {
        return url.replaceAll("[^A-Za-z0-9.-]", "_");
    }

    /**
     * @return the image that DownloadImageTask stored under the filename, or null
     */
    public static Bitmap loadImage(String filename, Context context) {
        return BitmapFactory.decodeFile(new File(context.getFilesDir(), filename).getPath());
    }
}
