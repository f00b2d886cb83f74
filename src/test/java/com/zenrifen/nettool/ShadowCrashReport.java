/*
 * Shadows CrashReport under Robolectric: initCrashReport has an empty body, so tests that call it
 * never run the real reporting code.
 */
package com.zenrifen.nettool;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for Bugly's crash reporting, an outside service: under Robolectric it reports nothing. */
@Implements(CrashReport.class)
public class ShadowCrashReport {

    @Implementation
    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
