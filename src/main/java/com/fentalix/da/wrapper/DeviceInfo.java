/*
 * Process-wide static store for the app id, market id, app version and telephony device id, filled
 * by init.
 */
package com.fentalix.da.wrapper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public final class DeviceInfo {

    public static String appId;
    public static String marketId;
    public static String mobileId;
    public static String appVersion;

    public DeviceInfo() {
    
    }

    public static boolean init(Context context, final String appIdStr, final String marketIdStr) {
        // Once mobileId is set, init returns at once, so later calls with other ids change
        // nothing. If the package lookup fails, init returns false with appId and marketId already
        // assigned but appVersion and mobileId unset.
        if (DeviceInfo.mobileId != null) {
            return true;
        }
        try {
            String packageName = context.getPackageName();
            DeviceInfo.appId = appIdStr;
            DeviceInfo.marketId = marketIdStr;
            DeviceInfo.appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;

            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            DeviceInfo.mobileId = telephonyManager.getDeviceId();
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

}
