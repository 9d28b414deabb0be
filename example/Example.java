/*
 * The example: each library used as an app would use it, under Robolectric (the Android host),
 * against the stand-ins in stubs/. It does the host's part and no more: it starts the stand-in
 * servers, grants the INTERNET permission, binds the stand-in Play Store, starts the services that
 * Android would start and fires the alarm. Run it with: mvn -q -Pexample test
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;

import com.syrenor.libs.analytics.AnalyticsManager;
import com.syrenor.libs.analytics.adjust.AdjustAnalytics;
import com.syrenor.libs.billing.BillingListener;
import com.syrenor.libs.billing.BillingManager;
import com.syrenor.libs.billing.ConsumeInfo;
import com.syrenor.libs.billing.ProductInfo;
import com.syrenor.libs.billing.PurchaseInfo;
import com.syrenor.libs.billing.PurchaseResult;
import com.syrenor.libs.monitoring.MonitoringManager;
import com.syrenor.libs.notifications.GcmMessageListenerService;
import com.syrenor.libs.notifications.GcmNetworkManagerService;
import com.syrenor.libs.notifications.NotificationConfig;
import com.syrenor.libs.notifications.NotificationDisplayService;
import com.syrenor.libs.notifications.NotificationEvent;
import com.syrenor.libs.notifications.NotificationInfo;
import com.syrenor.libs.notifications.NotificationsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.StandInPlayStore;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The Robolectric application; permissions, service bindings and the started-service list are
     * set up and read through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write because billing callbacks may add to it from the billing backend's own thread
     * while waitFor reads it on the test thread.
     */
    private final List<String> billingEvents = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        File config = File.createTempFile("monitoring", ".json");
        Files.write(config.toPath(), "{\"global\": 100}".getBytes("UTF-8"));
        StandInServer.start(config);
        // Granted up front, before any of the libraries makes a network call.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);

        System.out.println("== Analytics");
        AnalyticsManager analytics = new AnalyticsManager();
        AdjustAnalytics adjust = AdjustAnalytics.init(app).withToken("abc123def456").withDebug(true).build();
        // The event name "level_up" gets the token "tok1", which is why the Adjust log looked for
        // below contains "(event'tok1')".
        adjust.setEventMapping(analytics, Collections.singletonMap("level_up", "tok1"));
        analytics.sendEvent("level_up", Collections.singletonMap("level", "2"));
        // log() blocks until a message with this text shows up under the tag, or fails after ten
        // seconds.
        System.out.println(log("AnalyticsManager", "Event level_up"));
        System.out.println("Adjust: " + log("Adjust", "(event'tok1')"));

        System.out.println("== Billing");
        StandInPlayStore store = new StandInPlayStore(app);
        // Prices come both as a display string and in micros: 1990000 micros is 1.99 USD.
        store.addProduct("gems", "inapp", "Gems", "A bag of gems", "$1.99", 1990000, "USD");
        store.addProduct("vip", "subs", "VIP", "Monthly VIP", "$4.99", 4990000, "USD");
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
        // The public half goes to withGoogle as Base64 for the signature check in
        // handleActivityResult; the private half signs the purchase further down.
        KeyPair appKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        BillingManager billing = BillingManager.init(app).withAnalytics(analytics).withListener(new Printer())
                .withGoogle(Base64.encodeToString(appKey.getPublic().getEncoded(), Base64.NO_WRAP), null)
                .withProducts(Arrays.asList("gems", "vip")).withDebug(true).build();
        // onServiceConnected reports the purchases update only after the products update on the
        // same single thread, so the product list is filled once this returns.
        waitFor(() -> billingEvents.contains("purchases updated: true"));
        for (ProductInfo product : billing.getProductsList()) {
            System.out.println("product " + product.getSku() + ": " + product.getTitle() + " " + product.getPrice());
        }
        // A real, set-up activity, so that startIntentSenderForResult has an activity whose shadow
        // records the request.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing.requestPurchase("gems", activity, "payload", Collections.singletonMap("screen", "shop"));
        // The buy request goes through the backend's thread and then runOnUiThread; waitFor idles
        // the main looper, which lets that UI step run.
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        // The request code is passed back unchanged, because handleActivityResult ignores every
        // other code.
        int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
        // RESULT_CANCELED gives CANCELED with no purchase info, whatever the returned intent
        // holds.
        billing.handleActivityResult(requestCode, Activity.RESULT_CANCELED, StandInPlayStore.buyAnswer());
        waitFor(() -> billingEvents.contains("purchase finished: null CANCELED"));
        // A purchase paid for in the example's own call, signed with the key given to withGoogle:
        // the receipt validation server refuses it.
        String purchase = "{\"productId\":\"gems\",\"orderId\":\"order1\",\"purchaseToken\":\"token1\"}";
        // SHA1withRSA over the exact UTF-8 bytes of the JSON, so Security.verify accepts it and
        // the purchase goes on to the validation server.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(appKey.getPrivate());
        signature.update(purchase.getBytes("UTF-8"));
        Intent paid = store.addPurchase("inapp", purchase, Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        // Same request code, now with RESULT_OK and the paid intent, so this result takes the
        // verification path.
        billing.handleActivityResult(requestCode, Activity.RESULT_OK, paid);
        waitFor(() -> billingEvents.contains("purchase finished: gems INVALID"));
        System.out.println("verified purchases: " + billing.getPurchases().size());
        billing.onDestroy();
        // Robolectric lists the store's binding among the started services; only the
        // notification services are started from here on.
        shadowOf(app).clearStartedServices();

        System.out.println("== Notifications");
        NotificationsManager.init(app, new NotificationConfig().withGcmProjectNumber("1234").withGcmAppName("demo")
                .withDefaultIcon(android.R.drawable.ic_dialog_info).withShowRemoteNotifications(true), true);
        // A user id is set once init has run.
        NotificationsManager.setUserId(app, "u1");
        // Two calls, each running the next started service as a GcmNetworkManagerService until it
        // stops itself.
        runStartedTask();
        runStartedTask();
        // Prints the first request to the device registration path, or "no" when none was made.
        System.out.println("registered: " + StandInServer.REQUESTS.stream().filter(r -> r.contains("/notifiers/gcm/device")).findFirst().orElse("no"));
        // The sender "1234" matches the project number passed to init above.
        Intent message = new Intent().putExtra("from", "1234").putExtra("title", "Hi").putExtra("body", "There");
        Robolectric.buildService(GcmMessageListenerService.class, message).create().startCommand(0, 1);
        showStartedNotification();
        NotificationsManager.schedule(app, new NotificationInfo().withSmallIcon(android.R.drawable.ic_dialog_info)
                .withTitle("Reminder").withText("Your gems are waiting").withTargetMain(true), System.currentTimeMillis() + 60000);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // Sends the alarm's PendingIntent directly, which plays the part of the system's alarm
        // delivery.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        showStartedNotification();
        NotificationsManager.sendPush(app, "u1", "gift", Collections.singletonMap("amount", "5"));
        NotificationsManager.sendPush(app, "nobody", "gift", null);
        // Waits for the logs of the two pushes: one success and one 404 response.
        System.out.println(log("NotificationApi", "Successfully sent"));
        System.out.println(log("NotificationApi", "response=404"));
        // Prints each pending notification event with its type and notification id.
        for (NotificationEvent event : NotificationsManager.popPendingEvents(app)) {
            System.out.println("event: " + event.getType() + " of notification " + event.getNotificationId());
        }

        System.out.println("== Monitoring");
        MonitoringManager.init(app, false);
        // Only a wait: the check below runs after the remote config has been downloaded.
        log("MonitoringRemoteConfig", "downloaded");
        System.out.println("monitoring enabled: " + MonitoringManager.isMonitoringEnabled());
    }

    /**
     * getNextStartedService takes the oldest started intent off Robolectric's list, so each call
     * runs a different queued task.
     */
    private void runStartedTask() throws Exception {
        GcmNetworkManagerService service = Robolectric.buildService(GcmNetworkManagerService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
    }

    private void showStartedNotification() throws Exception {
        // Lets queued main-thread work finish before the count of shown notifications is taken.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The count taken before the display service runs is also the index that the new
        // notification gets below.
        int shown = shadowOf(manager).size();
        Robolectric.buildService(NotificationDisplayService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> shadowOf(manager).size() > shown);
        Notification notification = shadowOf(manager).getAllNotifications().get(shown);
        System.out.println("shown: " + notification.extras.getString(Notification.EXTRA_TITLE) + " / "
                + notification.extras.getString(Notification.EXTRA_TEXT));
    }

    private static String log(String tag, String text) throws InterruptedException {
        // One-element array, so the lambda can hand back the message it found.
        String[] found = new String[1];
        waitFor(() -> (found[0] = ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg)
                .filter(message -> message.contains(text)).findFirst().orElse(null)) != null);
        return found[0];
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition first, so a condition that already holds returns at once; otherwise
        // it polls every 20 ms for up to ten seconds.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("nothing came back in time");
            }
            // Idling the main looper on each round runs main-thread posts, which nothing else
            // would run while the test thread waits here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Turns each callback into the string that the waits above look for, and prints it.
     */
    private class Printer implements BillingListener {

        private void print(String event) {
            billingEvents.add(event);
            System.out.println("billing: " + event);
        }

        public void onProductsUpdateFinished(boolean success) {
            print("products updated: " + success);
        }

        public void onPurchasesUpdateFinished(boolean success) {
            print("purchases updated: " + success);
        }

        public void onBillingStarted(boolean success) {
            print("started: " + success);
        }

        public void onPurchaseFinished(PurchaseInfo info, PurchaseResult result) {
            // CANCELED, ERROR and some INVALID results come with no info, which prints as "null".
            print("purchase finished: " + (info == null ? null : info.getSku()) + " " + result);
        }

        public void onConsumeFinished(ConsumeInfo info, boolean result) {
            print("consumed: " + info.getSku() + " " + result);
        }

        public void onCancelProduct(String sku) {
            print("cancelled: " + sku);
        }

        public void onRefundProduct(String sku) {
            print("refunded: " + sku);
        }

        public void onException(Exception exception) {
            print("exception: " + exception);
        }

        public void onSubscriptionExpirationUpdated(PurchaseInfo info) {
            print("subscription expiry: " + info.getSku());
        }
    }
}
