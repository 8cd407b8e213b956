package cz.talsator.massdkandroid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import cz.talsator.massdkandroid.Rest.CallResult;
import cz.talsator.massdkandroid.example.ExampleHostActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The example host started as Robolectric starts an app, and waits for the REST API stand-in.
 */
final class HostSupport {
    static final String PASSWORD = "secret-1";

    /**
     * Robolectric gives an activity's resources the JVM's own class loader, which cannot inflate the
     * framework's large progress drawable of the big banner; inflated once through the
     * application's resources, it is cached for every activity.
     */
    static ExampleHostActivity startHost() {
        new ProgressBar(context(), null, android.R.attr.progressBarStyleLarge);
        return Robolectric.buildActivity(ExampleHostActivity.class).setup().get();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds; replies arrive on other threads.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends one request and waits for its result.
     */
    static CallResult call(Consumer<RestApi.Connection> request) throws Exception {
        CompletableFuture<CallResult> result = new CompletableFuture<>();
        request.accept(result::complete);
        CallResult callResult = result.get(15, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return callResult;
    }

    /**
     * Registers a new account on the server.
     */
    static String newAccount() throws Exception {
        final String login = "user-" + UUID.randomUUID();
        call(c -> HamburgerMenu.getRestApi(context()).createNewRegistration(login, login + "@example.com", PASSWORD, null, c));
        return login;
    }

    static String logIn(String login) throws Exception {
        call(c -> HamburgerMenu.getRestApi(context()).loginUser(login, PASSWORD, c));
        return login;
    }

    static List<String> texts(View parent, int textId) {
        List<String> texts = new ArrayList<>();
        ViewGroup group = (ViewGroup) parent;
        for (int i = 0; i < group.getChildCount(); i++) {
            TextView text = (TextView) group.getChildAt(i).findViewById(textId);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    static String stored(int key) {
        return Utilities.load(context(), context().getString(key));
    }
}
