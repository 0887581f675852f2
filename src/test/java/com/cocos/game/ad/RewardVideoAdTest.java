/*
 * Tests for the rewarded video ad commands sent over the bridge. The private send helper keeps
 * settling until the total count of recorded events reaches the number asked for, because the ad
 * SDK answers over several background hops. Log-based tests read Robolectric's ShadowLog for the
 * mediation classes' tags and poll for a bounded time, since those lines are written from other
 * threads.
 */
package com.cocos.game.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cocos.game.AppActivity;
import com.cocos.game.ScriptSide;
import com.tapsdk.tapad.group.config.MediationCompositionRoot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Rewarded video ads as the game's scripts drive them over the bridge. */
@RunWith(RobolectricTestRunner.class)
public class RewardVideoAdTest {

    /**
     * These are the init parameters shared by every test; the expected replies below are compared
     * as whole JSON strings.
     */
    private static final String INIT = "{\"privacyAccepted\":true,\"openId\":\"u1\"}";
    private static final String LOADED = "{\"success\":true,\"code\":0,\"message\":\"\"}";
    private static final String NOT_INITIALIZED = "{\"success\":false,\"code\":-1,\"message\":\"广告SDK未初始化\"}";

    private ScriptSide side;
    private ActivityController<AppActivity> activity;

    @Before
    public void startApp() throws Exception {
        ScriptSide.resetManagers();
        side = new ScriptSide();
        activity = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void initSucceedsThenPreloadsAndRepeatSaysAlreadyInitialized() {
        // The two events are the init result and the preload that init starts on its own.
        send("ad_init", INIT, 2);
        assertEquals(List.of("ad_init_result", "ad_reward_load_result"), side.names());
        assertEquals(LOADED, side.last("ad_init_result").toString());
        assertEquals(LOADED, side.last("ad_reward_load_result").toString());

        // The count is cumulative because events were not cleared: the two earlier events plus the
        // repeat init reply make three.
        send("ad_init", INIT, 3);
        assertEquals("already_initialized", side.last("ad_init_result").optString("message"));
    }

    @Test
    public void loadWhileAnAdIsLoadedAnswersCached() {
        send("ad_init", INIT, 2);
        // The two events from init plus the load reply give three. The load answers "cached"
        // because the preloaded ad is still held.
        send("ad_reward_load", "", 3);
        assertEquals("{\"success\":true,\"code\":0,\"message\":\"cached\"}",
                side.last("ad_reward_load_result").toString());
    }

    @Test
    public void showPlaysTheCachedAdRewardsAndLoadsAFreshOne() {
        send("ad_init", INIT, 2);
        // Clearing the events makes names() show only the show sequence: show, close, then a fresh
        // load.
        side.events.clear();
        send("ad_reward_show", "", 3);
        assertEquals(List.of("ad_reward_show", "ad_reward_close", "ad_reward_load_result"), side.names());
        assertEquals("{\"rewardVerify\":true,\"rewardAmount\":1,\"rewardName\":\"奖励\"}",
                side.last("ad_reward_close").toString());
        assertEquals(LOADED, side.last("ad_reward_load_result").toString());
    }

    @Test
    public void showWithNoCachedAdLoadsFirstThenPlays() {
        send("ad_init", INIT, 2);
        // Attaching a new activity drops the cached ad.
        Robolectric.buildActivity(AppActivity.class).setup();
        side.events.clear();
        // Four events: a load first, because the new activity dropped the cached ad, then show,
        // close and the reload.
        send("ad_reward_show", "", 4);
        assertEquals(List.of("ad_reward_load_result", "ad_reward_show", "ad_reward_close",
                "ad_reward_load_result"), side.names());
    }

    @Test
    public void loadAndShowAnswerNotInitializedBeforeInitAndWhileNoActivityIsAttached() {
        assertNotInitialized();
        // assertNotInitialized left two results (load and show), so init and its preload bring the
        // total to four.
        send("ad_init", INIT, 4);
        // With the activity destroyed, load and show answer "not initialized" again, even though
        // init has run.
        activity.destroy();
        assertNotInitialized();

        Robolectric.buildActivity(AppActivity.class).setup();
        side.events.clear();
        // Once a new activity is attached, a load succeeds without a second init.
        send("ad_reward_load", "", 1);
        assertEquals(LOADED, side.last("ad_reward_load_result").toString());
    }

    private void assertNotInitialized() {
        side.events.clear();
        side.send("ad_reward_load", "");
        side.send("ad_reward_show", "");
        // The load and the show both get the same not-initialized JSON, each under its own result
        // event.
        assertEquals(NOT_INITIALIZED, side.last("ad_reward_load_result").toString());
        assertEquals(NOT_INITIALIZED, side.last("ad_reward_show_result").toString());
    }

    @Test
    public void globalSettingsReachThePublishedTapAdapter() throws Exception {
        send("ad_init", INIT, 2);
        MediationCompositionRoot.getInstance().putMediaGlobalSettings("app_key", "k-global");
        assertTrue(awaitLog("TapAdapter", "updateGlobalSettings app_key=k-global"));
    }

    @Test
    public void firstLoadOfAnInitClaimsTheDeferredAdaptersOnce() throws Exception {
        send("ad_init", INIT, 2);
        // The count of five is the init result and preload (two) plus show, close and reload
        // (three).
        send("ad_reward_show", "", 5);
        List<String> claims = logs("MediationRuntimeCore", "claimDeferredAdapters");
        assertTrue(claims.toString(), claims.size() >= 2);
        // The regex keeps only the "epoch=N" part of the first claim line. For example,
        // "claimDeferredAdapters epoch=3, claimed=true" gives "epoch=3".
        String epoch = claims.get(0).replaceAll(".*(epoch=\\d+),.*", "$1");
        List<String> expected = new ArrayList<>(Collections.nCopies(claims.size(),
                "claimDeferredAdapters " + epoch + ", claimed=false"));
        // Every claim line must carry the same epoch, and only the first may have claimed=true.
        expected.set(0, "claimDeferredAdapters " + epoch + ", claimed=true");
        assertEquals(expected, claims);
        // Only the claiming load goes on to register the deferred adapters.
        String update = "updateDeferredAdapterFacts " + epoch + ",";
        assertTrue(awaitLog("MediationRuntimeCore", update));
        // Settling again before counting means a late second registration would still be caught.
        ScriptSide.settle();
        assertEquals(1, logs("MediationRuntimeCore", update).size());
    }

    /** The ad SDK answers over several background hops, so wait a bounded time for the events. */
    private void send(String command, String data, int events) {
        side.send(command, data);
        // This allows at most 100 extra settle calls. If the count is never reached, it returns
        // without an error and leaves the failure to the assertions that follow.
        for (int round = 0; round < 100 && side.events.size() < events; round++) {
            ScriptSide.settle();
        }
    }

    private static List<String> logs(String tag, String text) {
        List<String> found = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                found.add(item.msg);
            }
        }
        return found;
    }

    /** Background hops log from their own threads, so wait a bounded time for them. */
    private static boolean awaitLog(String tag, String text) throws InterruptedException {
        // The poll gives up after 500 rounds of 10 ms each, about five seconds.
        for (int round = 0; round < 500 && logs(tag, text).isEmpty(); round++) {
            Thread.sleep(10);
        }
        return !logs(tag, text).isEmpty();
    }
}
