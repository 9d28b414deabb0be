/*
 * Tests the analytics layer under Robolectric. The Adjust wrapper's SDK setup, lifecycle tracking
 * and event mapping are checked only through the messages it logs. AnalyticsManager's header and
 * event modifiers are checked through its own log lines. AnalyticsInfoRetriever's ids are checked
 * directly. The logged helper counts the log entries for a tag that contain a given text, and
 * every log assertion compares that count.
 */
package com.syrenor.libs.analytics;

import static com.syrenor.libs.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.syrenor.libs.analytics.adjust.AdjustAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Counts matching entries instead of just finding one, so a duplicated log line makes an
     * equality assertion fail.
     */
    private static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /**
     * The SDK is set up once per process, so its lifecycle and events are seen in one test.
     */
    @Test
    public void adjustSeesLifecycleAndMappedEvents() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        AdjustAnalytics adjust = AdjustAnalytics.init(app).withToken("abc123def456").withDebug(true).build();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // await polls until the count is exactly 1, so the session and sandbox counts below are
        // read only after the SDK's first state write.
        await(() -> logged("Adjust", "Wrote Activity state") == 1);
        assertEquals(1, logged("Adjust", "(session)"));
        assertEquals(2, logged("Adjust", "Sandbox mode"));
        // Pausing the activity must lead to a second state write; await waits for the count to
        // reach 2.
        activity.pause();
        await(() -> logged("Adjust", "Wrote Activity state") == 2);

        AnalyticsManager analytics = new AnalyticsManager();
        // With the mapping, sendEvent on the manager reaches Adjust under the mapped token, so
        // level_up goes out as tok1. An unmapped name sends nothing, and after clearEventMapping
        // purchase sends nothing either. That leaves tok1 and the direct tok3, which is 2 event
        // lines in total.
        adjust.setEventMapping(analytics, Map.of("level_up", "tok1", "purchase", "tok2"));
        analytics.sendEvent("level_up", new HashMap<String, String>());
        analytics.sendEvent("unmapped", null);
        adjust.clearEventMapping(analytics);
        analytics.sendEvent("purchase", null);
        adjust.sendEvent("tok3");
        // tok3 is sent last, so waiting for it comes before counting the earlier event lines.
        await(() -> logged("Adjust", "(event'tok3')") == 1);
        assertEquals(1, logged("Adjust", "(event'tok1')"));
        assertEquals(2, logged("Adjust", "(event'"));
    }

    @Test
    public void adjustBuilderRefusesNullApplicationAndEmptyToken() {
        // init checks its argument at once, and withToken refuses an empty token before build is
        // ever reached.
        assertThrows(IllegalArgumentException.class, () -> AdjustAnalytics.init(null));
        assertThrows(IllegalArgumentException.class, () -> AdjustAnalytics.init(app).withToken(""));
    }

    @Test
    public void eventsCarryTheModifiedHeaderAndAreLogged() {
        AnalyticsManager analytics = new AnalyticsManager();
        // The header modifier adds a pair to the event header and the event modifier gets the
        // event name with its parameters. Each of the three pairs must then be logged exactly
        // once.
        analytics.addHeaderModifier(header -> header.put("is_paying_user", "false"));
        analytics.addEventModifier((name, parameters) -> parameters.put("seen_by", name));
        analytics.sendEvent("level_up", Map.of("level", "2"));
        assertEquals(1, logged("AnalyticsManager", "is_paying_user=false"));
        assertEquals(1, logged("AnalyticsManager", "level=2"));
        assertEquals(1, logged("AnalyticsManager", "seen_by=level_up"));
    }

    @Test
    public void firstInstallIdIsKeptAndAdIdComesFromTheClient() {
        // A second call must return the same id, and the id must be stored in the "air"
        // preferences.
        String id = AnalyticsInfoRetriever.getFirstInstallId(app);
        assertEquals(id, AnalyticsInfoRetriever.getFirstInstallId(app));
        assertTrue(app.getSharedPreferences("air", 0).getAll().containsValue(id));
        assertEquals("00000000-0000-0000-0000-000000000000", AnalyticsInfoRetriever.getAdvertisingId(app));
    }
}
