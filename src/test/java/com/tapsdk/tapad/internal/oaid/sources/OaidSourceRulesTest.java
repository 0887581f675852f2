/*
 * Tests the rules of two OAID sources. GaidSource decides when GMS may be asked again;
 * HostAppOaidSource asks the host app until it gets an id and then keeps it. pendingGms supplies a
 * provider that records requests without answering, so the test answers them in the order it
 * chooses. created counts how many providers the sources built. reset() clears the policy, the
 * GAID permission and OAIDFactory.gaid before and after each test.
 */
package com.tapsdk.tapad.internal.oaid.sources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.oaid.OaidHelper;
import com.tapsdk.tapad.internal.oaid.OaidRequestCallback;
import com.tapsdk.tapad.internal.runtime.AndroidPrivacyPolicy;
import com.tapsdk.tapad.oaid.IOAID;
import com.tapsdk.tapad.oaid.impl.OAIDFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class OaidSourceRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<OaidRequestCallback> requests = new ArrayList<>();
    private final List<String> answers = new ArrayList<>();
    private int created;

    @Before
    @After
    public void reset() {
        AndroidPrivacyPolicy.setCustomController(null);
        OaidHelper.getInstance().setGaidCollectionAllowed(false);
        OAIDFactory.gaid = null;
    }

    @Test
    public void gmsIsAskedOnceUnlessTheResultIsRevoked() {
        OaidHelper.getInstance().setGaidCollectionAllowed(true);
        AtomicBoolean attempted = new AtomicBoolean(false);
        // One attempted flag is shared by the three pending GaidSource instances, so they see a
        // single attempt state.
        new GaidSource(this::pendingGms, attempted).fetchAsync(context, answers::add);
        // A new controller arrives before GMS answers: the result is dropped and GMS may be asked again.
        AndroidPrivacyPolicy.setCustomController(null);
        requests.get(0).onOAIDGetComplete("revoked-gaid");
        // The dropped result is not stored as the factory's GAID.
        assertNull(OAIDFactory.gaid);

        // An error or a throwing provider keeps the attempt, so GMS is not asked again.
        new GaidSource(this::pendingGms, attempted).fetchAsync(context, answers::add);
        // The error keeps the attempt, so the next fetch builds no provider.
        requests.get(1).onOAIDGetError(new Exception("no advertising id"));
        new GaidSource(this::pendingGms, attempted).fetchAsync(context, answers::add);

        // Built without the shared flag; its factory throws on creation.
        GaidSource throwing = new GaidSource(c -> {
            created++;
            throw new IllegalStateException("no Play services");
        });
        throwing.fetchAsync(context, answers::add);
        throwing.fetchAsync(context, answers::add);
        // Providers built: one for each pending fetch before the error (2), none after it, and one
        // for the throwing source's two fetches: 2 + 0 + 1 = 3.
        assertEquals(3, created);
        // Each of the five fetches answered exactly once, and every answer was empty.
        assertEquals(Arrays.asList("", "", "", "", ""), answers);
    }

    @Test
    public void hostAppIsAskedUntilItGivesAnIdWhichIsThenKept() {
        HostAppOaidSource source = new HostAppOaidSource();
        // Without the host app its client's init answers a non-zero code.
        source.fetchAsync(context, answers::add);
        // Without the host app the fetch answers "" and nothing is cached.
        assertEquals("", source.getCached());

        PackageInfo host = new PackageInfo();
        host.packageName = "com.taptap";
        shadowOf(context.getPackageManager()).installPackage(host);
        source.fetchAsync(context, answers::add);
        String hostId = answers.get(1);
        assertFalse(hostId.isEmpty());

        shadowOf(context.getPackageManager()).deletePackage("com.taptap");
        // The host app is gone, yet the kept id is still answered.
        source.fetchAsync(context, answers::add);
        assertEquals(Arrays.asList("", hostId, hostId), answers);

        // Withdrawn consent hides the kept id from its readers too.
        AndroidPrivacyPolicy.setCustomController(new TapAdCustomController() {
            @Override
            public boolean isCanUseOaid() {
                return false;
            }
        });
        assertEquals("", source.getCached());
    }

    private IOAID pendingGms(Context context) {
        // Counts each provider built; the provider claims support and only records each request,
        // never answering it.
        created++;
        return new IOAID() {
            @Override
            public boolean supported() {
                return true;
            }

            @Override
            public void doGet(OaidRequestCallback callback) {
                requests.add(callback);
            }
        };
    }
}
