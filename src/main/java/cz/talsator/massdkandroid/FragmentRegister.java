/*
 * Registration form fragment: when register is tapped it checks that both password fields match,
 * then passes the login, email and password to the host AccountActivity's registerUser. Success
 * finishes the activity; on failure the server message is shown as a toast.
 */
package cz.talsator.massdkandroid;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cz.talsator.massdkandroid.Rest.CallResult;

public class FragmentRegister extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mai_activity_register, container, false);

        final EditText etLogin = (EditText) view.findViewById(R.id.name);
        final EditText etEmail = (EditText) view.findViewById(R.id.email);
        final EditText etPassword1 = (EditText) view.findViewById(R.id.password1);
        final EditText etPassword2 = (EditText) view.findViewById(R.id.password2);
        LinearLayout bRegister = (LinearLayout) view.findViewById(R.id.register);
        ImageView logo = (ImageView) view.findViewById(R.id.logo);

        bRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The passwords are compared as exact strings; on a mismatch nothing is sent and
                // both fields show the same error.
                if (!etPassword1.getText().toString().equals(etPassword2.getText().toString())) {
                    (((TextInputLayout) etPassword1.getParent())).setError(getString(R.string.password_error));
                    (((TextInputLayout) etPassword2.getParent())).setError(getString(R.string.password_error));
                } else {
                    final String login = etLogin.getText().toString();
                    final String email = etEmail.getText().toString();
                    // Only the first password is sent, since it equals the second at this point.
                    final String paswd = etPassword1.getText().toString();
                    // The host must be an AccountActivity, or this cast throws.
                    final AccountActivity activity = (AccountActivity) getActivity();
                    // No user name is collected here, so null is passed for the optional argument.
                    activity.registerUser(login, email, paswd, null,
                            new AccountActivity.RegistrationProcess() {
                        @Override
                        public void onRegisterFailed(final CallResult callResult) {
                            // The message is posted to the UI thread so the Toast is created
                            // there, whatever thread delivers the callback. The activity that sent
                            // the request is used, as the fragment may be detached by then.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity, callResult.getMessage(), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    });
                }
            }
        });
        return view;
    }
}
