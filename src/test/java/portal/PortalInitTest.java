package portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.provider.Settings;

import com.mivolix.android.transitcheck.tasks.EntityInitTask;
import com.mivolix.android.transitcheck.tokens.TokenPair;

import app.database.ConfigStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The init job against the portal stand-in: a wrong key gets the portal's error, a known key registers the tablet. */
@RunWith(AppTestRunner.class)
public class PortalInitTest {
    private final List<TokenPair> events = new CopyOnWriteArrayList<>();

    @Subscribe
    public void onToken(TokenPair token) {
        events.add(token);
    }

    @Before
    public void setUp() {
        PortalServer.start();
        PortalServer.reset();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void wrongKeyGetsThePortalsErrorAndKnownKeyRegisters() {
        new EntityInitTask("NO-SUCH-KEY").run();
        TokenPair last = events.get(events.size() - 1);
        assertEquals("INIT_FAILED", last.getFirst());
        assertEquals("INIT CALL FAILED: INIT KEY NOT FOUND: NO-SUCH-KEY", last.getSecond());
        assertTrue(PortalServer.posts("device").isEmpty());

        new EntityInitTask("MT-4821-TABLET").run();
        ConfigStore store = new ConfigStore();
        assertEquals(PortalServer.baseUrl(), store.getBaseUrl());
        assertEquals("12", store.getEntity());
        assertEquals("1001", store.getDevice());
        assertEquals(1, PortalServer.posts("device").size());
        assertTrue(store.getSetupComplete());
    }
}
