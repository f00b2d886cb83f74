/*
 * Holds process-wide state: a static reference to the running Application, set in onCreate, and a
 * mutable user-agent string that other code can read and replace. It also starts crash reporting
 * at launch.
 */
package com.zenrifen.nettool.application;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

public class NetToolApplication extends Application{

    public String mCurrentUserAgent;
    public String getCurrentUserAgent() {
        return mCurrentUserAgent;
    }
    public void setCurrentUserAgent(String mCurrentUserAgent) {
        this.mCurrentUserAgent = mCurrentUserAgent;
    }

    private static NetToolApplication netToolApplication;
    /**
     * Returns null until onCreate has run.
     */
    public static NetToolApplication getInstance(){
        return netToolApplication;
    }

    // 腾讯bugly的Appid
    private static final String BUGLY_APPID = "YOUR_BUGLY_APP_ID";
    @Override
    public void onCreate() {
        super.onCreate();
        if (netToolApplication == null) netToolApplication = this;
        CrashReport.initCrashReport(getApplicationContext(), BUGLY_APPID, false);
    }
}
