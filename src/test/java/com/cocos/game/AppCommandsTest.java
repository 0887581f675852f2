/*
 * Robolectric tests that send commands through ScriptSide and check the activity's requested
 * orientation, the intents it starts and the reply events. Each test first clears the static
 * managers, then builds a fresh AppActivity for the commands to act on. The last test shows that
 * each command prefix is routed to its own manager and that the manager's reply comes back.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app_ commands and the prefix routing of SdkDispatcher, driven over the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class AppCommandsTest {

    private ScriptSide side;
    private AppActivity activity;

    @Before
    public void startApp() throws Exception {
        ScriptSide.resetManagers();
        side = new ScriptSide();
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void setOrientationGivesSensorLandscapeOnlyForLandscape() {
        side.send("app_set_orientation", "{\"value\":\"landscape\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // Anything other than "landscape", including data that is not JSON, falls back to sensor
        // portrait.
        side.send("app_set_orientation", "not json");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        side.send("app_set_orientation", "{\"value\":\"landscape\"}");
        // Landscape is set first so the assertion proves that an unknown value switches the
        // orientation back, rather than leaving the earlier state in place.
        side.send("app_set_orientation", "{\"value\":\"upside_down\"}");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void openUrlStartsViewerInNewTask() {
        side.send("app_open_url", "{\"url\":\"https://example.com/news\"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.com/news", started.getDataString());
        // Only the new-task bit is masked out and compared, so any other flags on the intent do
        // not affect the check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void openUrlWithoutUrlStartsNothing() {
        side.send("app_open_url", "{}");
        // An empty url counts the same as a missing one: neither starts an activity.
        side.send("app_open_url", "{\"url\":\"\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void eachPrefixReachesItsManagerWhoseReplyComesBack() throws Exception {
        // Before taptap_init each manager answers with its own "not initialized" reply. The ad
        // manager uses code -1, and update_check still answers, tagged with from "js".
        side.send("taptap_check_login", "");
        assertEquals("sdk_not_initialized", side.last("taptap_login_status").getString("errorMessage"));
        side.send("ad_reward_load", "");
        assertEquals(-1, side.last("ad_reward_load_result").getInt("code"));
        side.send("cloud_list", "");
        assertEquals("sdk_not_initialized", side.last("cloud_list_result").getString("errorMessage"));
        side.send("update_check", "");
        assertEquals("js", side.last("update_check_result").getString("from"));
    }
}
