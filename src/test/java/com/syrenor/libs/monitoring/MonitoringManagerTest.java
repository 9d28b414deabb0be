/*
 * Checks that MonitoringManager turns monitoring on or off from a remote config it downloads, and
 * that the decision is written to default shared preferences. Each start serves a config through
 * TestSupport.startServer, or stops the server, then calls init. It waits on log lines tagged
 * "MonitoringRemoteConfig" to know that the download has ended.
 */
package com.syrenor.libs.monitoring;

import static com.syrenor.libs.TestSupport.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.syrenor.libs.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MonitoringManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * Counts finished downloads, successful or failed, as log entries that contain "successfully"
     * or "Failed".
     */
    private static long downloads() {
        return ShadowLog.getLogsForTag("MonitoringRemoteConfig").stream()
                .filter(item -> item.msg.contains("successfully") || item.msg.contains("Failed")).count();
    }

    /**
     * Starts monitoring with the given config served (null: server down) and waits until the
     * download's decision is kept.
     */
    private boolean start(String config) throws Exception {
        if (config == null) {
            StandInServer.stop();
        } else {
            TestSupport.startServer(config);
        }
        // Taken before init so that a log left by an earlier start in the same test cannot end the
        // wait.
        long before = downloads();
        MonitoringManager.init(context, true);
        await(() -> downloads() > before);
        boolean enabled = MonitoringManager.isMonitoringEnabled();
        // Waits until some stored preference equals the decision, so the decision has been written
        // before the next start.
        await(() -> prefs.getAll().containsValue(enabled));
        return enabled;
    }

    @Test
    public void fullRateEnablesAndIsKeptForTheNextStart() throws Exception {
        assertTrue(start("{\"global\": 100}"));
        long before = downloads();
        // The second init reports monitoring on before its own download has logged, so the earlier
        // decision is what it reads.
        MonitoringManager.init(context, false);
        assertTrue(MonitoringManager.isMonitoringEnabled());
        await(() -> downloads() > before);
    }

    @Test
    public void zeroRateDisablesAndThePackageRateWins() throws Exception {
        assertFalse(start("{\"global\": 0}"));
        // The app's package entry gives 100 while "global" gives 0, and monitoring turns on, so
        // the package entry takes precedence.
        assertTrue(start("{\"" + context.getPackageName() + "\": 100, \"global\": 0}"));
    }

    @Test
    public void failuresDisableAndAreKept() throws Exception {
        assertFalse(start("not json"));
        assertTrue(start("{\"global\": 100}"));
        // A config with neither a "global" nor a package entry turns monitoring off, just as
        // invalid JSON and an unreachable server do.
        assertFalse(start("{\"other\": 100}"));
        assertTrue(start("{\"global\": 100}"));
        assertFalse(start(null));
    }
}
