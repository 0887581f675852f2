/*
 * Tests OaidHelper, the singleton that chooses between developer, cached, GMS and host-app
 * identifiers under the privacy policy. reset() runs before and after each test because the
 * helper, SafeSP, the policy's controller and OAIDFactory.gaid are all shared static state.
 * refreshAfterInterval moves Robolectric's clock past the last refresh before asking for one.
 * Background fetches are awaited by polling with a time limit.
 */
package com.tapsdk.tapad.internal.oaid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.oaid.sources.OaidSourceHelper;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.internal.storage.SafeSP;
import com.tapsdk.tapad.oaid.impl.GmsImpl;
import com.tapsdk.tapad.oaid.impl.OAIDCrypto;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class OaidHelperTest {

    /**
     * The helper's refresh interval outlives each test while Robolectric resets the clock, so every
     * refresh here runs later than the one before it.
     */
    private static long refreshClockMs = Duration.ofDays(1000).toMillis();

    /**
     * The shared instance, so every setting a test changes must be undone in reset().
     */
    private final OaidHelper helper = OaidHelper.getInstance();
    private Application app;

    @Before
    @After
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        // Points the holder at this test's application, so code that reads AppContextHolder sees
        // the same context as SafeSP.
        AppContextHolder.appContext = app;
        SafeSP.initialize(app);
        AndroidPrivacyPolicy.setCustomController(null);
        helper.setGaidCollectionAllowed(false);
        helper.setDeveloperOaid("");
        // Clears any GAID a GMS fetch left behind, so a stale value cannot answer for the next
        // test.
        OAIDFactory.gaid = null;
    }

    @Test
    public void developerOaidWinsOverSourcesAndBlankOrZeroValuesAreDropped() {
        helper.setGaidCollectionAllowed(true);
        OaidSourceHelper.getFactory(app).setGaid("gaid-oaid");
        helper.setDeveloperOaid(" dev-oaid ");
        assertEquals("dev-oaid", helper.getOaid());
        helper.setDeveloperOaid("00000000-0000-0000-0000-000000000000");
        assertEquals("gaid-oaid", helper.getOaid());
        helper.setDeveloperOaid("dev-oaid");
        // A blank value clears the earlier developer id instead of being ignored.
        helper.setDeveloperOaid("   ");
        assertEquals("gaid-oaid", helper.getOaid());
    }

    @Test
    public void customOaidIsKeptEncryptedInPlaceOfThePlainEntry() throws Exception {
        SafeSP sp = SafeSP.getSP("tap_cache");
        sp.putString("oaid", "old-oaid");
        helper.cacheCustomOaid(" custom-oaid ");
        assertEquals("custom-oaid", helper.getOaid());
        assertEquals("", sp.getString("oaid", ""));
        // Sealed with the package's key, IV first.
        String stored = sp.getString("td_c7", "");
        // Layout: the first 12 bytes are the GCM nonce; the rest is ciphertext followed by the
        // 128-bit tag that GCMParameterSpec(128, ...) names.
        byte[] sealed = Base64.decode(stored, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(OAIDCrypto.deriveKey(app.getPackageName()), "AES"),
                new GCMParameterSpec(128, sealed, 0, 12));
        assertEquals("custom-oaid",
                new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8));

        // An empty custom value leaves the sealed entry byte for byte as it was.
        helper.cacheCustomOaid("");
        assertEquals(stored, sp.getString("td_c7", ""));
    }

    @Test
    public void refreshFillsTheSourcesInTheBackgroundOncePerInterval() throws Exception {
        // Any id stops later fallback fetches and the singleton keeps a host app id for good, so
        // the lone legacy value is read by a fresh helper.
        SafeSP sp = SafeSP.getSP("tap_cache");
        sp.putString("oaid", "legacy-oaid");
        Constructor<OaidHelper> constructor = OaidHelper.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // The reflective constructor gives a helper with none of the singleton's kept state.
        OaidHelper fresh = constructor.newInstance();
        fresh.prefetchAllOaids(app);
        // await gives up silently after 5 s, so a timeout shows up as the equality check failing
        // and not as a hang.
        await(() -> !fresh.getOaid().isEmpty());
        assertEquals("legacy-oaid", fresh.getOaid());
        sp.remove("oaid");

        // Shadow-installed packages, so the GMS and host-app presence checks find them.
        install("com.google.android.gms");
        install("com.taptap");
        helper.setGaidCollectionAllowed(true);
        refreshAfterInterval(null);
        await(() -> !helper.getGaid().isEmpty());
        String[] gmsId = new String[1];
        // gmsId is read right after doGet, so this check expects GmsImpl to answer before doGet
        // returns.
        new GmsImpl(app).doGet(new OaidRequestCallback(0) {
            @Override
            public void onOAIDGetComplete(String oaid) {
                gmsId[0] = oaid;
            }

            @Override
            public void onOAIDGetError(Exception e) {
            }
        });
        assertEquals(gmsId[0], helper.getGaid());
        assertEquals(gmsId[0], helper.getOaid());

        // Once GAID collection is disallowed, the id that remains is the one from the host app,
        // which is compared with the host client's own answer below.
        helper.setGaidCollectionAllowed(false);
        await(() -> !helper.getOaid().isEmpty());
        String[] hostId = new String[1];
        new ExpOAIDClient().fetchOAID((result, oaid) -> hostId[0] = oaid, app);
        assertEquals(hostId[0], helper.getOaid());

        AtomicInteger asked = new AtomicInteger();
        // No clock move since the last refresh, so the refresh still falls within the interval and
        // the controller's getDevOaid is never consulted.
        helper.refreshForAdRequest(app, controller(true, "later-oaid", asked));
        assertEquals(0, asked.get());
    }

    @Test
    public void deniedOaidAnswersEmptyAndResultsFromAnOlderPolicyAreDropped() {
        helper.setDeveloperOaid("dev-oaid");
        helper.setGaidCollectionAllowed(true);
        OaidSourceHelper.getFactory(app).setGaid("gaid-oaid");
        AtomicInteger asked = new AtomicInteger();
        // A controller that forbids OAID use, yet offers a value, to prove that the value is never
        // read.
        TapAdCustomController denying = controller(false, "denied-oaid", asked);
        AndroidPrivacyPolicy.setCustomController(denying);
        refreshAfterInterval(denying);
        assertEquals(0, asked.get());
        // Denial hides every value, including the developer OAID set above and the GAID.
        assertEquals("", helper.getOaid());
        assertEquals("", helper.getGaid());
        assertEquals("", helper.getOaidManufacturer());
        assertEquals("", helper.getSnapshot().getDeveloperOaid());

        AndroidPrivacyPolicy.setCustomController(null);
        // With consent back, a refresh takes the controller's developer OAID.
        refreshAfterInterval(controller(true, "first-oaid", asked));
        assertEquals("first-oaid", helper.getOaid());
        // Privacy changes while the controller is asked, so its value is dropped.
        refreshAfterInterval(new TapAdCustomController() {
            @Override
            public String getDevOaid() {
                AndroidPrivacyPolicy.setCustomController(null);
                return "late-oaid";
            }
        });
        // The earlier value survives because the late answer came from an older policy state.
        assertEquals("first-oaid", helper.getOaid());
    }

    @Test
    public void snapshotCarriesDeveloperAndProviderValues() {
        helper.setDeveloperOaid("dev-oaid");
        OaidSnapshot snapshot = helper.getSnapshot();
        assertEquals("dev-oaid", snapshot.getDeveloperOaid());
        // Provider values stay empty while the developer value passes through to the snapshot.
        assertEquals("", snapshot.getMsaOaid());
        assertEquals("", snapshot.getManufacturerOaid());
    }

    private void refreshAfterInterval(TapAdCustomController controller) {
        // Each call sets a target 6 minutes past the previous one, for example 1000 days + 6 min,
        // then + 12 min. The main looper is idled by the gap from the current elapsedRealtime, so
        // the clock lands on the target even after Robolectric resets it.
        refreshClockMs += Duration.ofMinutes(6).toMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(refreshClockMs - SystemClock.elapsedRealtime()));
        helper.refreshForAdRequest(app, controller);
    }

    /**
     * Counts getDevOaid calls in asked, so a test can prove the controller was or was not
     * consulted.
     */
    private static TapAdCustomController controller(boolean canUseOaid, String devOaid, AtomicInteger asked) {
        return new TapAdCustomController() {
            @Override
            public boolean isCanUseOaid() {
                return canUseOaid;
            }

            @Override
            public String getDevOaid() {
                asked.incrementAndGet();
                return devOaid;
            }
        };
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 × 10 ms = 5 s and returns without failing if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
    }
}
