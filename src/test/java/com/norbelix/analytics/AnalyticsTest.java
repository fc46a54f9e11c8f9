/*
 * Checks the analytics helpers against Robolectric's device and the app's manifest: PlatformData's
 * device facts, install date and user id, and SharedData's one-value-per-file storage. The user id
 * is kept in two stores, the "ysk" shared preferences and a SharedData file. The tests write to
 * either store directly to check how PlatformData reconciles them. A new PlatformData is built
 * after each change, so each result reflects both stores as they stand.
 */
package com.norbelix.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The preferences where PlatformData is expected to keep user_uid and INSTALL_DATE, read here
     * to check what it writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("ysk", Context.MODE_PRIVATE);
    private final SharedData shared = new SharedData();

    private String uidFile() {
        // The file copy of the uid; "" means the file holds no value.
        return shared.Get("user_uid", app);
    }

    @Test
    public void factsComeFromTheDeviceAndTheAppsManifest() {
        // An installer is set so AppStore has one to report.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        PlatformData data = new PlatformData(app);
        assertEquals(76, data.BuildVersion());
        assertEquals("3.0.0", data.AppVersionName());
        assertEquals("com.Jalvivo.YOURSMARTKID", data.PackageName());
        assertEquals("com.android.vending", data.AppStore());
        assertEquals(Locale.getDefault().toString(), data.Locale());
        assertEquals(Build.VERSION.RELEASE, data.OsVersion());
        assertEquals(Build.MODEL + Build.PRODUCT + Build.HARDWARE + Build.BOARD + Build.DEVICE + Build.ID
                        + Build.MANUFACTURER + Build.BRAND,
                data.ModelType() + data.Product() + data.Hardware() + data.Board() + data.Device() + data.Id()
                        + data.Manufacturer() + data.Brand());
        // TimeStamp is expected in epoch milliseconds, within a minute of now.
        assertTrue(Math.abs(System.currentTimeMillis() - data.TimeStamp()) < 60_000);
    }

    @Test
    public void installDateIsTheStoredOneElseTheFirstInstallTime() {
        long installed = 1_600_000_000_000L;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = installed;
        // With nothing stored, InstallDate formats firstInstallTime as yyyy-MM-dd_HHmmss plus the
        // zone offset in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd_HHmmssZ", Locale.US).format(new Date(installed)),
                new PlatformData(app).InstallDate());
        // A stored INSTALL_DATE wins over the package's install time.
        prefs.edit().putString("INSTALL_DATE", "2020-01-01_000000+0000").commit();
        assertEquals("2020-01-01_000000+0000", new PlatformData(app).InstallDate());
    }

    @Test
    public void uidIsMadeOnceAndKeptInBothStores() {
        PlatformData data = new PlatformData(app);
        // Gives false when there is no uid to clear.
        assertFalse(data.ClearUid());
        String uid = data.Uid();
        // A new uid is two digit groups joined by a hyphen. It is written to both stores and
        // reused by a new PlatformData.
        assertTrue(uid, uid.matches("\\d+-\\d+"));
        assertEquals(uid, prefs.getString("user_uid", null));
        assertEquals(uid, uidFile());
        assertEquals(uid, new PlatformData(app).Uid());

        // Clearing removes the preference and empties the file, and the next Uid makes a different
        // id.
        assertTrue(data.ClearUid());
        assertNull(prefs.getString("user_uid", null));
        assertEquals("", uidFile());
        assertNotEquals(uid, data.Uid());
    }

    @Test
    public void uidReconcilesTheTwoStores() {
        shared.Set("user_uid", "external", app);
        // A blank preference counts as missing, so the file's value is taken and copied into
        // preferences.
        prefs.edit().putString("user_uid", " ").commit();
        assertEquals("external", new PlatformData(app).Uid());
        assertEquals("external", prefs.getString("user_uid", null));

        prefs.edit().putString("user_uid", "local").commit();
        // When both stores hold values and they differ, preferences win and the file keeps its own
        // value.
        assertEquals("local", new PlatformData(app).Uid());
        assertEquals("external", uidFile());

        shared.Set("user_uid", " ", app);
        // A blank file value is overwritten from preferences.
        assertEquals("local", new PlatformData(app).Uid());
        assertEquals("local", uidFile());
    }

    @Test
    public void sharedDataKeepsOneValueAFileUnderYsk() throws Exception {
        // A missing key reads as "". Set overwrites, so the file under Ysk on external storage
        // holds only the latest value.
        assertFalse(shared.Exist("score", app));
        assertEquals("", shared.Get("score", app));
        assertTrue(shared.Set("score", "10", app));
        assertTrue(shared.Set("score", "7", app));
        assertTrue(shared.Exist("score", app));
        assertEquals("7", shared.Get("score", app));
        File file = new File(Environment.getExternalStorageDirectory(), "Ysk/score.ysk");
        assertEquals("7", new String(Files.readAllBytes(file.toPath())));
    }
}
