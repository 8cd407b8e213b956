/*
 * Login form fragment that reads the name and password fields when sign-in is tapped and hands
 * them to the host activity's loginUser. Success is handled by the activity finishing, so only
 * failures come back here, where the server message is shown as a toast.
 */
package cz.talsator.massdkandroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cz.talsator.massdkandroid.Rest.CallResult;

public class FragmentLogin extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_login, container, false);

        final EditText name = (EditText) view.findViewById(R.id.name);
        final EditText password = (EditText) view.findViewById(R.id.password);
        ImageView logo = (ImageView) view.findViewById(R.id.logo);

        view.findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host must be an AccountActivity, or this cast throws.
                final AccountActivity activity = (AccountActivity) getActivity();
                // The field text is read at tap time, and empty strings are sent as they are, with
                // no check here.
                activity.loginUser(name.getText().toString(), password.getText().toString(),
                        new AccountActivity.LoginProcess() {
                    @Override
                    public void onLoginFailed(final CallResult callResult) {
                        // The message is posted to the UI thread so the Toast is created there,
                        // whatever thread delivers the callback. The activity that sent the
                        // request is used, as the fragment may be detached by then.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, callResult.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });
        return view;
    }
}
