/*
 * Robolectric tests of ValvonexSdk.init against a local AdServer started from the test inventory,
 * whose base URL is written into Config before each test. The init helper blocks until the SDK
 * reports success or failure. Tests then check that a successful init applied the server's COPPA
 * setting, passed init tokens to the custom event and activated OM. They also check that an
 * unknown app id and a stopped server both fail.
 */
package com.valvonex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iab.omid.library.vrtcal.Omid;
import com.valvonex.sdk.testing.TestCustomEvent;
import com.valvonex.sdk.testing.Wait;
import com.valvonex.sdk.util.Config;

import adserver.AdServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValvonexSdkTest {
    /**
     * Copy-on-write, so the polling in init can read the size while listener callbacks append,
     * from whichever thread they arrive on.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start(new File("src/test/resources/inventory/inventory.json"));
        Config.setAdServerUrl(server.getBaseUrl());
        // COPPA is forced off and initTokens cleared, so the checks after init can only pass if
        // init itself set them.
        Config.setCoppaApplies(false);
        TestCustomEvent.initTokens = null;
    }

    @After
    public void tearDown() {
        server.stop();
        // Config is static and a successful init can switch COPPA on, so it is restored for later
        // tests.
        Config.setCoppaApplies(false);
    }

    private void init(int appId) throws InterruptedException {
        // The size before this call, so the wait ends on this call's own callback even when
        // earlier results exist, as in the two-call failure test.
        final int count = results.size();
        ValvonexSdk.init(RuntimeEnvironment.getApplication(), appId, new ValvonexSdkListener() {
            @Override
            public void onSdkInitialized() {
                results.add("initialized");
            }

            @Override
            public void onSdkFailedToInitialize(Reason reason) {
                results.add("failed " + reason);
            }
        });
        Wait.until(() -> results.size() > count);
    }

    @Test
    public void initAppliesSettingsStartsCustomEventsAndActivatesOm() throws Exception {
        init(7);
        assertEquals(List.of("initialized"), results);
        assertTrue(Config.getCoppaApplies());
        assertEquals(List.of("t1"), TestCustomEvent.initTokens);
        assertTrue(Omid.isActive());
    }

    @Test
    public void unknownAppOrUnreachableServerFails() throws Exception {
        // App id 8 is expected to be rejected. The server is then stopped, so the next init of the
        // valid id 7 cannot reach it. Both failures arrive as NETWORK_ERROR.
        init(8);
        server.stop();
        init(7);
        assertEquals(List.of("failed NETWORK_ERROR", "failed NETWORK_ERROR"), results);
    }
}
