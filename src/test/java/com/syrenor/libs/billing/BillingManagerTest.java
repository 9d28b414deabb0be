/*
 * Tests BillingManager's builder and the managers it returns. The Google backend runs against the
 * StandInPlayStore bound by TestSupport. The Amazon, CafeBazaar and Xiaomi choices give a manager
 * that reports no billing. Each test shares one AnalyticsManager and one RecordingListener.
 * Callbacks are awaited by polling the listener's recorded calls, and the paying-user state is
 * read from the is_paying_user header that AnalyticsManager logs.
 */
package com.syrenor.libs.billing;

import static com.syrenor.libs.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.syrenor.libs.TestSupport;
import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.billing.utils.BroadcastBillingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AnalyticsManager analytics = new AnalyticsManager();
    private final RecordingListener listener = new RecordingListener();

    /**
     * Both analytics and a listener are required; the cases that leave one out expect
     * IllegalStateException from build.
     */
    private BillingManager.Builder builder() {
        return BillingManager.init(app).withAnalytics(analytics).withListener(listener);
    }

    private static long logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    @Test
    public void buildGivesTheGoogleManagerAndRefusesMissingParts() throws Exception {
        // Clears the singleton by reflection so getInstance can be seen failing before any build;
        // this depends on the field being named "instance".
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        assertThrows(IllegalStateException.class, BillingManager::getInstance);

        // The store is bound before build so the Google backend finds it when it binds.
        TestSupport.bindPlayStore(app);
        BillingManager manager = builder().withGoogle("key", Arrays.asList("gems")).withProducts(Arrays.asList("gems")).withDebug(true).build();
        assertSame(manager, BillingManager.getInstance());
        // Waits for a successful start; on this manager setPayloadBuilder is accepted, while the
        // managers in the next test throw.
        await(() -> listener.calls.contains("started true"));
        manager.setPayloadBuilder(PayloadBuilder.EMPTY);
        manager.onDestroy();

        // Leaving out the analytics, the listener or the provider makes build throw. Picking a
        // second provider throws already at withGoogle, before build.
        assertThrows(IllegalStateException.class, () -> BillingManager.init(app).withAnalytics(analytics).withAmazon().build());
        assertThrows(IllegalStateException.class, () -> BillingManager.init(app).withListener(listener).withAmazon().build());
        assertThrows(IllegalStateException.class, () -> builder().build());
        assertThrows(IllegalStateException.class, () -> builder().withAmazon().withGoogle("key", null));
    }

    @Test
    public void providersWithoutBackendGiveAManagerThatDoesNothing() {
        List<BillingManager.Builder> builders = Arrays.asList(builder().withAmazon(), builder().withCafeBazaar("key", null),
                builder().withXiaomi("app", "key", Collections.<ProductInfo>emptyList(), Collections.<ProductInfo>emptyList()));
        for (BillingManager.Builder providerBuilder : builders) {
            BillingManager manager = providerBuilder.build();
            // Each of these three providers logs "not available" once under BillingManagerFactory,
            // which gives the count of 3 below.
            assertFalse(manager.checkIfBillingIsAvailable());
            assertTrue(manager.getProductsList().isEmpty() && manager.getPurchases().isEmpty());
            assertNull(manager.getProduct("gems"));
            assertNull(manager.getPurchase("gems"));
            assertThrows(UnsupportedOperationException.class, () -> manager.setPayloadBuilder(PayloadBuilder.EMPTY));
        }
        assertEquals(3, logged("BillingManagerFactory", "not available"));
    }

    @Test
    public void payingUserIsKeptAndSentWithEveryEvent() {
        // The first build stores the flag, and a later build without withPayingUser still reads
        // true, so the value outlives the manager.
        builder().withAmazon().withPayingUser(true).build();
        BillingManager later = builder().withAmazon().build();
        assertTrue(later.isPayingUser());
        // Each event logs the header, so one event before setPayingUser(false) and one after it
        // give one true line and one false line.
        analytics.sendEvent("level_up", null);
        later.setPayingUser(false);
        assertFalse(later.isPayingUser());
        analytics.sendEvent("level_up", null);
        assertEquals(1, logged("AnalyticsManager", "is_paying_user=true"));
        assertEquals(1, logged("AnalyticsManager", "is_paying_user=false"));
    }

    @Test
    public void everyListenerGetsTheBackendCallbacksOnTheMainThread() throws Exception {
        TestSupport.bindPlayStore(app);
        BillingManager manager = builder().withGoogle("key", null).build();
        RecordingListener second = new RecordingListener();
        // Added after build, the second listener still gets all three start-up callbacks in order.
        // None is tagged as off the main thread.
        manager.addListener(second);
        // removeListener reports false for a listener that was never added.
        assertFalse(manager.removeListener(new RecordingListener()));
        await(() -> listener.calls.contains("purchases true"));
        assertEquals(Arrays.asList("started true", "products true", "purchases true"), second.calls);

        assertTrue(manager.removeListener(second));
        // After removal only the first listener hears the refresh, so it reaches 4 calls while the
        // second stays at 3.
        manager.updatePurchasesList();
        await(() -> listener.calls.size() == 4);
        assertEquals(3, second.calls.size());

        // A successful purchase also marks the user as paying, once on the main thread.
        BroadcastBillingListener broadcast = new BroadcastBillingListener(app, listener);
        broadcast.setBillingManager(manager);
        // The flag stays false until the main looper is idled, which shows the work is posted
        // there. The forwarded callback then becomes the fifth recorded call.
        broadcast.onPurchaseFinished(new PurchaseInfo("gems", "order1", "token1"), PurchaseResult.SUCCESS);
        assertFalse(manager.isPayingUser());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.isPayingUser());
        assertEquals("purchase gems SUCCESS", listener.calls.get(4));
        manager.onDestroy();
    }

    @Test
    public void purchaseAnalyticsSendsAPurchaseEvent() {
        List<String> sent = new ArrayList<>();
        analytics.addEventModifier((name, parameters) -> sent.add(name + " " + new TreeMap<>(parameters)));
        // The event modifier sees the purchase event's parameters, and a TreeMap sorts them so the
        // expected text is fixed. The text holds the sku and order id from the PurchaseInfo,
        // merged with the extra screen entry.
        new BillingAnalytics(analytics).logPurchase(new PurchaseInfo("gems", "order1", "token1"), Collections.singletonMap("screen", "shop"));
        assertEquals(Arrays.asList("purchase {order_id=order1, screen=shop, sku=gems}"), sent);
    }
}
