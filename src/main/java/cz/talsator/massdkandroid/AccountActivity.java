/*
 * Hosts the sign-in and registration screens. It builds a RestApi from the hash and language
 * extras, shows one fragment chosen by an int extra, and runs login and registration on behalf of
 * the fragments. A call result with code 0 finishes the activity with a result code and an intent
 * for the caller. Any other code goes back to the fragment's callback so it can show the message.
 */
package cz.talsator.massdkandroid;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import cz.talsator.massdkandroid.Rest.CallResult;

public class AccountActivity extends AppCompatActivity {

    private static final String TAG = AccountActivity.class.getSimpleName();

    private RestApi restApi;

    /**
     * These are the values of the REGISTER_OR_LOGIN_INTENT extra and are also reused as result
     * codes; an absent extra reads as UNDEFINED.
     */
    public static final int LOGIN = 1;
    public static final int REGISTER = 2;
    public static final int UNDEFINED = 0;
    public static final String REGISTER_OR_LOGIN_INTENT = "register_or_login_intent";

    @Override
    @CallSuper
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle("");

        restApi = new RestApi(intent.getStringExtra(getString(R.string.key_apphash)),
                intent.getStringExtra(getString(R.string.key_language)),
                this);

        // A value of 0, or a missing extra, shows the choice screen; 1 shows the login form and 2
        // the registration form. Any other value adds no fragment and leaves the content empty.
        switch (intent.getIntExtra(REGISTER_OR_LOGIN_INTENT, UNDEFINED)) {
            case UNDEFINED:
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, new FragmentSignOrRegister()).commit();
                break;
            case LOGIN:
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, new FragmentLogin()).commit();
                break;
            case REGISTER:
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, new FragmentRegister()).commit();
                break;
        }
    }

    public void loginUser(final String login, final String password, final LoginProcess loginProcess) {
        restApi.loginUser(login, password, new RestApi.Connection() {
            @Override
            public void onConnected(CallResult callResult) {
                // Code 0 marks success; the caller then receives result code REGISTER with an
                // empty intent.
                if (callResult.getCode() == 0) {
                    Intent returnIntent = new Intent();
                    AccountActivity.this.setResult(REGISTER, returnIntent);
                    AccountActivity.this.finish();
                } else {
                    loginProcess.onLoginFailed(callResult);
                }
            }
        });
    }

    public void registerUser(@NonNull final String login,
                             @NonNull final String email,
                             @NonNull final String password,
                             @Nullable String userName,
                             final RegistrationProcess registrationProcess) {
        restApi.createNewRegistration(login, email, password, userName, new RestApi.Connection() {
            @Override
            public void onConnected(CallResult callResult) {
                if (callResult.getCode() == 0) {
                    Log.i(TAG, "Registration ok!!!!");
                    Intent returnIntent = new Intent();
                    // The credentials go back under the keys from the sp_user_login and
                    // sp_user_password resources, with result code LOGIN, so the caller can read
                    // them back.
                    returnIntent.putExtra(getString(R.string.sp_user_login), login);
                    returnIntent.putExtra(getString(R.string.sp_user_password), password);
                    AccountActivity.this.setResult(LOGIN, returnIntent);
                    AccountActivity.this.finish();
                } else {
                    registrationProcess.onRegisterFailed(callResult);
                }
            }
        });
    }

    /**
     * These callbacks cover the failure path only; success is reported through the activity result
     * instead.
     */
    public interface RegistrationProcess {
        void onRegisterFailed(CallResult callResult);
    }

    public interface LoginProcess {
        void onLoginFailed(CallResult callResult);
    }
}
