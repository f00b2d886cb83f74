/*
 * Hosts the app's pages in a WebView wired for calls both ways. The constructor turns on
 * JavaScript, exposes the view itself to the page as _dsbridge, and sends every page, progress,
 * prompt, SSL and download event to the one Listener, using WebView defaults when none is set.
 * Page script enters Java only through call. It picks a registered object by namespace and runs a
 * public @JavascriptInterface method by reflection, then returns that method's value or gives it a
 * PageCallback that answers later on the UI thread. Picking a file takes two calls:
 * onShowFileChooser starts a picker from the activity given to setListener, and that activity must
 * pass the result back to onActivityResult.
 */
package com.zenrifen.nettool.HDsbridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * WebView with a listener for its page events and a bridge for the page's script: the script calls
 * _dsbridge.call(method, JSON.stringify({data: arg, _dscbstub: callbackName})), where method is
 * "name" or "namespace.name" of an object given to addJavascriptObject. A method taking
 * (Object, CompletionHandler) answers through window[callbackName]; any other returns its value.
 */
public class HAdvancedWebView extends WebView {

    private static final String TAG = "HAdvancedWebView";
    /**
     * Tags the picker's startActivityForResult so onActivityResult can tell its result apart from
     * any other request the activity forwards.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 51426;

    /**
     * Keys are namespaces, with "" for methods the page calls without a dot; registering the same
     * namespace again replaces the earlier object.
     */
    private final Map<String, Object> javascriptObjects = new HashMap<>();
    /**
     * Bridge calls arrive on the WebView's JavaScript thread, not the UI thread, so PageCallback
     * posts each evaluateJavascript through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Activity mActivity;
    private Listener mListener;
    /**
     * The page's pending upload callback. It is set only when this view opens its own picker and
     * cleared once answered, so at most one is held.
     */
    private ValueCallback<Uri[]> mFileUploadCallback;

    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(WebView view, String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        void onExternalPageRequest(String url);

        void onProgressChanged(WebView view, int newProgress);

        void onPageTitle(WebView view, String title);

        boolean onJsPromptHandle(WebView view, String url, String message, String defaultValue, JsPromptResult result);

        boolean shouldOverrideUrlLoading(WebView view, String url);

        void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);

        // true when the listener picks the file itself; false lets this view open a picker
        boolean onFileUploadHandle(String acceptType);
    }

    public HAdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        // Registering the view itself makes call the page's entry point; script can see only
        // methods marked @JavascriptInterface.
        addJavascriptInterface(this, "_dsbridge");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mListener != null) mListener.onPageStarted(url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mListener != null) mListener.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (mListener != null) mListener.onPageError(errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no listener every URL loads in the view.
                if (mListener == null) return false;
                if (mListener.shouldOverrideUrlLoading(view, url)) return true;
                // schemes a WebView cannot show (tel:, mailto:, market:) go to the listener
                if (URLUtil.isNetworkUrl(url) || URLUtil.isFileUrl(url) || URLUtil.isAssetUrl(url)) return false;
                mListener.onExternalPageRequest(url);
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Without a listener the load is cancelled, so a page with a certificate error is
                // never shown.
                if (mListener != null) mListener.onReceivedSslError(view, handler, error);
                else handler.cancel();
            }
        });
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mListener != null) mListener.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (mListener != null) mListener.onPageTitle(view, title);
            }

            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Returning false lets the WebView show its own prompt dialog.
                return mListener != null && mListener.onJsPromptHandle(view, url, message, defaultValue, result);
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                String[] types = fileChooserParams.getAcceptTypes();
                String acceptType = types.length > 0 && !types[0].isEmpty() ? types[0] : "*/*";
                if (mListener != null && mListener.onFileUploadHandle(acceptType)) return false;
                // Without an activity no picker can start, so the request is left unhandled.
                if (mActivity == null) return false;
                // A second chooser that opens before the first result arrives overwrites this
                // field, and only the newer callback is answered.
                mFileUploadCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(acceptType);
                // The result comes back through the activity, which must call this view's
                // onActivityResult for the upload to finish.
                mActivity.startActivityForResult(Intent.createChooser(intent, null), REQUEST_CODE_FILE_PICKER);
                return true;
            }
        });
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (mListener != null) {
                // guessFileName builds the name from Content-Disposition, the URL and the MIME
                // type.
                mListener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType, contentLength, contentDisposition, userAgent);
            }
        });
    }

    /**
     * The activity is needed only for the built-in file picker; with a null activity,
     * onShowFileChooser refuses any upload the listener does not take.
     */
    public void setListener(Activity activity, Listener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results with other request codes, or results that arrive with no upload waiting, are
        // left alone.
        if (requestCode != REQUEST_CODE_FILE_PICKER || mFileUploadCallback == null) return;
        // A cancelled picker or an empty result sends null, meaning no file was chosen. The
        // callback is then cleared, so a repeated result is ignored.
        Uri uri = resultCode == Activity.RESULT_OK && intent != null ? intent.getData() : null;
        mFileUploadCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
        mFileUploadCallback = null;
    }

    public void addJavascriptObject(Object object, String namespace) {
        // A null namespace is stored as "", the key that call uses for method names without a dot.
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    @JavascriptInterface
    public String call(String methodName, String argStr) {
        // The last dot splits the namespace from the method. "net.ping" gives namespace "net" and
        // name "ping", and "a.b.c" gives "a.b" and "c". "ping" has dot -1, so the key is "" and
        // substring(0) keeps the whole name.
        int dot = methodName.lastIndexOf('.');
        Object object = javascriptObjects.get(dot < 0 ? "" : methodName.substring(0, dot));
        String name = methodName.substring(dot + 1);
        JSONObject args = JSONObject.parseObject(argStr);
        // A present _dscbstub marks an asynchronous call and chooses the two-parameter signature
        // below.
        String callbackName = args.getString("_dscbstub");
        if (object == null) {
            Log.e(TAG, "no object for " + methodName);
            return null;
        }
        try {
            // getMethod matches public methods by exact parameter types, so a target must declare
            // Object (and CompletionHandler), not a narrower type.
            Method method = callbackName == null
                    ? object.getClass().getMethod(name, Object.class)
                    : object.getClass().getMethod(name, Object.class, CompletionHandler.class);
            // The annotation check keeps script from reaching public methods that were not meant
            // for the page.
            if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                Log.e(TAG, methodName + " is not a @JavascriptInterface method");
                return null;
            }
            // data arrives as whatever fastjson parsed, such as a JSONObject, a String, a number
            // or null, and is passed on as Object.
            Object ret = callbackName == null
                    ? method.invoke(object, args.get("data"))
                    : method.invoke(object, args.get("data"), new PageCallback(callbackName));
            // An asynchronous method may also return a value, which the page gets at once; a
            // non-null result goes back as its toString text.
            return ret == null ? null : ret.toString();
        } catch (Exception e) {
            // A missing method, an access failure or an exception thrown by the target is logged
            // here, and the page gets null.
            Log.e(TAG, "call " + methodName + " failed", e);
        }
        return null;
    }

    /** Hands each value to the page's callback on the UI thread; complete also removes it. */
    private class PageCallback implements CompletionHandler<Object> {
        /**
         * The window property name taken from _dscbstub; it is used both to call the callback and
         * to delete it.
         */
        private final String name;

        PageCallback(String name) {
            this.name = name;
        }

        private void send(Object value, boolean end) {
            // With name dscb1 and value "ok", a final send builds
            // window.dscb1&&window.dscb1("ok");delete window.dscb1. The && guard skips a callback
            // the page has already removed, and the value is JSON text, so strings arrive quoted.
            String script = "window." + name + "&&window." + name + "(" + JSON.toJSONString(value) + ")"
                    + (end ? ";delete window." + name : "");
            // Posting to the main looper keeps values in the order they were sent.
            mainHandler.post(() -> evaluateJavascript(script, null));
        }

        @Override
        public void complete(Object retValue) {
            send(retValue, true);
        }

        @Override
        public void complete() {
            send(null, true);
        }

        @Override
        public void setProgressData(Object value) {
            // Progress leaves window.name in place, so further values and the final complete can
            // still reach it.
            send(value, false);
        }
    }
}
