/*
 * Tests for the cloud save commands, sent after taptap_init. The private send helper builds the
 * JSON parameters from alternating keys and values. It clears the recorded events, requires that
 * exactly one event comes back, and returns that command's _result event. server() calls
 * TapTapCloudSave directly with a proxy callback, so a test can create or delete archives behind
 * the manager's back, as another device or the server would.
 */
package com.cocos.game.cloud;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.cocos.game.AppActivity;
import com.cocos.game.ScriptSide;
import com.taptap.sdk.cloudsave.ArchiveData;
import com.taptap.sdk.cloudsave.ArchiveMetadata;
import com.taptap.sdk.cloudsave.TapTapCloudSave;
import com.taptap.sdk.cloudsave.internal.TapCloudSaveRequestCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.function.Consumer;

/** Cloud save as the scripts drive it: the app started, commands over the bridge after taptap_init. */
@RunWith(RobolectricTestRunner.class)
public class TapTapCloudSaveMgrTest {

    /**
     * This is the archive name the manager looks archives up by. createOnServer with this name
     * stands in for the game's own archive uploaded from elsewhere.
     */
    private static final String NAME = "mumu_island_save";

    private ScriptSide side;

    @Before
    public void start() throws Exception {
        ScriptSide.resetManagers();
        side = new ScriptSide();
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void saveCreatesTheArchiveThenUpdatesIt() throws Exception {
        side.send("taptap_init", "");
        String data = "{\"island\":\"沐沐\"}";
        JSONObject first = send("cloud_save", "data", data, "summary", "第三关", "playtime", 12);
        assertTrue(first.getBoolean("success"));
        // saveSize counts UTF-8 bytes, not characters. The data string has 15 characters, 13 ASCII
        // and two Chinese, and encodes to 13 + 2×3 = 19 bytes.
        assertEquals(data.getBytes(UTF_8).length, first.getInt("saveSize"));
        assertTrue(first.getLong("modifiedTime") > 0);
        JSONObject second = send("cloud_save", "data", "{}");
        assertEquals(first.getString("uuid"), second.getString("uuid"));
        // The update keeps the archive's uuid but replaces its file, so the fileId changes.
        assertNotEquals(first.getString("fileId"), second.getString("fileId"));
        assertEquals(1, listed().getJSONArray("list").length());
    }

    @Test
    public void listShowsTheArchives() throws Exception {
        side.send("taptap_init", "");
        JSONObject empty = listed();
        assertTrue(empty.getBoolean("success"));
        assertFalse(empty.getBoolean("hasArchive"));
        String uuid = send("cloud_save", "data", "x", "playtime", 12).getString("uuid");
        JSONObject list = listed();
        JSONObject item = list.getJSONArray("list").getJSONObject(0);
        assertTrue(list.getBoolean("hasArchive"));
        assertEquals(uuid, item.getString("uuid"));
        assertEquals(12, item.getInt("playtime"));
    }

    @Test
    public void loadReturnsTheSavedDataWithNonAsciiText() throws Exception {
        side.send("taptap_init", "");
        String data = "{\"island\":\"沐沐风海岛\",\"level\":3}";
        send("cloud_save", "data", data);
        JSONObject item = listed().getJSONArray("list").getJSONObject(0);
        JSONObject loaded = send("cloud_load", "uuid", item.getString("uuid"), "fileId", item.getString("fileId"));
        assertTrue(loaded.getBoolean("success"));
        // Data with non-ASCII text comes back unchanged.
        assertEquals(data, loaded.getString("data"));
    }

    @Test
    public void deleteRemovesTheArchiveAndIsSkippedWithNothingKnown() throws Exception {
        side.send("taptap_init", "");
        // With no archive known yet, a delete reports success with skipped set and makes no
        // request.
        JSONObject skipped = send("cloud_delete");
        assertTrue(skipped.getBoolean("success") && skipped.getBoolean("skipped"));
        send("cloud_save", "data", "x");
        JSONObject deleted = send("cloud_delete");
        assertTrue(deleted.getBoolean("success"));
        assertFalse(deleted.optBoolean("skipped"));
        // the delete forgot the uuid, so the next one makes no request
        assertTrue(send("cloud_delete").getBoolean("skipped"));
        assertEquals(0, listed().getJSONArray("list").length());
    }

    @Test
    public void mistakesAreRejectedWithTheirCodes() throws Exception {
        for (String command : new String[]{"cloud_save", "cloud_load", "cloud_list", "cloud_delete"}) {
            // Before init every command answers -2, whatever its parameters.
            assertEquals(command, -2, send(command, "data", "x", "uuid", "u", "fileId", "f").getInt("code"));
        }
        side.send("taptap_init", "");
        // Empty save data is rejected with -4. A load missing either uuid or fileId is rejected
        // with -7.
        assertEquals(-4, send("cloud_save", "data", "").getInt("code"));
        assertEquals(-7, send("cloud_load", "uuid", "u").getInt("code"));
        assertEquals(-7, send("cloud_load", "fileId", "f").getInt("code"));
        // None of the rejected commands created an archive.
        assertEquals(0, listed().getJSONArray("list").length());
    }

    @Test
    public void updateOfAnArchiveGoneFromTheServerGives404AndTheNextSaveCreates() throws Exception {
        side.send("taptap_init", "");
        String uuid = send("cloud_save", "data", "x").getString("uuid");
        // The archive is deleted on the server while the manager still remembers its uuid. The
        // next save therefore tries an update and gets 404, and the save after that creates a new
        // archive.
        server(c -> TapTapCloudSave.deleteArchive(uuid, c));
        JSONObject failed = send("cloud_save", "data", "y");
        assertFalse(failed.getBoolean("success"));
        assertEquals(404, failed.getInt("code"));
        JSONObject created = send("cloud_save", "data", "z");
        assertTrue(created.getBoolean("success"));
        assertNotEquals(uuid, created.getString("uuid"));
    }

    @Test
    public void summaryAndExtraAreDefaultedAndCut() throws Exception {
        side.send("taptap_init", "");
        send("cloud_save", "data", "x");
        JSONObject item = listed().getJSONArray("list").getJSONObject(0);
        // When they are not given, the summary defaults to this text and extra defaults to "{}".
        assertEquals("沐沐风海岛存档", item.getString("summary"));
        assertEquals("{}", item.getString("extra"));
        String summary = "岛".repeat(60);
        String extra = "e".repeat(1000);
        // Only the first 60 summary characters and 1000 extra characters are kept, so the extra
        // tail on each is cut off.
        send("cloud_save", "data", "x", "summary", summary + "尾", "extra", extra + "tail");
        item = listed().getJSONArray("list").getJSONObject(0);
        assertEquals(summary, item.getString("summary"));
        assertEquals(extra, item.getString("extra"));
    }

    @Test
    public void listAndSaveFindTheArchiveByNameAmongOthers() throws Exception {
        side.send("taptap_init", "");
        // An archive with a different name is on the server too, and the list must pick out the
        // one with NAME.
        createOnServer("other_game_save");
        String ours = createOnServer(NAME);
        // the list remembers our archive, so a delete without uuid removes it
        assertTrue(listed().getBoolean("hasArchive"));
        // The delete has no uuid, so it uses the one the list just found and is not skipped.
        assertFalse(send("cloud_delete").optBoolean("skipped"));
        assertFalse(listed().getBoolean("hasArchive"));
        // with the uuid unknown, save looks it up by name and updates it
        String again = createOnServer(NAME);
        // The save knows no uuid, so it finds the archive named NAME and updates it instead of
        // creating one. The list then holds the other game's archive and this one, two in all.
        assertEquals(again, send("cloud_save", "data", "x").getString("uuid"));
        assertEquals(2, listed().getJSONArray("list").length());
        assertNotEquals(ours, again);
    }

    @Test
    public void listThatNoLongerShowsTheArchiveMakesTheNextSaveCreate() throws Exception {
        side.send("taptap_init", "");
        String uuid = send("cloud_save", "data", "x").getString("uuid");
        server(c -> TapTapCloudSave.deleteArchive(uuid, c));
        // A list without the remembered archive makes the manager drop it, so the following save
        // creates a new one.
        assertFalse(listed().getBoolean("hasArchive"));
        JSONObject created = send("cloud_save", "data", "y");
        assertTrue(created.getBoolean("success"));
        assertNotEquals(uuid, created.getString("uuid"));
    }

    /** Sends a command with the given params and returns its only result event. */
    private JSONObject send(String command, Object... keysAndValues) throws Exception {
        JSONObject params = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Keys and values alternate. An odd number of arguments runs past the end of the
            // array.
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        side.events.clear();
        side.send(command, params.toString());
        // Exactly one event must arrive for each command.
        assertEquals(1, side.events.size());
        return side.last(command + "_result");
    }

    private JSONObject listed() throws Exception {
        return send("cloud_list");
    }

    /** Another device's upload, straight to the server. */
    private String createOnServer(String name) throws Exception {
        File file = File.createTempFile("archive", ".json");
        Files.write(file.toPath(), "{}".getBytes(UTF_8));
        ArchiveMetadata metadata = new ArchiveMetadata(name, "s", "{}", 0);
        // The first callback argument is cast to ArchiveData, which holds for a successful create.
        return ((ArchiveData) server(c -> TapTapCloudSave.createArchive(metadata, file.getPath(), "", c))).getUuid();
    }

    /** Calls the server directly and returns the first argument of its answer. */
    private static Object server(Consumer<TapCloudSaveRequestCallback> call) {
        Object[] answer = new Object[1];
        // The proxy stores the first argument of whichever callback method is invoked, on success
        // and on failure alike.
        call.accept((TapCloudSaveRequestCallback) Proxy.newProxyInstance(TapCloudSaveRequestCallback.class.getClassLoader(),
                new Class<?>[]{TapCloudSaveRequestCallback.class}, (proxy, method, args) -> answer[0] = args[0]));
        // Settling lets the callback run before the answer is read. If the callback never fires,
        // the answer stays null.
        ScriptSide.settle();
        return answer[0];
    }
}
