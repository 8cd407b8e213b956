/*
 * Checks what a REST call and the promotion load report when the server cannot be reached. The
 * login call gives code 300 with the library's rest_fail text, and the host's menu ends up with no
 * promotion.
 */
package cz.talsator.massdkandroid;

import static cz.talsator.massdkandroid.HostSupport.PASSWORD;
import static cz.talsator.massdkandroid.HostSupport.call;
import static cz.talsator.massdkandroid.HostSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.talsator.massdkandroid.Rest.CallResult;
import cz.talsator.massdkandroid.example.ExampleHostActivity;

/**
 * Runs on its own, with the server's host names pointed where nothing listens.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    @Test
    public void unreachableServerGivesCode300() throws Exception {
        ExampleHostActivity host = HostSupport.startHost();
        CallResult result = call(c -> HamburgerMenu.getRestApi(context()).loginUser("anyone", PASSWORD, c));
        // Code 300 with the rest_fail string is the expected report for an unreachable server.
        assertEquals(300, result.getCode());
        assertEquals(context().getString(R.string.rest_fail), result.getMessage());
        // The promotion request fails as well, so none is set.
        assertNull(host.menu.promotion);
    }
}
