/*
 * Test helper that stands in for the Cocos scripts. Its constructor registers a bridge listener
 * that records each event name and data pair. send pushes a command and then settles the main
 * looper and background work. all, last and names query the recorded events. resetManagers uses
 * reflection to clear the static manager singletons and the TapTap SDK's static state, and the
 * tests call it before creating a ScriptSide or building the activity.
 */
package com.cocos.game;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cocos.lib.JsbBridge;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.compliance.TapTapCompliance;
import com.taptap.sdk.core.TapTapSdk;
import com.taptap.sdk.login.TapTapLogin;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the Cocos scripts' side of the bridge: sends commands, records the events that come back,
 * and lets the main looper and the background work settle in between.
 */
public final class ScriptSide {

    /**
     * Events can arrive from background work while a test iterates the list, so a copy-on-write
     * list keeps that iteration from failing.
     */
    public final List<String[]> events = new CopyOnWriteArrayList<>();

    public ScriptSide() {
        JsbBridge.setScriptListener((event, data) -> events.add(new String[]{event, data}));
    }

    /**
     * Fresh managers and TapTap services for a new test; the JVM keeps static state between tests.
     */
    public static void resetManagers() throws Exception {
        for (Class<?> type : new Class<?>[]{SdkDispatcher.class, TaptapLoginMgr.class, TapUpdateMgr.class,
                com.cocos.game.ad.DirichletAdMgr.class, com.cocos.game.cloud.TapTapCloudSaveMgr.class}) {
            // This nulls the static instance field of each manager, so no singleton survives from
            // an earlier test.
            staticField(type, "instance").set(null, null);
        }
        staticField(TapTapSdk.class, "initialized").set(null, false);
        staticField(TapTapLogin.class, "currentAccount").set(null, null);
        ((Collection<?>) staticField(TapTapSdk.class, "callbacks").get(null)).clear();
        ((Collection<?>) staticField(TapTapCompliance.class, "callbacks").get(null)).clear();
        ((Map<?, ?>) staticField(TapTapCloudSave.class, "archives").get(null)).clear();
        ((Map<?, ?>) staticField(TapTapCloudSave.class, "contents").get(null)).clear();
    }

    /**
     * getDeclaredField looks only at fields declared on that exact class, and setAccessible lets
     * the code reach private ones.
     */
    private static Field staticField(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public void send(String command, String data) {
        JsbBridge.sendToNative(command, data);
        settle();
    }

    /** Runs main-looper work until nothing has run for a while, so background hops finish too. */
    public static void settle() {
        // quiet counts back-to-back rounds in which the looper was already idle. The loop stops
        // after 20 such rounds, about 200 ms of sleeping, or after 500 rounds in total. A round
        // that found work pending sets quiet back to 0, so background threads get time to post
        // their results before settle returns.
        int quiet = 0;
        for (int round = 0; round < 500 && quiet < 20; round++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // The interrupt flag is set again before returning, so the caller can still see
                // it.
                return;
            }
            quiet = busy ? 0 : quiet + 1;
        }
    }

    /**
     * Matches are returned in the order they arrived. Data that is not JSON fails the test and
     * names the event.
     */
    public List<JSONObject> all(String event) {
        List<JSONObject> found = new ArrayList<>();
        for (String[] e : events) {
            if (e[0].equals(event)) {
                try {
                    found.add(new JSONObject(e[1]));
                } catch (Exception bad) {
                    throw new AssertionError(event + " carried no JSON: " + e[1]);
                }
            }
        }
        return found;
    }

    public JSONObject last(String event) {
        List<JSONObject> found = all(event);
        if (found.isEmpty()) {
            // The failure message lists every event name received, to show what arrived instead.
            throw new AssertionError("no " + event + " among " + names());
        }
        return found.get(found.size() - 1);
    }

    public List<String> names() {
        List<String> names = new ArrayList<>();
        for (String[] e : events) {
            names.add(e[0]);
        }
        return names;
    }
}
