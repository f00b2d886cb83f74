/*
 * Hosts a web view that loads the bundled H5 page from the app assets, gives its scripts a JsApi
 * object, and appends an app-specific tag to the user agent. On creation, if the preference store
 * holds no first-run flag, a modal dialog is shown over the page. The dialog's web view loads a
 * policy page chosen by language. Agreeing stores the flag, and declining ends the process. The
 * main web view lives in a static field that lifecycle callbacks feed with resume, pause, activity
 * results and destroy, and it is cleared when the activity is destroyed.
 */
package com.zenrifen.nettool.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenrifen.nettool.BuildConfig;
import com.zenrifen.nettool.HDsbridge.HAdvancedWebView;
import com.zenrifen.nettool.R;
import com.zenrifen.nettool.application.NetToolApplication;
import com.zenrifen.nettool.communicate.JsApi;
import com.zenrifen.nettool.contents.Content;
import com.zenrifen.nettool.contents.LanguageContent;
import com.zenrifen.nettool.util.GetDeviceInfoUtil;
import com.zenrifen.nettool.util.LanguageUtil;
import com.zenrifen.nettool.util.SPUtils;

public class HomeActivity extends AppCompatActivity {
    /**
     * Static, so it is shared across instances; onDestroy sets it to null, which is why every
     * later use checks for null first.
     */
    private static HAdvancedWebView hAdvancedWebView;
    private static final String TAG = "HomeActivity";
    /**
     * Assigned in onCreate and never cleared; the agree click listener uses it to write the
     * first-run flag.
     */
    private static Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        setContentView(R.layout.activity_home);
        mActivity = HomeActivity.this;
        // The default is an empty string, so a missing flag reads as empty; any non-empty value,
        // such as the "1" the agree button writes, skips the dialog.
        String isFirstInput=(String) SPUtils.get(Content.FIRST,"",mActivity);
        if(TextUtils.isEmpty(isFirstInput)){
            // The dialog does not block what follows: initView and initData still run, and the
            // main page loads behind it.
            showDialog(this);
        }
        initView();
        initData();

    }
    private void showDialog (Activity activity){
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_agreement,null);
        TextView mTitle = dialogView.findViewById(R.id.title);
        TextView mAgree = dialogView.findViewById(R.id.agree);
        TextView mNoAgree = dialogView.findViewById(R.id.no_agree);
        ProgressBar progressBar = dialogView.findViewById(R.id.progress_bar);
        HAdvancedWebView advancedWebView = dialogView.findViewById(R.id.dialog_webview);
        advancedWebView.setListener(activity, new HAdvancedWebView.Listener() {
            @Override
            public void onPageStarted(String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Once the policy page has loaded, the buttons and page are made visible and the
                // spinner is hidden, so both choices appear only after the text has arrived; the
                // view then starts 250 pixels below the top.
                if(mAgree!=null&&mNoAgree!=null&&advancedWebView!=null){
                    mAgree.setVisibility(View.VISIBLE);
                    mNoAgree.setVisibility(View.VISIBLE);
                    advancedWebView.setVisibility(View.VISIBLE);
                    advancedWebView.scrollTo(0, 250);
                    progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageError(int errorCode, String description, String failingUrl) {

            }

            @Override
            public void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent) {

            }

            @Override
            public void onExternalPageRequest(String url) {

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

            }

            @Override
            public void onPageTitle(WebView view, String title) {

            }

            @Override
            public boolean onJsPromptHandle(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            }

            @Override
            public boolean onFileUploadHandle(String acceptType) {

                return false;
            }
        });
        // A stored language takes priority, and LanguageUtil's detected value is the fallback.
        // Only the exact strings "zh-cn" and "zh-tw" choose Chinese pages and labels; any other
        // value, such as "zh-hk" or "fr", falls through to English.
        String language = (String) SPUtils.get(Content.LANGUAGE, "", activity);
        if (TextUtils.isEmpty(language)) {
            language=LanguageUtil.getLanguage(activity);
        }

        if("zh-cn".equals(language)){
            advancedWebView.loadUrl("https://static.privacy-host.example/public/software/nettest/provicy-zh-hans.html");
            mTitle.setText(LanguageContent.ZH_PRIVACY_TITLE);
            mAgree.setText(LanguageContent.ZH_PRIVACY_AGREE);
            mNoAgree.setText(LanguageContent.ZH_PRIVACY_NO_AGREE);
        }else if("zh-tw".equals(language)){
            advancedWebView.loadUrl("https://static.privacy-host.example/public/software/nettest/provicy-zh-hant.html");
            mTitle.setText(LanguageContent.HK_PRIVACY_TITLE);
            mAgree.setText(LanguageContent.HK_PRIVACY_AGREE);
            mNoAgree.setText(LanguageContent.HK_PRIVACY_NO_AGREE);
        } else {
            advancedWebView.loadUrl("https://static.privacy-host.example/public/software/nettest/provicy-en.html");
            mTitle.setText(LanguageContent.EN_PRIVACY_TITLE);
            mAgree.setText(LanguageContent.EN_PRIVACY_AGREE);
            mNoAgree.setText(LanguageContent.EN_PRIVACY_NO_AGREE);
        }


        Dialog dialog  = new Dialog(activity, R.style.ActionSheetDialogStyle);
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        // These WRAP_CONTENT sizes are overwritten below by fixed fractions of the display before
        // the attributes are applied.
        dialog.getWindow().getAttributes().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().getAttributes().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Outside touches no longer close the dialog, but it stays cancelable, so the back key can
        // dismiss it; that path writes no flag, and the dialog returns on the next launch.
        dialog.setCanceledOnTouchOutside(false);

        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // The size comes from the display and is truncated by the int cast; for example, a
        // 1080x2340 display gives a 972x1872 dialog.
        lp.width = (int) (display.getWidth() * 0.9);
        lp.height = (int) (display.getHeight() * 0.8);
        dialog.getWindow().setAttributes(lp);
        dialog.show();
        // Declining writes no flag and ends the whole process, so the dialog appears again on the
        // next launch.
        mNoAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                System.exit(0);
            }
        });
        mAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This writes the non-empty value that onCreate checks for, so later launches skip
                // the dialog.
                SPUtils.put(Content.FIRST,"1",mActivity);
                dialog.dismiss();
            }
        });
    }
    private void initView(){
        // Must run before initData, which reads this field and does nothing if it is still null.
        hAdvancedWebView = findViewById(R.id.index_advance);
    }

    private void initData() {
        // Remote debugging of web contents follows the build's DEBUG flag, which is false in this
        // release build.
        HAdvancedWebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        if(hAdvancedWebView!=null){
            // The object is registered before loadUrl so that it exists when the page's scripts
            // first run.
            hAdvancedWebView.addJavascriptObject(new JsApi(this), null);
            String userAgent = hAdvancedWebView.getSettings().getUserAgentString();
            // The suffix takes the form " hyl_netTool:<channel>; hyl_netTool vpn; version <code>";
            // its leading space separates it from the default user agent.
            String h5UserAgent = " hyl_netTool:" + Content.CHANNEL + "; hyl_netTool vpn; version "+ GetDeviceInfoUtil.getVersionCode(mActivity);
            userAgent+=h5UserAgent;
            // The combined string is also stored on the application object, so other code can send
            // the same user agent as this web view.
            NetToolApplication.getInstance().setCurrentUserAgent(userAgent);
            hAdvancedWebView.getSettings().setUserAgentString(userAgent);
            // Both settings apply to pages loaded from file URLs, which includes the asset index
            // page loaded below: its scripts may read other file URLs and make requests to any
            // origin.
            hAdvancedWebView.getSettings().setAllowFileAccessFromFileURLs(true);
            hAdvancedWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
            hAdvancedWebView.loadUrl("file:///android_asset/h5/index.html");
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG,"onStart");
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG,"onRestart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
        if(hAdvancedWebView!=null){
            // resumeTimers and pauseTimers act on every web view in the process, including the
            // dialog's, not just this one.
            hAdvancedWebView.onResume();
            hAdvancedWebView.resumeTimers();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG,"onPause");
        if(hAdvancedWebView!=null){
            hAdvancedWebView.onPause();
            hAdvancedWebView.pauseTimers();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG,"onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(hAdvancedWebView!=null){
            hAdvancedWebView.pauseTimers();
            // The view is destroyed and the static field is set to null, so later callbacks skip
            // it instead of touching a dead view.
            hAdvancedWebView.destroy();
            hAdvancedWebView = null;
        }

        Log.d(TAG,"onDestroy");
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(hAdvancedWebView!=null){
            // The result is passed on so the web view can act on the outcome of an activity it
            // started.
            hAdvancedWebView.onActivityResult(requestCode, resultCode, data);
        }
        Log.d("onActivityResult===", "requestCode==="+requestCode+"====resultCode"+resultCode);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is not handled here and does not close the activity
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            return false;
        }
        // Every key other than back gets the default activity handling.
        return super.onKeyDown(keyCode,event);
    }
}
