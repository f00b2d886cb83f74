/*
 * Checks the app's first start: the home page, bridge and user agent, the privacy dialog in each
 * language, agreeing and disagreeing, and one synchronous bridge call. Each test starts through
 * AppHost.launch and inspects Robolectric shadows, since no page script runs.
 */
package com.zenrifen.nettool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.zenrifen.nettool.HDsbridge.HAdvancedWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void startLoadsTheHomePageWithTheBridgeAndUserAgent() {
        HAdvancedWebView home = AppHost.launch().findViewById(R.id.index_advance);
        assertEquals("file:///android_asset/h5/index.html", shadowOf(home).getLastLoadedUrl());
        assertNotNull(shadowOf(home).getJavascriptInterface("_dsbridge"));
        // The app appends its own tag to the platform user agent, ending in the version 1009 that
        // appInfoThroughTheBridge also expects.
        assertTrue(home.getSettings().getUserAgentString().endsWith(" hyl_netTool:local dl; hyl_netTool vpn; version 1009"));
    }

    @Test
    public void privacyDialogFollowsTheDeviceLanguage() {
        // zh-rHK resolves to Traditional, as Taiwan does, and fr gets the English dialog and page.
        String[][] cases = {
                {"zh-rCN", "用户隐私政策", "同意并继续", "provicy-zh-hans.html"},
                {"zh-rHK", "用戶隱私政策", "同意並繼續", "provicy-zh-hant.html"},
                {"fr", "Privacy & Terms", "Agree and Continue", "provicy-en.html"}};
        for (String[] c : cases) {
            // Each pass relaunches after changing qualifiers, so each case reads a fresh dialog.
            RuntimeEnvironment.setQualifiers(c[0]);
            AppHost.launch();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(c[1], ((TextView) dialog.findViewById(R.id.title)).getText().toString());
            assertEquals(c[2], ((TextView) dialog.findViewById(R.id.agree)).getText().toString());
            assertTrue(shadowOf(AppHost.privacyPage(dialog)).getLastLoadedUrl().endsWith(c[3]));
        }
    }

    @Test
    public void agreeIsStoredSoTheNextStartShowsNoDialog() {
        AppHost.launch();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View agree = dialog.findViewById(R.id.agree);
        // Agree stays hidden until the privacy page reports that it has finished loading, which
        // tap simulates before clicking.
        assertEquals(View.GONE, agree.getVisibility());
        assertNull(AppHost.tap(dialog, R.id.agree));
        assertEquals(View.VISIBLE, agree.getVisibility());
        assertFalse(dialog.isShowing());
        AppHost.launch();
        // The second launch shows no new dialog, so the latest one is still the first; this proves
        // the agreement was stored.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void disagreeEndsTheApp() {
        AppHost.launch();
        // Disagreeing calls System.exit(0), which tap returns as 0 instead of ending the test run.
        assertEquals(Integer.valueOf(0), AppHost.tap(ShadowDialog.getLatestDialog(), R.id.no_agree));
    }

    @Test
    public void appInfoThroughTheBridge() {
        HAdvancedWebView home = AppHost.launch().findViewById(R.id.index_advance);
        // There is no _dscbstub, so the synchronous path returns the method's result as text at
        // once; the keys match AppInfo's property names.
        assertEquals("{\"app_version_code\":1009,\"app_version_name\":\"1.0.09\"}", AppHost.call(home, "getAppInfo {\"data\":null}"));
    }
}
