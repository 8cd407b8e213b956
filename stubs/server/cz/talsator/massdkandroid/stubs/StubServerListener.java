/*
 * Starts the REST API stand-in (RestServer) in the test JVM before any test, so before Robolectric
 * installs its security provider. Surefire registers it as a listener; the keystore and catalogue
 * paths come from its system properties. It also names the VM as a device does, so that Retrofit
 * delivers its callbacks on the main thread there as on Android.
 */
package cz.talsator.massdkandroid.stubs;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class StubServerListener extends RunListener {
    @Override
    public void testRunStarted(Description description) throws Exception {
        System.setProperty("java.vm.name", "Dalvik");
        RestServer.start(System.getProperty("stub.keystore"), System.getProperty("stub.data"));
    }
}
