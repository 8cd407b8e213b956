package cz.talsator.massdkandroid;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.gson.Gson;

import cz.talsator.massdkandroid.Rest.AccountInfo;
import cz.talsator.massdkandroid.Rest.CallResult;
import cz.talsator.massdkandroid.Rest.ChangePassword;
import cz.talsator.massdkandroid.Rest.LoginRequest;
import cz.talsator.massdkandroid.Rest.LoginResponse;
import cz.talsator.massdkandroid.Rest.Promotion;
import cz.talsator.massdkandroid.Rest.RegistrationRequest;
import cz.talsator.massdkandroid.Rest.ResetPassword;
import cz.talsator.massdkandroid.Rest.SaveInApp;
import cz.talsator.massdkandroid.Rest.UpdateAccount;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A class which provides requests to the REST API server.
 *
 */
public class RestApi {

    /**
     * Interface definition for a callback to be invoked when REST call is done.
     */
    public interface Connection {
        /**
         * Called when REST call is done.
         *
         * @param result containing result code and result message
         */
        void onConnected(CallResult result);
    }

    /**
     * Used for logging purposes.
     */
    private static final String TAG = RestApi.class.getSimpleName();
    /**
     * Holds Android app context.
     */
    private final Context context;
    /**
     * Holds assigned application hash.
     */
    private final String appHash;
    /**
     * Holds Android phone language.
     */
    private final String language;
    /**
     * Instance of okhttp OkHttpClient.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Instance of gson Gson.
     */
    private final Gson gson = new Gson();
    /**
     * Instance of class used for REST interface callback.
     */
    private Connection connection;

    /**
     * Static constants definitions. API url points to the REST API server.
     */
    private final static String BASE_URL = "https://api.sdk-service.example/";

    /**
     * Public constructor of the class.
     *
     * @param _appHash holds assigned application hash
     * @param _language requested Android app language
     * @param _context is Android app context
     */
    public RestApi(String _appHash, String _language, Context _context) {
        // The context is kept for string resources and stored values, and it is used later from
        // OkHttp's background thread.
        appHash = _appHash;
        language = _language;
        context = _context;
    }

    /**
     * Method registers user in the system.
     *
     * <p>
     * If REST API call is completed, it calls interface of Connection with {@link CallResult}.
     *
     * @param login is user login
     * @param email is user email
     * @param password is user password
     * @param name is user name
     * @param connection is Callback for REST response.
     *
     */
    public void createNewRegistration(@NonNull String login, @NonNull String email, @NonNull String password, @Nullable String name, final Connection connection) {
        // Only the lowercase hex form of Utilities.getHash(password) is placed in the request,
        // never the password itself.
        String hash = Utilities.bin2hex(Utilities.getHash(password)).toLowerCase();
        RegistrationRequest registrationRequest = new RegistrationRequest();
        registrationRequest.setLogin(login);
        registrationRequest.setEmail(email);
        registrationRequest.setPasswordHash(hash);
        registrationRequest.setLanguage(language);
        registrationRequest.setApp(appHash);
        // A null name leaves the field unset. Gson omits null fields by default, so the key is
        // left out of the JSON.
        if (name != null) {
            registrationRequest.setName(name);
        }
        Request request = Utilities.postRequest(BASE_URL + "accounts/register", gson.toJson(registrationRequest));
        // enqueue runs the request asynchronously. Both onFailure and onResponse run on an OkHttp
        // background thread, not the Android main thread, so the Connection must not touch views
        // directly.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CallResult callResult = new CallResult();
                // Code 300 marks a transport failure with no server reply, and code 0 marks HTTP
                // 200. Any other code comes from the server's own JSON.
                callResult.setCode(300);
                callResult.setMessage(context.getString(R.string.rest_fail));
                connection.onConnected(callResult);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    response.close();
                    CallResult callResult = new CallResult();
                    callResult.setCode(0);
                    callResult.setMessage(context.getString(R.string.eok));
                    connection.onConnected(callResult);
                } else {
                    String json = response.body().string();
                    // Gson returns null for an empty body, so a non-200 reply without a JSON body
                    // reaches the callback as null rather than as a CallResult.
                    CallResult callResult = gson.fromJson(json, CallResult.class);
                    connection.onConnected(callResult);
                }
            }
        });
    }

    /**
     * Method logins user in the system.
     *
     * <p>
     * If REST API call is completed, it calls interface of Connection with {@link CallResult}.
     *
     * @param login is user login
     * @param password is user password
     * @param connection is Callback for REST response.
     *
     */
    public void loginUser(@NonNull String login, @NonNull String password, final Connection connection) {
        String hash = Utilities.bin2hex(Utilities.getHash(password)).toLowerCase();
        LoginRequest loginRequest = new LoginRequest();
        loginRequest.setApp(appHash);
        loginRequest.setLogin(login);
        loginRequest.setPasswordHash(hash);
        Request request = Utilities.postRequest(BASE_URL + "accounts/login", gson.toJson(loginRequest));
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CallResult callResult = new CallResult();
                callResult.setCode(300);
                callResult.setMessage(context.getString(R.string.rest_fail));
                connection.onConnected(callResult);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    String json = response.body().string();
                    LoginResponse loginResponse = gson.fromJson(json, LoginResponse.class);
                    // The token type and access token are saved before the callback, so an
                    // authenticated method called from inside the callback already finds them in
                    // storage.
                    Utilities.save(context, context.getString(R.string.sp_token_type), loginResponse.getTokenType());
                    Utilities.save(context, context.getString(R.string.sp_access_token), loginResponse.getAccessToken());
                    CallResult callResult = new CallResult();
                    callResult.setCode(0);
                    callResult.setMessage(context.getString(R.string.eok));
                    connection.onConnected(callResult);
                } else {
                    String json = response.body().string();
                    CallResult callResult = gson.fromJson(json, CallResult.class);
                    connection.onConnected(callResult);
                }
            }
        });
    }

    /**
     * Method prepares account information for the user.
     *
     * <p>
     * If REST API call is completed, it calls interface of Connection with {@link CallResult}.
     *
     * @param connection is Callback for REST response
     * @param accountInfo is user account information
     *
     */
    public void getAccount(final Connection connection, final AccountInfo accountInfo) {
        // The token type and token are the values saved by loginUser, so this request depends on a
        // completed login.
        String accessTokenType = Utilities.load(context, context.getString(R.string.sp_token_type));
        String accessToken = Utilities.load(context, context.getString(R.string.sp_access_token));
        Request request = Utilities.getWithHeaderAuthorization(BASE_URL + "accounts/", accessToken, accessTokenType);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CallResult callResult = new CallResult();
                callResult.setCode(300);
                callResult.setMessage(context.getString(R.string.rest_fail));
                connection.onConnected(callResult);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    CallResult callResult = new CallResult();
                    callResult.setCode(0);
                    callResult.setMessage(context.getString(R.string.eok));
                    String json = response.body().string();
                    AccountInfo serverAccountInfo = gson.fromJson(json, AccountInfo.class);
                    // The server's values are copied into the AccountInfo the caller passed in,
                    // before the callback fires, so the caller reads the account from its own
                    // object rather than from the CallResult.
                    copyAccountInfo(accountInfo, serverAccountInfo);
                    connection.onConnected(callResult);
                } else {
                    String json = response.body().string();
                    CallResult callResult = gson.fromJson(json, CallResult.class);
                    connection.onConnected(callResult);
                }
            }
        });
    }

    /**
     * Method copies account information for the user.
     *
     * @param target is the user account information which gets filled
     * @param source is the user account information which is copied
     *
     */
    private void copyAccountInfo(AccountInfo target, AccountInfo source) {
        // Only these five fields are copied, and every other field of target keeps its old value.
        target.setLogin(source.getLogin());
        target.setName(source.getName());
        target.setLanguage(source.getLanguage());
        target.setEmail(source.getEmail());
        target.setVerified(source.getVerified());
    }

    /**
     * Method updates user account information.
     *
     * <p>
     * If REST API call is completed, it calls interface of Connection with {@link CallResult}.
     *
     * @param accountInfo is user account information
     * @param connection is Callback for REST response
     *
     */
    public void updateAccountData(@NonNull AccountInfo accountInfo, @NonNull CallResult callResult, @Nullable String name, @Nullable String language, final Connection connection) {
        UpdateAccount updateAccount = new UpdateAccount();
        // Each null argument leaves its field unset, and Gson omits it from the PATCH body, so
        // only the provided values are sent.
        if (name != null) {
            updateAccount.setName(name);
        }
        if (language != null) {
            updateAccount.setLanguage(language);
        }
        String accessTokenType = Utilities.load(context, context.getString(R.string.sp_token_type));
        String accessToken = Utilities.load(context, context.getString(R.string.sp_access_token));
        Request request = Utilities.patchWithHeaderAuthorization(BASE_URL + "accounts/update", gson.toJson(updateAccount), accessToken, accessTokenType);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CallResult callResult = new CallResult();
                callResult.setCode(300);
                callResult.setMessage(context.getString(R.string.rest_fail));
                connection.onConnected(callResult);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    response.close();
                    CallResult callResult = new CallResult();
                    callResult.setCode(0);
                    callResult.setMessage(context.getString(R.string.eok));
                    connection.onConnected(callResult);
                } else {
                    String json = response.body().string();
                    CallResult callResult = gson.fromJson(json, CallResult.class);
                    connection.onConnected(callResult);
                }
            }
        });
    }

    /**
     * Method updates user password.
     *
     * <p>
     * If REST API call is completed, it calls interface of Connection with {@link CallResult}.
     *
     * @param oldPassword is user old password
     * @param newPassword is user new password
     * @param connection is Callback for REST response
     *
     */
    public void changePassword(@NonNull String oldPassword, @NonNull String newPassword, final Connection connection) {
        ChangePassword changePassword = new ChangePassword();
        // Both the old and the new password are sent as hex hashes, built with the same getHash
        // and bin2hex steps.
        String hash = Utilities.bin2hex(Utilities.getHash(oldPassword));
        changePassword.setPasswordHash(hash);
        hash = Utilities.bin2hex(Utilities.getHash(newPassword));
        changePassword.setNewPasswordHash(hash);
        String accessTokenType = Utilities.load(context, context.getString(R.string.sp_token_type));
        String accessToken = Utilities.load(context, context.getString(R.string.sp_access_token));
        Request request = Utilities.postWithHeaderAuthorization(BASE_URL + "accounts/change_password", gson.toJson(changePassword), accessToken, accessTokenType);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CallResult callResult = new CallResult();
                callResult.setCode(300);
                callResult.setMessage(context.getString(R.string.rest_fail));
                connection.onConnected(callResult);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() == 200) {
                    response.close();
                    CallResult callResult = new CallResult();
                    callResult.setCode(0);
                    callResult.setMessage(context.getString(R.string.eok));
                    connection.onConnected(callResult);
                } else {
                    String json = response.body().string();
                    CallResult callResult = gson.fromJson(json, CallResult.class);
                    connection.onConnected(callResult);
                }
            }
        });
    }

    /**
     * Method resets user password.
     *
     * <p>
     * If REST API call is completed, it calls interface of Connection with {@link CallResult}.
     *
     * @param login is user login
     * @param connection is Callback for REST response
     *
     */
    public void resetPassword(@NonNull String login, final Connection connection) {
        ResetPassword resetPassword = new ResetPassword();
        resetPassword.setApp(appHash);
        resetPassword.setLogin(login);
        Request request = Utilities.postRequest(BASE_URL + "accounts/reset_password", gson.toJson(resetPassword));
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CallResult callResult = new CallResult();
                callResult.setCode(300);
                callResult.setMessage(context.getString(R.string.rest_fail));
                if (connection != null) {
                    connection.onConnected(callResult);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is parsed as a CallResult for every status, including 200. Nothing is
                // delivered when no connection is given.
                String json = response.body().string();
                CallResult callResult = gson.fromJson(json, CallResult.class);
                if (connection != null) {
                    connection.onConnected(callResult);
                }
            }
        });
    }

    /**
     * Method gets list of all promotions.
     *
     * <p>
     * If REST API call is completed, it calls interface of Connection with {@link CallResult}.
     *
     * @param promotions is list of all assigned promotions
     * @param connection is Callback for REST response
     *
     */
    public void getAllPromotions(final List<Promotion> promotions, final Connection connection) {
        String accessTokenType = Utilities.load(context, context.getString(R.string.sp_token_type));
        String accessToken = Utilities.load(context, context.getString(R.string.sp_access_token));
        Request request;
        // An empty stored token sends the request without an Authorization header, so promotions
        // can be fetched before any login.
        if (!accessToken.equals("")) {
            request = Utilities.getWithHeaderAuthorization(BASE_URL + "v2/promotions/" + language + "/" + appHash, accessToken, accessTokenType);
        } else {
            request = Utilities.getRequest(BASE_URL + "v2/promotions/" + language + "/" + appHash);
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CallResult callResult = new CallResult();
                callResult.setCode(300);
                callResult.setMessage(context.getString(R.string.rest_fail));
                connection.onConnected(callResult);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read once, before the status check, because both branches parse it
                // and an OkHttp response body can be consumed only once.
                String json = response.body().string();
                if (response.code() == 200) {
                    Log.d(TAG, json);
                    // Parsed promotions are appended to the caller's list, and the list is never
                    // cleared here, so calling this twice with the same list gives duplicates. The
                    // list is filled on the OkHttp worker thread before the callback fires.
                    Collections.addAll(promotions, gson.fromJson(json, Promotion[].class));
                    for (Promotion promotion : promotions) {
                        Log.d(TAG, "Small banner: " + promotion.getSmallBanner().getUrl());
                        Log.d(TAG, "Big banner: " + promotion.getBigBanner().getUrl());
                    }
                    CallResult callResult = new CallResult();
                    callResult.setCode(0);
                    callResult.setMessage(context.getString(R.string.eok));
                    connection.onConnected(callResult);
                } else {
                    CallResult callResult = gson.fromJson(json, CallResult.class);
                    connection.onConnected(callResult);
                }
            }
        });
    }

    /**
     * Method saves in-app purchase transaction.
     *
     * <p>
     * The purchase is loaded from the stored purchase JSON.
     *
     * <p>
     * If REST API call is completed, it calls interface of Connection with {@link CallResult}.
     *
     * @param connection is Callback for REST response
     *
     */
    public void saveInAppTransaction(final Connection connection) {
        SaveInApp saveInApp = new SaveInApp();
        // The purchase is read from the JSON stored under sp_purchase_json and sent as a string,
        // so it has to be saved there before this call.
        saveInApp.setPurchase(Utilities.load(context, context.getString(R.string.sp_purchase_json)));
        String accessTokenType = Utilities.load(context, context.getString(R.string.sp_token_type));
        String accessToken = Utilities.load(context, context.getString(R.string.sp_access_token));
        Request request = Utilities.postWithHeaderAuthorization(BASE_URL + "inapps/add_transaction", gson.toJson(saveInApp), accessToken, accessTokenType);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CallResult callResult = new CallResult();
                callResult.setCode(300);
                callResult.setMessage(context.getString(R.string.rest_fail));
                connection.onConnected(callResult);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                // The body is parsed as a CallResult whatever the status, so the server's own code
                // and message reach the callback even on success.
                CallResult callResult = gson.fromJson(json, CallResult.class);
                connection.onConnected(callResult);
            }
        });
    }

}
