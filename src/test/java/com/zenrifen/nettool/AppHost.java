/*
 * Boots the real HomeActivity under Robolectric, replays a script of user and page acts against
 * it, and prints what the app shows and sends back. Three helpers are shared with the other tests.
 * launch counts the app's AsyncTasks through a wrapped executor, and tap turns System.exit into a
 * returned status. settle steps the main looper until that count is zero and decodes each callback
 * script the bridge evaluated. Order matters in start: qualifiers are set before launch, and a
 * settle follows every act so its output prints before the next act.
 */
package com.zenrifen.nettool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zenrifen.nettool.HDsbridge.HAdvancedWebView;
import com.zenrifen.nettool.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's start on this machine: Robolectric is the host, and its WebView runs no JavaScript, so
 * this plays the user and the home page's script. Run it with
 * mvn -q test -Dtest=AppHost -Dcalls=FILE [-Dlang=zh-rCN|zh-rTW|en].
 * Each line of FILE is one act: agree, disagree, or a bridge call as the page sends it,
 * METHOD ARGS, e.g. networkCmd {"data":{"cmd":"ping","keyword":"127.0.0.1"}}.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /**
     * How many of the app's AsyncTasks are queued or running; settle keeps waiting while this is
     * above zero.
     */
    private static final AtomicInteger tasks = new AtomicInteger();
    /**
     * Matches the script that PageCallback.send builds, with group 1 as the JSON argument; DOTALL
     * lets that argument span lines, as multi-line tool output does.
     */
    private static final Pattern CALLBACK = Pattern.compile("window\\.\\w+&&window\\.\\w+\\((.*)\\)(;delete window\\.\\w+)?", Pattern.DOTALL);

    @Test
    public void start() throws Exception {
        // Qualifiers must be set before launch, since the activity's resources are resolved when
        // it is created.
        RuntimeEnvironment.setQualifiers(System.getProperty("lang", "en"));
        HomeActivity activity = launch();
        // Null when the app shows no dialog at start.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null) {
            System.out.println("privacy dialog: " + text(dialog, R.id.title) + " [" + text(dialog, R.id.no_agree)
                    + "] [" + text(dialog, R.id.agree) + "] " + shadowOf(privacyPage(dialog)).getLastLoadedUrl());
        }
        HAdvancedWebView home = activity.findViewById(R.id.index_advance);
        System.out.println("home page: " + shadowOf(home).getLastLoadedUrl());
        System.out.println("user agent: " + home.getSettings().getUserAgentString());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            System.out.println("> " + line);
            if (line.equals("agree") || line.equals("disagree")) {
                Integer status = tap(dialog, line.equals("agree") ? R.id.agree : R.id.no_agree);
                // A status means the app called System.exit, so nothing after it can run.
                if (status != null) {
                    System.out.println("the app exited with status " + status);
                    return;
                }
            } else {
                String returned = call(home, line);
                if (returned != null) System.out.println("< " + returned);
            }
            // Every act is followed by draining the main looper, so each act's output prints
            // before the next line is read.
            for (String text : settle(home, null)) System.out.println("< " + text);
        }
    }

    private static CharSequence text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText();
    }

    static HAdvancedWebView privacyPage(Dialog dialog) {
        return dialog.findViewById(R.id.dialog_webview);
    }

    /** Counts the app's AsyncTasks, which still run one at a time as execute() runs them. */
    static void countTasks() {
        // The count rises before the command is queued and falls in finally, so a task that throws
        // still releases settle.
        AsyncTask.setDefaultExecutor(command -> {
            tasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    command.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    /** Launches the app as Android does, with the native library folder at stubs/lib. */
    static HomeActivity launch() {
        countTasks();
        // Set before the activity is built, so anything its creation reads from this path sees the
        // folder.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs/lib").getAbsolutePath();
        // setup() takes the activity through create, start and resume, as a real start would.
        return Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    /** Finishes the privacy page's load as the WebView would, then taps the button; the exit status if the app exited. */
    static Integer tap(Dialog dialog, int buttonId) {
        HAdvancedWebView page = privacyPage(dialog);
        // Robolectric's WebView loads nothing and never fires onPageFinished, so it is called by
        // hand with the last loaded URL; HomeActivityTest shows that the agree button appears only
        // after this call.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        // checkPermission is left empty so that installing the manager and all other work stay
        // allowed; only exits are intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Thrown out of System.exit, this unwinds through performClick to the catch below,
                // so the JVM keeps running.
                throw new Exit(status);
            }
        });
        try {
            dialog.findViewById(buttonId).performClick();
            return null;
        } catch (Exit exit) {
            return exit.status;
        } finally {
            // Removed in finally, so later code and the test runner can exit normally.
            System.setSecurityManager(null);
        }
    }

    /**
     * Subclassing SecurityException, the type checkExit declares, lets this leave System.exit
     * unchecked while carrying the status.
     */
    private static class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /** Sends "METHOD ARGS" through the JavaScript interface the web view registered; what it returns. */
    static String call(HAdvancedWebView view, String line) {
        // Splitting at the first space lets the JSON arguments contain spaces: "getAppInfo
        // {"data":null}" gives the method getAppInfo and the argument {"data":null}.
        int space = line.indexOf(' ');
        // The object is taken from the interfaces the view registered, so the call goes the same
        // way the page's call would.
        HAdvancedWebView bridge = (HAdvancedWebView) shadowOf(view).getJavascriptInterface("_dsbridge");
        return bridge.call(line.substring(0, space), line.substring(space + 1));
    }

    /**
     * Runs the main looper until the app's tasks are done, or until a text passes until; returns
     * the texts the app sent to the page's callbacks, in order.
     */
    static List<String> settle(HAdvancedWebView view, Predicate<String> until) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Starting from the current last script keeps texts from an earlier act from being counted
        // again.
        String last = view == null ? null : shadowOf(view).getLastEvaluatedJavascript();
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            // busy is read before isIdle. A task queues its main-thread messages while it is still
            // counted, so a zero read first means those messages are already visible to isIdle.
            boolean busy = tasks.get() > 0;
            if (looper.isIdle()) {
                if (!busy) break;
                // Nothing is queued yet but a task is still working, so the loop waits briefly
                // instead of spinning.
                Thread.sleep(20);
                continue;
            }
            looper.runOneTask();
            String script = view == null ? null : shadowOf(view).getLastEvaluatedJavascript();
            if (script != last) {
                last = script;
                Matcher m = CALLBACK.matcher(script);
                // Callback payloads are parsed, so a JSON string arrives as plain text and null
                // arrives as "null"; any other script is kept verbatim.
                String text = m.matches() ? String.valueOf(JSON.parse(m.group(1))) : script;
                texts.add(text);
                // Stopping early leaves the app's tasks running, which lets a test act while a
                // tool is still producing output.
                if (until != null && until.test(text)) break;
            }
        }
        return texts;
    }
}
