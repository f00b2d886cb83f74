/*
 * Runs network diagnostics on the device: ping, interface listing, HTTP status, iperf3, DNS
 * lookup, whois, a ping-based traceroute, mtr and a summary of the active connection. Most of the
 * work is done by AsyncTask subclasses. Their doInBackground runs a process or socket query,
 * appends each output line to a StringBuilder and sends the whole buffer so far to the shared
 * static netCallBack, so every update carries the complete output. netCallBack must be set through
 * setCallBack before a task runs, or the output is dropped. Failures store a message in the task's
 * error field and call cancel(true), so onCancelled reports it instead of onPostExecute.
 * HttpStatusTask and IfconfigTask write to a TextView instead, and TraceRouteTask builds its hops
 * from repeated ping calls parsed by parseHopIp and parseHopPingTimes.
 */
package com.zenrifen.nettool.netutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.zenrifen.nettool.HDsbridge.CompletionHandler;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

public class NetTools {

    /**
     * A single callback is shared by every task and by networkInfo. Each use checks for null and
     * drops the output when it is unset, and a later setCallBack redirects the output of tasks
     * that are still running.
     */
    public static CompletionHandler<String> netCallBack;

    public static void setCallBack(CompletionHandler<String> callback) {
        netCallBack = callback;
    }

    public static CompletionHandler<String> getNetCallBack() {
        return netCallBack;
    }

    /**
     * Runs the system ping binary with -n, a packet count and -t set to timeOut, and blocks until
     * the process closes its standard output. TraceRouteTask passes the hop number (i + 1) as
     * timeOut and treats the reply as coming from that hop. Only standard output is read, each
     * line is followed by "\n" in the returned text, and networkText may be null.
     */
    public static String ping(String address, int packets, int timeOut, TextView networkText) throws Exception {


        Process ping_process = Runtime.getRuntime().exec(new String[]{
                "ping", "-n", "-c", String.valueOf(packets), "-t", String.valueOf(timeOut), address});

        BufferedReader ins = new BufferedReader(new InputStreamReader(
                ping_process.getInputStream()));

        String line;
        StringBuilder buffer = new StringBuilder();
        // Each line re-logs and re-displays the whole buffer so far, not only the new line.
        while ((line = ins.readLine()) != null) {
            buffer.append(line + "\n");
            Log.e("ping", buffer.toString());
            if (networkText != null) {
                networkText.setText(buffer.toString());
            }
        }
        // Runs only after the output stream ends; an exception from exec or readLine skips this
        // line and propagates to the caller.
        ping_process.destroy();
        return buffer.toString();
    }

    // address of the hop that answered a single ping, or "" when none did
    static String parseHopIp(String line) {

        // Runs of tabs, newlines and carriage returns become one space and the text is split on
        // single spaces, so token positions count from the start of the whole ping output. Fewer
        // than nine tokens throws ArrayIndexOutOfBoundsException, which TraceRouteTask's outer
        // catch turns into "ERROR".
        String elements[] = line.replaceAll("[\\t\\n\\r]+", " ").split(" ");

        // By default the result is token 8 minus its last character; for example, a token "X:"
        // gives "X".
        String ip = elements[8];
        ip = ip.substring(0, ip.length() - 1);

        // If token 8 was "bytes", its trimmed form is "byte" and the address is read two tokens
        // later. For example, tokens 7 to 10 of "64 bytes from X:" make token 10 "X:" yield "X".
        if (ip.equals("byte"))
        {
            ip = elements[10];
            ip = ip.substring(0, ip.length() - 1);
        }

        // Checked last, so it overrides both cases above: when token 7 is "---", "" is returned,
        // and TraceRouteTask prints that hop as silent with one "*" per probe.
        if(elements[7].equals("---"))
            ip = "";

        return ip;
    }

    // round-trip time of a single ping, or "*" when there was no reply
    static String parseHopPingTimes(String line) {

        // Tokenized the same way as in parseHopIp, so token 13 counts from the start of the whole
        // output, and fewer than fourteen tokens throws ArrayIndexOutOfBoundsException.
        String elements[] = line.replaceAll("[\\t\\n\\r]+", " ").split(" ");

        String time;

        // For example, tokens 7 to 13 of "64 bytes from X: icmp_seq=1 ttl=57 time=12.3" make token
        // 13 "time=12.3", and cutting its first five characters leaves "12.3". A token 13 of
        // "packets" or "exceeded" gives "*" instead.
        if(elements[13].equals("packets") || elements[13].equals("exceeded"))
            time = "*";
        else
            time = elements[13].substring(5);

        return time;
    }


    /**
     * Reads the first whois reply as WhoisTask joined it and returns the token found at a fixed
     * position after a "refer:" marker, or "" when there is none.
     */
    static String parseWhoisReferral(String line) {

        // split(" ") keeps the empty tokens between adjacent spaces, so positions 18 and 26 depend
        // on the exact spacing of the reply. The length check keeps token 26 in range, and any
        // other layout yields "", which WhoisTask treats as no referral.
        String elements[] = line.replaceAll("[\\t\\n\\r]+", " ").split(" ");


        String referralServer = "";
        // if referral server exists, return it
        if (elements.length > 26 && elements[18].equals("refer:"))
            referralServer = elements[26];

        return referralServer;
    }


    /**
     * Builds a summary of the active connection, one "<br>"-ended line per item, and hands it once
     * to netCallBack; nothing is returned. Wi-Fi shows DHCP values, the Wi-Fi address and, on API
     * 23 and up, each route. Ethernet shows routes, link addresses and DNS servers only on API 23
     * and up. Any other network, or none, sends an empty string.
     */
    public static void networkInfo(Context context){

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        StringBuilder sb = new StringBuilder();
        if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI){

                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dh = wm.getDhcpInfo();      //dhcp信息
                WifiInfo wi = wm.getConnectionInfo(); //连接中的wifi数据信息
                sb.append("Current connection type:WIFI<br>");
                // DhcpInfo and WifiInfo hold addresses as ints, which intToIp turns into dotted
                // text.
                sb.append("DNS#1:"+intToIp(dh.dns1)+"<br>");
                sb.append("DNS#2:"+intToIp(dh.dns2)+"<br>");
                sb.append("IP:"+intToIp(dh.ipAddress)+"<br>");
                sb.append("IpAddress:"+intToIp(wi.getIpAddress()) + "<br>");
                sb.append("Gateway:"+intToIp(dh.gateway)+"<br>");
                sb.append("Netmask:"+intToIp(dh.netmask)+"<br>");
                // The lease duration is printed as the raw number, without conversion.
                sb.append("leaseDuration:"+dh.leaseDuration + "<br>");
                sb.append("DHCP:"+intToIp(dh.serverAddress) + "<br>");

            // getActiveNetwork needs API 23 (M); below that, the Wi-Fi summary has no route lines.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LinkProperties linkProperties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
                List<RouteInfo> routeInfoList = linkProperties.getRoutes();
                for (int i =0;i<routeInfoList.size(); i++){
                    sb.append("Route:"+ routeInfoList.get(i).toString()+ "<br>");
                }
            }
        } else {

            if (connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Each item calls getLinkProperties again. The three parts run together with
                    // no "<br>" between them, and the "IP" and "DNS" labels have no colon.
                    sb.append("Route:"+connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork()).getRoutes().toString());
                    sb.append("IP"+ connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork()).getLinkAddresses().toString());
                    sb.append("DNS"+connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork()).getDnsServers().toString());
                }
            }

        }
        // Sent even when sb is empty, for example when there is no active network.
        if (netCallBack!=null){
            netCallBack.setProgressData(sb.toString());
        }
    }
    private static String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }
    public static class HttpStatusTask extends AsyncTask<Void, Void, Void> {

        String urlText;
        int code;
        String httpMessage;
        TextView statusText;
        /**
         * Stays "" unless doInBackground fails; onCancelled uses this to tell its own failure
         * apart from an outside cancel.
         */
        String error = "";

        public HttpStatusTask(String urlText, TextView statusText) {
            this.urlText = urlText;
            this.statusText = statusText;
            this.statusText.setText("");
        }

        @Override
        protected void onPreExecute() {
            statusText.setText("Connecting...");
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try{
                // The scheme is always added, so urlText is expected to be a host with an optional
                // path and no scheme.
                URL url = new URL("http://" + urlText);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();
                // HttpURLConnection returns 4xx and 5xx codes here without throwing, so such
                // statuses reach onPostExecute just like 200.
                code = connection.getResponseCode();
                httpMessage = connection.getResponseMessage();
                connection.disconnect();
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.toString();
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute once this
                // method returns.
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            statusText.setText("HTTP Status: " + code + " " + httpMessage);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // After an outside cancel, error is still "", so the view keeps showing
            // "Connecting...".
            if (!error.equals(""))
                statusText.setText(error);
        }

    }

    /**
     * Lists network interfaces with "ip addr" on API 24 and up or with "netcfg" below that, and
     * streams the growing output into networkText through publishProgress.
     */
    public static class IfconfigTask extends AsyncTask<Void, String, Void> {

        TextView networkText;
        String error = "";

        public IfconfigTask(TextView networkText) {
            this.networkText = networkText;
            this.networkText.setText("");
        }

        @Override
        protected Void doInBackground(Void... voids) {

            String line;
            StringBuilder buffer = new StringBuilder();
            String command = "";
            String messageHeader = "";

            // The test is strictly greater than M, so API 23 itself takes the netcfg branch. On
            // the newer branch the header reads "$ ifconfig" although "ip addr" is what runs.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                messageHeader = "$ ifconfig\n";
                command = "ip addr";
            }  else {
                messageHeader = "\"ifconfig\" not available, using \"netcfg\" instead.\n\n$ netcfg\n";
                command = "netcfg";
            }

            try {
                // exec(String) splits the command on whitespace, so "ip addr" runs ip with the
                // argument addr.
                Process process = Runtime.getRuntime().exec(command);
                Log.e("stream", process.getInputStream().toString());
                BufferedReader ins = new BufferedReader(new InputStreamReader(process.getInputStream()));
                buffer.append(messageHeader);
                Log.e("buffer", "====" + buffer);
                // Stops at the end of output or once cancelled, reads only standard output, and
                // publishes the whole buffer after each line.
                while ((line = ins.readLine()) != null && !isCancelled()) {
                    buffer.append(line + "\n");
                    if (networkText != null) publishProgress(buffer.toString());
                }
            } catch (Exception e) {
                Log.e("error", e.getMessage());
                error = "ERROR";
                cancel(true);
            }
            return null;
        }


        @Override
        protected void onProgressUpdate(String... value) {
            // Runs on the UI thread with the full text so far and replaces the view's content.
            networkText.setText(value[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (!error.equals(""))
                networkText.setText(error);
        }
    }

    /**
     * Pings address packets times with -w timeOut and sends the output, one "<br>"-ended line at a
     * time, to netCallBack.
     */
    public static class PingTask extends AsyncTask<Void, String, Void> {

        int packets, timeOut;
        String address, error;

        public PingTask(String address, int packets, int timeOut) {
            this.address = address;
            this.packets = packets;
            this.timeOut = timeOut;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // This string is only logged; the process below receives its arguments as an array, so
            // address stays one argument.
            String ping = String.format("ping -c %d -w %d %s", packets, timeOut, address);
            Log.e("command", ping);

            try {

                Process ping_process = Runtime.getRuntime().exec(new String[]{
                        "ping", "-c", String.valueOf(packets), "-w", String.valueOf(timeOut), address});

                BufferedReader ins = new BufferedReader(new InputStreamReader(
                        ping_process.getInputStream()));

                String line;
                StringBuilder buffer = new StringBuilder();

                // Lines here end with "<br>", unlike ping(), which uses "\n".
                buffer.append("$ ping -c " + packets + " -w " + timeOut + " " + address + "<br>");

                while ((line = ins.readLine()) != null && !isCancelled()) {

                    buffer.append(line + "<br>");
                    Log.e("ping===",buffer.toString());
                    // Output goes to netCallBack directly from the background thread; this task
                    // never calls publishProgress, so its onProgressUpdate does not run.
                    if (netCallBack !=null) {
                        netCallBack.setProgressData(buffer.toString());
                    }
                }

            } catch (Exception e) {
                error = "PING ERROR";
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (netCallBack !=null) {
                netCallBack.setProgressData(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (netCallBack !=null) {
                // error is null unless the catch above ran, so an outside cancel passes null to
                // the callback.
                netCallBack.setProgressData(error);
            }
        }
    }

    /**
     * Runs the bundled iperf3 client binary from the app's native library directory against
     * address and port, and streams its report to netCallBack.
     */
    public static class Iperf3Task extends AsyncTask<Void, String, Void> {


        String address, port, error;
        Context context;
        int type, protocol;

        public Iperf3Task(String address, Context context, String port, int protocol, int type) {
            this.address = address;
            this.context = context;
            this.port = port;
            this.protocol = protocol;
            this.type = type;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // A missing binary is only logged; the exec below then fails with an IOException,
            // which becomes the reported error.
            File iperf3 = new File(context.getApplicationInfo().nativeLibraryDir, "libiperf39");
            if (!iperf3.exists()) {
                Log.d("Client", "Cannot find libiperf39");
            }

            try {
                // Points the TEMP, TMPDIR and TMP variables of this process at the app's files
                // directory before the launch; a failure is printed and the run goes on.
                Os.setenv("TEMP", context.getFilesDir().getPath(), true);
                Os.setenv("TMPDIR", context.getFilesDir().getPath(), true);
                Os.setenv("TMP", context.getFilesDir().getPath(), true);
                Log.d("Client", "TEMP set done");
            } catch (ErrnoException e) {
                e.printStackTrace();
            }
            String command = context.getApplicationInfo().nativeLibraryDir + "/libiperf39";

            // sb only builds the logged text, while args is what actually runs, so an option added
            // to one must also be added to the other. protocol 2 adds -u and type 1 adds -R; any
            // other values leave them out.
            StringBuilder sb = new StringBuilder();
            List<String> args = new ArrayList<>();
            args.add(command);
            sb.append(" ");
            if (protocol == 2){
                sb.append("-u");
                args.add("-u");
            }
            sb.append(" -c " + address);
            args.add("-c");
            args.add(address);
            sb.append(" -p " + port);
            args.add("-p");
            args.add(port);
            sb.append(" -i 1");
            args.add("-i");
            args.add("1");
            if (type == 1){
                sb.append(" -R ");
                args.add("-R");
            }
            String iperfStr = sb.toString();
            Log.e("Iperf3Task", "Iperf3Task 命令是"+iperfStr);
            Log.d("Client", command + iperfStr);

            try {
                // Passing an array keeps address and port as single arguments.
                Process process = Runtime.getRuntime().exec(args.toArray(new String[0]));
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

                String stdLine;
                StringBuilder buffer = new StringBuilder();

                // Standard output is read to its end before any of standard error, and each line
                // publishes the whole buffer so far.
                while ((stdLine = reader.readLine()) != null && !isCancelled()) {
                    buffer.append(stdLine+"<br>");
                    publishProgress(buffer.toString());
                }

                String errLine;
                // Each error line is sent on its own from the background thread with the prefix
                // "Client errors:" and is not added to buffer.
                while ((errLine = errorReader.readLine()) != null && !isCancelled()) {
                    Log.d("Client errors:", errLine);
                    if (NetTools.netCallBack !=null) {
                        NetTools.netCallBack.setProgressData("Client errors:"+errLine);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Only IOException is caught here, for example when the binary cannot be started.
                error = e.toString();
                cancel(true);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... value) {
            if (NetTools.netCallBack !=null) {
                NetTools.netCallBack.setProgressData(value[0]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // TextUtils.isEmpty also covers null, so an outside cancel, which leaves error null,
            // sends nothing.
            if (!TextUtils.isEmpty(error)){
                if (NetTools.netCallBack !=null) {
                    NetTools.netCallBack.setProgressData(error);
                }
            }
        }

    }

    /**
     * Resolves domainAddress for one record type with dnsjava and streams each answer record, one
     * "<br>" line each, to netCallBack.
     */
    public static class DnsIPTask extends AsyncTask<Void, String, Void> {

        String domainAddress, error = "";
        int type;
        Context context;

        public DnsIPTask(String domainAddress, int type, Context context) {

            this.domainAddress = domainAddress;
            this.type = type;
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                // Gives dnsjava the Android context so it can find the device's resolver settings;
                // this has to happen before the Lookup is built.
                AndroidResolverConfigProvider.setContext(context);

                // The constructor throws TextParseException for a name dnsjava cannot parse, and
                // the catch below reports that as "error". type is passed unchanged as the dnsjava
                // record type.
                Lookup query = new Lookup(domainAddress, type);

                // run() performs the query synchronously on this background thread, and the result
                // code is read afterwards.
                query.run();
                Log.e("lookup",query.getResult()+"===");
                StringBuilder sb = new StringBuilder();
                // Any result other than SUCCESSFUL reports getErrorString and cancels. A
                // successful query publishes once per record, each time with all records so far.
                if (query.getResult() == Lookup.SUCCESSFUL) {
                    Record[] answer = query.getAnswers();
                    for (Record record : answer) {
                        sb.append(record.toString()+"<br>");
                        publishProgress(sb.toString());
                    }
                } else {
                    Log.e("Error",query.getErrorString());
                    error = "Error："+query.getErrorString();
                    cancel(true);
                }
            } catch (TextParseException e) {
                e.printStackTrace();
                error = "error";
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... value) {
            if (NetTools.netCallBack !=null) {
                NetTools.netCallBack.setProgressData(value[0]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (!TextUtils.isEmpty(error)){
                if (NetTools.netCallBack !=null) {
                    NetTools.netCallBack.setProgressData(error);
                }
            }
        }
    }

    /**
     * Sends address to whoisServerName on TCP port 43 and, if parseWhoisReferral finds a referral
     * in that reply, repeats the query there. Only one reply is published, after all reading ends:
     * the referral reply when one exists, otherwise the first.
     */
    public static class WhoisTask extends AsyncTask<Void, String, Void> {

        int whoisPort = 43;
        String address, whoisServerName;
        String ianaWhoisResult = "", referWhoisResult = "", error = "";
        Map<String, String> serverName = new HashMap<>();

        public WhoisTask(String address, String whoisServerName) {
            this.address = address;
            this.whoisServerName = whoisServerName;
            Log.e("whoisServerName", whoisServerName);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // new Socket(host, port, true) asks for a stream socket, so both queries go over TCP.
            try {

                // connect to Whois server on port 43
                Socket whoisSocket = new Socket(whoisServerName, whoisPort, true);

                // print the query to the server
                Writer out = new OutputStreamWriter(whoisSocket.getOutputStream());
                // The query is the address followed by CRLF, flushed so the server receives it
                // before reading starts.
                out.write(address + "\r\n");
                out.flush();

                // read back from the server
                DataInputStream in = new DataInputStream(whoisSocket.getInputStream());
                String line;

                // Reads until the server closes the connection or the task is cancelled, joining
                // lines with "<br>".
                while ((line = in.readLine()) != null && !isCancelled()) {
                    ianaWhoisResult += line + "<br>";
                }
                whoisSocket.close();

                String referralServer = parseWhoisReferral(ianaWhoisResult);

                // if referral server exists, punch that as well

                if (!referralServer.equals("")) {

                    whoisSocket = new Socket(referralServer, whoisPort, true);

                    out = new OutputStreamWriter(whoisSocket.getOutputStream());
                    out.write(address + "\r\n");
                    out.flush();

                    in = new DataInputStream(whoisSocket.getInputStream());

                    // Unlike the first loop, this one does not check isCancelled, so it always
                    // reads the referral reply to its end.
                    while ((line = in.readLine()) != null) {
                        referWhoisResult += line + "<br>";
                    }
                    whoisSocket.close();

                    // When a referral was followed, the first reply is not shown.
                    publishProgress(referWhoisResult);
                } else {
                    publishProgress(ianaWhoisResult);
                }

            } catch (Exception e) {
                // Any failure, such as an unknown server name or a connection error, gives this
                // one message.
                error = " WhoisTask ERROR";
                cancel(true);
            }

            return null;
        }


        @Override
        protected void onProgressUpdate(String... values) {
            if (netCallBack !=null) {
                netCallBack.setProgressData(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (!error.equals("")){
                if (NetTools.netCallBack !=null) {
                    NetTools.netCallBack.setProgressData(error);
                }
            }
        }
    }

    /**
     * Emulates traceroute with ping. For each hop number from first_ttl to max_ttl, it pings the
     * destination once with -t set to that number, takes the answering address as the hop, then
     * pings that hop probes times to get round-trip times. The text grows one hop line at a time
     * and stops early once a hop equals the destination's address.
     */
    public static class TraceRouteTask extends AsyncTask<Void, String, Void> {

        String address, error;
        int max_ttl, first_ttl, probes;
        boolean resolve;

        public TraceRouteTask(String address, int max_ttl, int first_ttl, boolean resolve, int probes) {
            this.address = address;
            this.max_ttl = max_ttl;
            this.first_ttl = first_ttl;
            this.resolve = resolve;
            this.probes = probes;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            StringBuilder buffer = new StringBuilder();
            String inetAddress = "";
            String hostName = "";
            String firstLine = "";

            try {

                // With resolve on, the header shows the name and address that getByName returns;
                // for an unknown host, both fall back to the text as typed.
                if (resolve) {

                    try {
                        hostName = InetAddress.getByName(address).getHostName();
                        inetAddress = InetAddress.getByName(address).getHostAddress();
                    } catch (UnknownHostException unknownHostException) {
                        hostName = address;
                        inetAddress = address;
                    }

                    firstLine = String.format("traceroute to %s (%s), %d hops max, 60 byte packets <br>", hostName, inetAddress, max_ttl);
                } else {
                    firstLine = String.format("traceroute to %s (%s), %d hops max, 60 byte packets <br>", address, address, max_ttl);
                }

                // The command line shown is only descriptive, since no traceroute process runs,
                // and "60 byte packets" in the header is fixed text.
                buffer.append("$ traceroute -f " + first_ttl + " -m " + max_ttl + " -q " + probes + " "+address+ "<br>");
                buffer.append(firstLine);

            } catch (Exception e) {
                error = "ERROR";
                // cancel(true) does not end this method; the hop loop below sees isCancelled() on
                // its first pass and breaks.
                cancel(true);
            }

            String[][] hopTimes;
            String[] hopIp;
            String[] hopName;
            try {

                // The arrays are indexed by hop number minus one, so first_ttl must be at least 1;
                // for example, first_ttl 1 and max_ttl 30 run i from 0 to 29, covering hops 1 to
                // 30. first_ttl 0 (i = -1) or a negative probes value throws and ends as "ERROR".
                // A first_ttl above max_ttl skips the loop, so nothing is published.
                hopTimes = new String[max_ttl][probes];
                hopIp = new String[max_ttl];
                hopName = new String[max_ttl];

                for (int i = first_ttl - 1; i < max_ttl; i++) {

                    if (isCancelled())
                        break;

                    String line = "";
                    int num_probes = probes;
                    // The destination is resolved again on every hop and once more at the end of
                    // it; an unknown host throws here and ends the whole run as "ERROR".
                    String address_string = InetAddress.getByName(address).getHostAddress(); // destination address

                    // Sends one packet with the hop number as -t; passing null keeps ping() from
                    // touching any view from this thread.
                    String response = ping(address_string, 1, i + 1, null);
                    hopIp[i] = parseHopIp(response);


                    // The format is built in two steps: " %d  " alone for a silent hop, plus "%s
                    // (%s)" for a known one. For example, a silent hop 3 gives " 3  ".
                    line = " %d  ";
                    if (!hopIp[i].equals(""))
                        line += "%s (%s)";


                    if (hopIp[i].equals("")) {
                        line = String.format(line, i + 1);
                    } else {

                        // Does a reverse lookup for each hop; when no name is found, the hop's
                        // address appears in both places.
                        if (resolve) {
                            try {
                                hopName[i] = InetAddress.getByName(hopIp[i]).getHostName();
                            } catch (UnknownHostException unknownHostException) {
                                hopName[i] = hopIp[i];
                            }
                            line = String.format(line, i + 1, hopName[i], hopIp[i]);

                        } else {

                            line = String.format(line, i + 1, hopIp[i], hopIp[i]);
                        }
                    }
                    buffer.append(line);

                    // a failed probe cancels the task but still finishes this hop's line
                    try {
                        if (!hopIp[i].equals("")) {
                            // Counts down, so hopTimes is filled from index probes-1 to 0 while
                            // the text follows probe order; for example, probes 3 writes index 2,
                            // then 1, then 0. Each probe pings the hop itself with -t 30 rather
                            // than the destination.
                            for (; num_probes != 0; --num_probes) {

                                String probeResponse = ping(hopIp[i], 1, 30, null);
                                hopTimes[i][num_probes-1] = parseHopPingTimes(probeResponse);
                                if (hopTimes[i][num_probes-1].equals("*"))
                                    buffer.append("       " + hopTimes[i][num_probes-1] + "       ");
                                else
                                    buffer.append("  " + hopTimes[i][num_probes-1] + " ms");
                            }

                        } else {
                            // A silent hop gets one "*" per probe without sending any probe.
                            for (; num_probes != 0; --num_probes) {
                                hopTimes[i][num_probes-1] = "*";
                                buffer.append( "      "+hopTimes[i][num_probes-1]);
                            }
                            buffer.append("      ");
                        }
                    } catch (Exception e) {
                        error = "ERROR";
                        cancel(true);
                    }
                    buffer.append("<br>");
                    // Each publish carries the whole trace so far, header included.
                    publishProgress(buffer.toString());

                    // Reaching the destination ends the loop normally. Clearing error means a
                    // probe failure on this last hop is not reported by onCancelled.
                    if (hopIp[i].equals(InetAddress.getByName(address).getHostAddress())) {
                        error = "";
                        break;
                    }
                }
            } catch (Exception e) {
                error = "ERROR";
                cancel(true);
            }

            return null;
        }

        /**
         * Empty: finishing sends nothing more, so the last published buffer is the final output.
         */
        @Override
        protected void onPostExecute(Void voids) {

        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (netCallBack !=null) {
                netCallBack.setProgressData(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // error is null when the task is cancelled from outside before any failure, and ""
            // after the destination is reached; neither case is reported.
            if (error!=null){
                if (!error.equals("")){
                    if (NetTools.netCallBack !=null) {
                        NetTools.netCallBack.setProgressData(error);
                    }
                }
            }
        }
    }

    /**
     * Runs "mtr -r" on address and streams its report, with "\n"-ended lines, to netCallBack; if
     * no mtr binary can be started, exec throws and "ERROR" is reported.
     */
    public static class MTRTask extends AsyncTask<Void, String, Void> {

        String error;
        String address;

        public MTRTask(String address) {
            this.address = address;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {
                Process mtr_process = Runtime.getRuntime().exec(new String[]{"mtr", "-r", address});

                BufferedReader ins = new BufferedReader(new InputStreamReader(
                        mtr_process.getInputStream()));

                String line;
                StringBuilder buffer = new StringBuilder();

                buffer.append("$ mtr -r  " + address + "\n");
                while ((line = ins.readLine()) != null && !isCancelled()) {
                    buffer.append(line + "\n");
                    Log.e("MTR",buffer.toString());
                    publishProgress(buffer.toString());
                }
            } catch (Exception e) {
                error = "ERROR";
                cancel(true);
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            if (netCallBack !=null) {
                netCallBack.setProgressData(values[0]);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // error stays null after an outside cancel, so only this task's own failure is
            // reported.
            if (error != null && netCallBack !=null) {
                netCallBack.setProgressData(error);
            }
        }
    }


}
