/*
 * Robolectric tests that drive TapTap init, login, login status, logout, compliance results and
 * the update check through ScriptSide, with fresh managers in each test. Most tests send commands
 * and inspect the reply events. Others invoke TapTapCompliance.report or a LoginCallback directly
 * to act as the SDK calling back, then settle so the replies reach the recorded events.
 */
package com.cocos.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cocos.lib.JsbBridge;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.kit.internal.exception.TapTapException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * TapTap init, sign-in, login status, logout, anti-addiction results and the update check, as the
 * scripts drive them over the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class TaptapLoginTest {

    private static final String LOGIN_RESULT = "taptap_login_result";
    private static final String COMPLIANCE_RESULT = "taptap_compliance_result";

    private ScriptSide side;

    @Before
    public void startApp() throws Exception {
        ScriptSide.resetManagers();
        side = new ScriptSide();
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void initSucceedsOnceWithOneAutomaticUpdateCheck() throws Exception {
        side.send("taptap_init", "");
        JSONObject init = side.last("taptap_init_result");
        assertTrue(init.getBoolean("success"));
        assertEquals(0, init.getInt("errorCode"));
        // A successful init also runs an automatic update check, tagged with from "init".
        assertEquals("init", side.last("update_check_result").getString("from"));

        side.send("taptap_init", "");
        assertEquals("already_initialized", side.last("taptap_init_result").getString("errorMessage"));
        // The repeated init is refused with already_initialized and does not start a second update
        // check, so the count stays at 1.
        assertEquals(1, side.all("update_check_result").size());
    }

    @Test
    public void loginBeforeInitFails() throws Exception {
        side.send("taptap_login", "");
        JSONObject login = side.last(LOGIN_RESULT);
        assertFalse(login.getBoolean("success"));
        assertEquals("sdk_not_initialized", login.getString("errorMessage"));
    }

    @Test
    public void loginReportsAccountThenComplianceAndReusesTheSession() throws Exception {
        side.send("taptap_init", "");
        side.send("taptap_login", "");
        JSONObject login = side.last(LOGIN_RESULT);
        assertTrue(login.getBoolean("success"));
        for (String key : new String[]{"openId", "unionId", "name", "avatar"}) {
            // The key serves as the assertion message, and each account field must be non-empty.
            assertNotEquals(key, "", login.getString(key));
        }
        JSONObject compliance = side.last(COMPLIANCE_RESULT);
        assertTrue(compliance.getBoolean("success"));
        // Signing in also produces a compliance result: code 500 with the reason login_success.
        assertEquals(500, compliance.getInt("code"));
        assertEquals("login_success", compliance.getString("reason"));

        side.send("taptap_login", "");
        // The second login reports the same openId, so the existing session is reused instead of a
        // new account being made.
        assertEquals(login.getString("openId"), side.last(LOGIN_RESULT).getString("openId"));
    }

    @Test
    public void checkLoginReportsTheSignedInAccount() throws Exception {
        side.send("taptap_init", "");
        side.send("taptap_login", "");
        JSONObject login = side.last(LOGIN_RESULT);
        side.send("taptap_check_login", "");
        JSONObject status = side.last("taptap_login_status");
        assertTrue(status.getBoolean("login"));
        assertEquals(login.getString("openId"), status.getString("openId"));
        assertEquals(login.getString("unionId"), status.getString("unionId"));
    }

    @Test
    public void logoutEndsTheSession() throws Exception {
        side.send("taptap_init", "");
        side.send("taptap_login", "");
        side.send("taptap_logout", "");
        assertTrue(side.last("taptap_logout_result").getBoolean("success"));
        side.send("taptap_check_login", "");
        assertFalse(side.last("taptap_login_status").getBoolean("login"));
    }

    @Test
    public void updateCheckFromScriptsRunsAfterTheAutomaticOne() throws Exception {
        side.send("taptap_init", "");
        side.send("update_check", "");
        JSONObject update = side.last("update_check_result");
        assertTrue(update.getBoolean("success"));
        assertEquals("js", update.getString("from"));
        // The update_check result sent from the scripts carries from "js" and an empty message.
        assertEquals("", update.getString("message"));
    }

    @Test
    public void updateCheckBeforeInitLeavesTheAutomaticCheckToRun() throws Exception {
        side.send("update_check", "");
        side.send("taptap_init", "");
        List<JSONObject> checks = side.all("update_check_result");
        // The manual check before init gives the first result, and init still runs its own check
        // afterwards, so there are two results and the second is from "init".
        assertEquals(2, checks.size());
        assertEquals("init", checks.get(1).getString("from"));
    }

    @Test
    public void eachComplianceCodeReachesScriptsWithItsReason() throws Exception {
        side.send("taptap_init", "");
        // codes and reasons are parallel arrays. Code 7 has no reason of its own and maps to
        // "unknown", and only 500 counts as success.
        int[] codes = {500, 1000, 1001, 9002, 1030, 1050, 1100, 1200, 7};
        String[] reasons = {"login_success", "exited", "switch_account", "real_name_stop",
                "period_restrict", "duration_limit", "age_limit", "network_error", "unknown"};
        for (int i = 0; i < codes.length; i++) {
            TapTapCompliance.report(codes[i], Collections.<String, Object>emptyMap());
            ScriptSide.settle();
            JSONObject result = side.last(COMPLIANCE_RESULT);
            assertEquals(codes[i], result.getInt("code"));
            assertEquals(reasons[i], result.getString("reason"));
            assertEquals(codes[i] == 500, result.getBoolean("success"));
        }
        // Each report yields exactly one compliance event, with none duplicated or dropped.
        assertEquals(codes.length, side.all(COMPLIANCE_RESULT).size());
    }

    @Test
    public void initWhileInitInFlightAnswersSdkInitializing() throws Exception {
        // Both commands are sent without settling in between, so the second arrives while the
        // first init is still running. Its sdk_initializing refusal is therefore recorded before
        // the first init's success.
        JsbBridge.sendToNative("taptap_init", "");
        JsbBridge.sendToNative("taptap_init", "");
        ScriptSide.settle();
        List<JSONObject> inits = side.all("taptap_init_result");
        assertEquals(2, inits.size());
        assertFalse(inits.get(0).getBoolean("success"));
        assertEquals("sdk_initializing", inits.get(0).getString("errorMessage"));
        assertTrue(inits.get(1).getBoolean("success"));
        // Only the init that completed runs the automatic update check.
        assertEquals(1, side.all("update_check_result").size());
    }

    @Test
    public void loginCancelAndFailureReportAndLetANewLoginStart() throws Exception {
        side.send("taptap_init", "");
        TaptapLoginMgr mgr = TaptapLoginMgr.getInstance();

        // The callback is invoked without any real sign-in UI, so the in-progress flag is set by
        // hand to match what the manager would hold.
        mgr.loggingIn = true; // a sign-in is on screen
        new LoginCallback(mgr).onCancel();
        ScriptSide.settle();
        JSONObject cancel = side.last(LOGIN_RESULT);
        // result 2 marks a cancel, and result 1 (checked below) marks a failure.
        assertEquals(2, cancel.getInt("result"));
        assertTrue(cancel.getBoolean("cancel"));
        assertFalse(cancel.getBoolean("success"));
        // A new login succeeding right after the cancel shows that the cancel let another sign-in
        // start.
        side.send("taptap_login", "");
        assertTrue(side.last(LOGIN_RESULT).getBoolean("success"));

        mgr.loggingIn = true;
        new LoginCallback(mgr).onFail(new TapTapException("network down"));
        ScriptSide.settle();
        JSONObject fail = side.last(LOGIN_RESULT);
        assertEquals(1, fail.getInt("result"));
        assertFalse(fail.getBoolean("cancel"));
        assertEquals("network down", fail.getString("errorMessage"));
        side.send("taptap_login", "");
        assertTrue(side.last(LOGIN_RESULT).getBoolean("success"));
    }
}
