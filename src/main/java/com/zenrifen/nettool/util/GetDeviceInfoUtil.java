/*
 * Reads the running app's own version from the package manager and falls back to 0 for the code
 * and "" for the name, so callers never have to handle a failed lookup.
 */
package com.zenrifen.nettool.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class GetDeviceInfoUtil {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Appending "" turns a null message into the text "null", so Log.e always gets a
            // string.
            Log.e("GetDeviceInfoUtil", e.getMessage() + "");
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? 0 : packageInfo.versionCode;
    }

    public static String getVerName(Context context) {
        PackageInfo packageInfo = getPackageInfo(context);
        return packageInfo == null ? "" : packageInfo.versionName;
    }
}
