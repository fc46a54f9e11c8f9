/*
 * Collects device, build and install facts for analytics, mostly as direct reads of
 * android.os.Build, the default Locale and the PackageManager. The one stateful part is Uid. It
 * keeps a user id in two stores, the app's SharedPreferences "ysk" and a SharedData file in
 * external storage, reconciles the two, and caches the answer in memory. ClearUid empties all
 * three. InstallDate uses the same preferences file.
 */
package com.norbelix.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PlatformData {

    private final String LogTag = "Ysk Analytics";

    /**
     * In-memory copy of the id; it is set on the first Uid call and kept until ClearUid.
     */
    private String _cachedUid = null;
    private Context _context;
    private SharedData _sharedData;

    public PlatformData(Context context) {
        _sharedData = new SharedData();
        _context = context;
    }

    public long TimeStamp(){
        return new Date().getTime();
    }

    public String OsVersion(){
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * Returns the app's version code, or -1 when the package lookup fails or no PackageManager is
     * available. On API 28 and later the long version code is narrowed to int.
     */
    public int BuildVersion(){
        PackageManager packageManager = _context.getPackageManager();
        if (packageManager != null) {
            try {
                PackageInfo info = packageManager.getPackageInfo(_context.getPackageName(), 0);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                    return (int)info.getLongVersionCode();
                }else{
                    return info.versionCode;
                }
            } catch (Exception e) {
                Log.e(LogTag, "get BuildVersion, package not found: ");
            }
        }
        return -1;
    }

    public String ModelType(){
        return android.os.Build.MODEL;
    }

    public String Product(){return android.os.Build.PRODUCT;}

    public String Hardware(){return android.os.Build.HARDWARE;}

    public String Board(){return android.os.Build.BOARD;}

    public String Device(){return android.os.Build.DEVICE;}

    public String Id(){return android.os.Build.ID;}

    /**
     * Repeated calls return the cached value without touching either store.
     */
    public String Uid(){
        //cache content
        if(!IsEmptyString(_cachedUid))
            return _cachedUid;

        // The local copy is the private preferences file "ysk" under key user_uid; the external
        // copy is the file Ysk/user_uid.ysk written by SharedData.
        SharedPreferences pref = _context.getSharedPreferences("ysk", Context.MODE_PRIVATE);

        //get uid from local shared settings
        String localUid = pref.getString( "user_uid", null);

        String sharedDataUid = null;
        //check file exist
        boolean isSharedDataExist = _sharedData.Exist( "user_uid",_context);
        if(isSharedDataExist){
            //get uid from external shared data
            sharedDataUid = _sharedData.Get("user_uid",_context);
        }

        Log.d(LogTag,"Uid shared date exist: "+isSharedDataExist);

        // Four cases follow. If neither store has an id, a new one is generated and written to
        // both. If only the external file has one, it is copied into preferences. If only
        // preferences has one, it is written to the file. If both have one, the preferences value
        // wins even when the two differ.
        if(IsEmptyString(localUid) && IsEmptyString(sharedDataUid))
        {
            //generate new uid
            _cachedUid = GenerateUid();
            //update local shared settings
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("user_uid", _cachedUid);
            editor.apply();
            //update external shared data
            _sharedData.Set("user_uid",_cachedUid,_context);
            Log.d(LogTag,"Generate new uid: "+_cachedUid);
        }
        else if(IsEmptyString(localUid) && !IsEmptyString(sharedDataUid))
        {
            //load uid from external shared data to local
            _cachedUid = sharedDataUid;
            //update local shared settings
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("user_uid", sharedDataUid);
            editor.apply();
            Log.d(LogTag,"Load uid from external: "+_cachedUid);
        }
        else if(!IsEmptyString(localUid) && IsEmptyString(sharedDataUid)) {
            //update external shared data
            _cachedUid = localUid;
            _sharedData.Set("user_uid",localUid,_context);
            Log.d(LogTag,"Save uid to external: "+_cachedUid);
        }
        else
        {
            _cachedUid = localUid;
            Log.d(LogTag,"Get uid from local: "+_cachedUid);
        }
        return _cachedUid;
    }

    /**
     * Returns false without touching storage when nothing is cached, so it only clears after Uid
     * has run on this instance. Otherwise it empties the external file when one exists and removes
     * the preference key.
     */
    public boolean ClearUid(){
        if(IsEmptyString(_cachedUid))return false;

        _cachedUid = null;
        SharedPreferences pref = _context.getSharedPreferences("ysk", Context.MODE_PRIVATE);
        //check external file exist
        boolean isSharedDataExist = _sharedData.Exist( "user_uid",_context);
        if(isSharedDataExist)
            //clear external
            _sharedData.Set("user_uid",null,_context);

        //check local
        String localUid = pref.getString( "user_uid",null);
        if(!IsEmptyString(localUid)){
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("user_uid", null);
            editor.apply();
        }
        return true;
    }

    /**
     * Null, "" and a single space " " count as empty; two spaces do not.
     */
    private boolean IsEmptyString(String value){
        return value == null || value.equals("") || value.equals(" ");
    }

    /**
     * Produces the current epoch milliseconds, a dash, and the absolute value of a random long, in
     * the form "<millis>-<digits>".
     */
    private String GenerateUid(){
        SecureRandom random = new SecureRandom();
        return System.currentTimeMillis() + "-" + Math.abs(random.nextLong());
    }

    /**
     * A saved INSTALL_DATE wins; otherwise the package's first install time is formatted as
     * yyyy-MM-dd_HHmmssZ in the US locale.
     */
    public String InstallDate(){
        SharedPreferences pref = _context.getSharedPreferences("ysk", Context.MODE_PRIVATE);
        String saveDateInstall = pref.getString( "INSTALL_DATE", null);
        if(saveDateInstall != null)
            return saveDateInstall;

        String installDateOut;
        try {
            PackageInfo packageInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmssZ", Locale.US);
            installDateOut = dateFormat.format(new Date(packageInfo.firstInstallTime));
        } catch (PackageManager.NameNotFoundException e) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HHmmssZ", Locale.US);
            installDateOut = dateFormat.format(new Date(Calendar.getInstance().getTimeInMillis()));
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("INSTALL_DATE", installDateOut);
            editor.apply();
            Log.e(LogTag,  "get InstDate, exception: "+ e.getMessage());
        }
        return installDateOut;
    }

    /**
     * Returns the manifest version name, or null when the lookup fails or no PackageManager is
     * available.
     */
    public String AppVersionName(){
        PackageManager packageManager = _context.getPackageManager();
        if (packageManager != null) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(_context.getPackageName(), 0);
                return packageInfo.versionName;
            } catch (Exception e) {
                Log.e(LogTag, "get AppVersionName, package not found: ");
            }
        }
        return null;
    }

    /**
     * Package name of the installing store, as reported by PackageManager.
     */
    public String AppStore(){
        return _context.getPackageManager().getInstallerPackageName(_context.getPackageName());
    }

    public String PackageName(){
        return _context.getPackageName();
    }

    public String Locale(){
        // Default locale in Locale.toString form, such as en_US.
        return java.util.Locale.getDefault().toString();
    }

    public String Manufacturer(){
        return Build.MANUFACTURER;
    }

    public String Brand(){
        return Build.BRAND;
    }
}
