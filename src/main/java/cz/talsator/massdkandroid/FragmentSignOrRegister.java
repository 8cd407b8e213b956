/*
 * Inflates a two-button chooser. Each click builds a new FragmentLogin or FragmentRegister and
 * swaps it into the activity's content container, which removes this fragment.
 */
package cz.talsator.massdkandroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lets the user choose between signing in and registering, and replaces itself with that form.
 */
public class FragmentSignOrRegister extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_or_register, container, false);

        view.findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new FragmentLogin());
            }
        });
        view.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new FragmentRegister());
            }
        });
        return view;
    }

    private void show(Fragment form) {
        // replace drops whatever fragment sits in android.R.id.content. No back-stack entry is
        // added, so Back does not return to the chooser. commit is asynchronous, which is why
        // AccountTest executes pending transactions before it looks up the fragment.
        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, form).commit();
    }
}
