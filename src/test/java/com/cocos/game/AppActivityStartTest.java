/*
 * Starts the app once through AppHarness and checks the state startup leaves behind: the activity
 * is both AppActivity's static instance and GlobalObject's context, and a push token event has
 * already reached JS.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cocos.lib.GlobalObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityStartTest {
    @Test
    public void startReachesJsWithThePushToken() throws Exception {
        AppActivity activity = AppHarness.start();

        assertSame(activity, AppActivity.getInstance());
        assertSame(activity, GlobalObject.getContext());
        // The harness returns the last event of this name found in the bridge log, or null when
        // there is none, which is why it is checked before the fields are read.
        JSONObject event = AppHarness.event("firebase.push.token");
        assertNotNull("no firebase.push.token event reached JS", event);
        assertEquals("firebase", event.getString("module"));
        assertTrue(event.getJSONObject("data").getString("token").length() > 0);
    }
}
