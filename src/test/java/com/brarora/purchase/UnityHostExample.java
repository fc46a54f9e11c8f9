/*
 * The start: does the Unity game's part, and no more, under Robolectric, which plays the phone.
 * The phone has Google Play (the stand-in in stubs/); PurchaseActivity is launched as the launcher
 * does, and the plug-in's classes are called by name, as Unity's scripts call them, with the user's
 * input given as -D properties (see README). Each call is printed with what it returned, and each
 * UnitySendMessage as it reaches the game object.
 */
package com.brarora.purchase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.norbelix.analytics.PlatformData;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * Index of the next UnitySendMessage line to echo. The log keeps every message from the run,
     * so print() shows only those past this index.
     */
    private int printedMessages;

    /** Puts Play on the phone: the billing library's bind reaches the stand-in. */
    static PlayBillingStandIn installPlay(String catalogJson) throws Exception {
        // BillingTest also calls this before each test. It must run before Initialize so the
        // library's bind finds the service.
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingStandIn play = new PlayBillingStandIn(app, new JSONArray(catalogJson));
        // Robolectric's shadow maps this bind intent to PlayBillingStandIn as the bound service,
        // so the library talks to it through its binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        // The library finishes Initialize in AsyncTasks: run them as the looper reaches them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return play;
    }

    /** Plays Play's purchase screen, if one was launched: the user leaves it without paying. */
    static void leavePurchaseScreen(PurchaseActivity activity) {
        // getNextStartedActivity also removes the launch from the shadow's queue, so a later call
        // sees only newer launches.
        Intent screen = shadowOf(activity).getNextStartedActivity();
        if (screen != null) {
            // The screen was started through the buy PendingIntent's IntentSender, so its request
            // code is read from that request. Handing the screen intent back, with its canceled
            // response code, plays a user who backs out.
            int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
            activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, screen);
        }
        // The looper is idled even when no screen was launched, so any error the library posted
        // reaches the log before the caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Returns what the call returned, null when it threw. */
    private <T> T print(String call, Callable<T> body) {
        // Stays null when the call throws, so run() skips the IsValid step for that id.
        T result = null;
        try {
            result = body.call();
            System.out.println(call + " = " + result);
        } catch (Exception e) {
            System.out.println(call + " threw " + e);
        }
        // Idling after every call lets posted callbacks send their messages, so each message
        // prints under the call that caused it.
        shadowOf(Looper.getMainLooper()).idle();
        var messages = ShadowLog.getLogsForTag("UnitySendMessage");
        for (; printedMessages < messages.size(); printedMessages++) {
            System.out.println("    Unity <- " + messages.get(printedMessages).msg);
        }
        return result;
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        // An unset or empty property gives no ids rather than one empty id; otherwise "a,b" gives
        // two.
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    @Test
    public void run() throws Exception {
        // Without -Dkey, run() stops here before anything is installed.
        String key = System.getProperty("key", "");
        if (key.isEmpty()) {
            throw new IllegalArgumentException("give the app's license key as -Dkey=...");
        }
        // Becomes the first part of every message line, as in
        // BillingManager.OnBillingInitialized().
        String object = System.getProperty("object", "BillingManager");
        // The catalog file is read whole as a JSON array of Play listings. The relative default
        // path resolves against the working directory of the run.
        installPlay(new String(Files.readAllBytes(
                Paths.get(System.getProperty("catalog", "stubs/catalog.json")))));

        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<PurchaseActivity> controller =
                Robolectric.buildActivity(PurchaseActivity.class, launcher).setup();
        PurchaseActivity activity = controller.get();
        BillingHelper billing = activity.billingHelper;

        String[] products = list("products");
        // Only the first product is tried before Initialize, to show what an uninitialized helper
        // returns.
        if (products.length > 0) {
            print("GetPurchaseListingDetails(" + products[0] + ") before Initialize",
                    () -> billing.GetPurchaseListingDetails(products[0]));
        }
        print("Initialize(key, " + object + ")", () -> {
            billing.Initialize(key, object);
            return null;
        });
        print("IsInitialized()", billing::IsInitialized);
        print("IsOneTimePurchaseSupported()", billing::IsOneTimePurchaseSupported);
        print("IsSubscriptionUpdateSupported()", billing::IsSubscriptionUpdateSupported);
        // Each product goes through its listing, an owned lookup, validation only when owned, and
        // a purchase whose screen is left unpaid. leavePurchaseScreen runs inside the printed
        // call, so the resulting error prints under Purchase.
        for (String id : products) {
            print("GetPurchaseListingDetails(" + id + ")", () -> billing.GetPurchaseListingDetails(id));
            TransactionDetails details = print("GetPurchaseTransactionDetails(" + id + ")",
                    () -> billing.GetPurchaseTransactionDetails(id));
            if (details != null) {
                print("IsValid(details of " + id + ")", () -> billing.IsValid(details));
            }
            print("Purchase(" + id + ")", () -> {
                billing.Purchase(id);
                leavePurchaseScreen(activity);
                return null;
            });
        }
        // Subscriptions take the same path through the subscription calls.
        for (String id : list("subscriptions")) {
            print("GetSubscriptionListingDetails(" + id + ")",
                    () -> billing.GetSubscriptionListingDetails(id));
            TransactionDetails details = print("GetSubscriptionTransactionDetails(" + id + ")",
                    () -> billing.GetSubscriptionTransactionDetails(id));
            if (details != null) {
                print("IsValid(details of " + id + ")", () -> billing.IsValid(details));
            }
            print("Subscribe(" + id + ")", () -> {
                billing.Subscribe(id);
                leavePurchaseScreen(activity);
                return null;
            });
        }

        PlatformData data = new PlatformData(app);
        print("TimeStamp()", data::TimeStamp);
        print("OsVersion()", data::OsVersion);
        print("BuildVersion()", data::BuildVersion);
        print("ModelType()", data::ModelType);
        print("Product()", data::Product);
        print("Hardware()", data::Hardware);
        print("Board()", data::Board);
        print("Device()", data::Device);
        print("Id()", data::Id);
        print("Manufacturer()", data::Manufacturer);
        print("Brand()", data::Brand);
        print("Locale()", data::Locale);
        print("PackageName()", data::PackageName);
        print("AppStore()", data::AppStore);
        print("AppVersionName()", data::AppVersionName);
        print("InstallDate()", data::InstallDate);
        // Uid is asked for twice to show it stays the same, then cleared and asked for again to
        // show that a new one is made.
        print("Uid()", data::Uid);
        print("Uid()", data::Uid);
        print("ClearUid()", data::ClearUid);
        print("Uid()", data::Uid);

        // Destroy goes through pause and stop, as the system does, and comes last so any teardown
        // messages print at the end.
        print("destroy PurchaseActivity", () -> {
            controller.pause().stop().destroy();
            return null;
        });
    }
}
