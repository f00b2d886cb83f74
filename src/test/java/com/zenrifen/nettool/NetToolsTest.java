/*
 * Runs NetTools' HTTP status and ifconfig tasks under Robolectric and checks the text each one
 * leaves in a TextView. Each test starts a task and calls AppHost.settle before reading the view,
 * and the setup builds a fresh view before every test.
 */
package com.zenrifen.nettool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenrifen.nettool.netutil.NetTools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

/** Jobs 12-13: the NetTools tasks a caller runs into a TextView. */
@RunWith(RobolectricTestRunner.class)
public class NetToolsTest {

    private TextView view;

    @Before
    public void countTasks() {
        AppHost.countTasks();
        view = new TextView(RuntimeEnvironment.getApplication());
    }

    private String show(String url) throws InterruptedException {
        new NetTools.HttpStatusTask(url, view).execute();
        AppHost.settle(null, null);
        return view.getText().toString();
    }

    @Test
    public void httpStatusTaskShowsTheStatusOrTheError() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build the URL. The second
        // 0 asks for the default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            // A length of -1 sends the headers with no body, so only the status line reaches the
            // task.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String host = "127.0.0.1:" + server.getAddress().getPort();
        try {
            assertEquals("HTTP Status: 200 OK", show(host + "/ok"));
            // No context matches /missing, so the server's default handling answers 404.
            assertEquals("HTTP Status: 404 Not Found", show(host + "/missing"));
        } finally {
            server.stop(0);
        }
        // Once the server is stopped the port is closed, so the view should show the connection
        // error rather than a status.
        assertEquals("Connection refused", show(host + "/ok"));
    }

    @Test
    public void ifconfigTaskListsTheInterfaces() throws Exception {
        new NetTools.IfconfigTask(view).execute();
        AppHost.settle(null, null);
        // The (?s) flag lets .* cross newlines. Passing the text as the message shows the actual
        // output when the match fails.
        assertTrue(view.getText().toString(), view.getText().toString().matches("(?s)\\$ ifconfig\n1: lo: .*inet 127\\.0\\.0\\.1/8 .*"));
    }
}
