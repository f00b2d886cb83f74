/*
 * Drives each network tool the home page offers through the bridge and checks the exact text the
 * app sends back. Every test launches the app, registers the callback dscb1 with
 * observerNetwordCmdResult, then sends networkCmd requests whose output arrives as callback texts
 * that AppHost.settle collects. Local servers answer in place of outside ones where they can:
 * shadowed connectivity and Wi-Fi state, a UDP DNS server built from a dnsjava Zone, a whois
 * listener on port 43 and an iperf3 server process. ping, traceroute and mtr run against the
 * loopback address.
 */
package com.zenrifen.nettool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.IpPrefix;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.zenrifen.nettool.HDsbridge.HAdvancedWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.RRset;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.Section;
import org.xbill.DNS.SetResponse;
import org.xbill.DNS.Type;
import org.xbill.DNS.Zone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Jobs 4-11: the network tools, called through the bridge as the home page calls them. */
@RunWith(RobolectricTestRunner.class)
public class JsApiTest {

    /**
     * The home page's web view, from a fresh launch for each test.
     */
    private HAdvancedWebView home;

    @Before
    public void openHomePage() {
        home = AppHost.launch().findViewById(R.id.index_advance);
        // Passing _dscbstub makes this an asynchronous call that receives a CompletionHandler. The
        // output of every later networkCmd arrives through this dscb1 callback, so those calls
        // need no stub.
        AppHost.call(home, "observerNetwordCmdResult {\"data\":null,\"_dscbstub\":\"dscb1\"}");
    }

    /**
     * Sends one tool request on the synchronous path and waits for all work to end. Every tool
     * first reports the same fixed waiting notice, so texts.get(0) is checked and the tool's own
     * output starts at index 1.
     */
    private List<String> run(String request) throws InterruptedException {
        AppHost.call(home, "networkCmd {\"data\":" + request + "}");
        List<String> texts = AppHost.settle(home, null);
        assertEquals("正在获取数据，请稍后", texts.get(0));
        return texts;
    }

    /**
     * The last text is the tool's final result; for one-shot tools it is the whole output.
     */
    private String last(String request) throws InterruptedException {
        List<String> texts = run(request);
        return texts.get(texts.size() - 1);
    }

    /**
     * Packs an address low byte first, the order the app's DhcpInfo formatting reads back, as the
     * expected Gateway and Netmask lines show: ip(1, 2, 3, 4) is 0x04030201. When d is 128 or more
     * the sign bit is set and the int is negative, which is harmless since only its bits are read.
     */
    private static int ip(int a, int b, int c, int d) {
        return a | b << 8 | c << 16 | d << 24;
    }

    @Test
    public void networkInfoOnWifiAndEthernet() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("wlan0");
        // A default route, an address with a /24 prefix and one DNS server, all of which the
        // Ethernet case prints from LinkProperties.
        link.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.0.2.1"), "wlan0"));
        link.addLinkAddress(new LinkAddress("192.0.2.10/24"));
        link.addDnsServer(InetAddress.getByName("192.0.2.53"));
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // DhcpInfo feeds the Wi-Fi report; dns2 is left at 0 and so prints as DNS#2:0.0.0.0.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = ip(192, 0, 2, 53);
        dhcp.ipAddress = ip(192, 0, 2, 10);
        dhcp.gateway = ip(192, 0, 2, 1);
        dhcp.netmask = ip(255, 255, 255, 0);
        // The lease duration is printed as the raw number.
        dhcp.leaseDuration = 3600;
        dhcp.serverAddress = ip(192, 0, 2, 1);
        shadowOf(wifi).setDhcpInfo(dhcp);
        // The connection info supplies the IP line, which is separate from DHCP's IpAddress line.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.10"));
        shadowOf(wifi).setConnectionInfo(info);

        // With Wi-Fi active, the report is built from DhcpInfo and WifiInfo plus the route line
        // from LinkProperties, and each item ends in <br>.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Link properties attach to whichever network is active at this point, so this call must
        // follow setActiveNetworkInfo.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        assertEquals("Current connection type:WIFI<br>DNS#1:192.0.2.53<br>DNS#2:0.0.0.0<br>IP:192.0.2.10<br>"
                + "IpAddress:192.0.2.10<br>Gateway:192.0.2.1<br>Netmask:255.255.255.0<br>leaseDuration:3600<br>"
                + "DHCP:192.0.2.1<br>Route:0.0.0.0/0 -> 192.0.2.1 wlan0 mtu 0<br>", last("{\"cmd\":\"networkinfo\"}"));

        // Ethernet switches to the LinkProperties lists, printed as bracketed collections, with no
        // DHCP lines.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        assertEquals("Route:[0.0.0.0/0 -> 192.0.2.1 wlan0 mtu 0]IP[192.0.2.10/24]DNS[/192.0.2.53]",
                last("{\"cmd\":\"networkinfo\"}"));

        // No active network yields an empty report, which still follows the waiting notice.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("", last("{\"cmd\":\"networkinfo\"}"));
    }

    @Test
    public void pingSendsEachLineAsPingPrintsIt() throws Exception {
        List<String> texts = run("{\"cmd\":\"ping\",\"keyword\":\"127.0.0.1\"}");
        // The first output text echoes the command with the fixed count -c 10 and deadline -w 10,
        // then ping's header.
        assertTrue(texts.get(1).startsWith("$ ping -c 10 -w 10 127.0.0.1<br>PING 127.0.0.1"));
        // Each reply line is sent as its own text as ping prints it, starting with icmp_seq=1.
        assertTrue(texts.get(2).contains("<br>64 bytes from 127.0.0.1: icmp_seq=1 "));
        // With ten probes to the loopback address, the summary should report no loss.
        assertTrue(texts.get(texts.size() - 1).contains("10 packets transmitted, 10 received"));
    }

    @Test
    public void leavingAToolsPageStopsItsTask() throws Exception {
        AppHost.call(home, "networkCmd {\"data\":{\"cmd\":\"ping\",\"keyword\":\"127.0.0.1\"}}");
        // settle stops as soon as the first reply arrives and leaves ping running in the
        // background.
        assertTrue(String.join("", AppHost.settle(home, text -> text.contains("icmp_seq=1 "))).contains("icmp_seq=1 "));
        // Leaving the ping page must stop its task. Nothing later than icmp_seq=2 may arrive; the
        // one-reply margin covers a line already on its way.
        AppHost.call(home, "observerPageJump {\"data\":{\"from\":{\"name\":\"ping\"}}}");
        assertFalse(String.join("", AppHost.settle(home, null)).contains("icmp_seq=3 "));
    }

    @Test
    public void tracerouteShowsEachHopWithThreeTimes() throws Exception {
        String out = last("{\"cmd\":\"traceroute\",\"keyword\":\"127.0.0.1\"}");
        // A hop limit of 6 and three probes per hop (-q 3) give one line for the single loopback
        // hop, showing three times; localhost is the name the loopback address resolves to.
        assertTrue(out, out.matches("\\$ traceroute -f 1 -m 6 -q 3 127\\.0\\.0\\.1<br>"
                + "traceroute to localhost \\(127\\.0\\.0\\.1\\), 6 hops max, 60 byte packets <br>"
                + " 1  localhost \\(127\\.0\\.0\\.1\\)(  [\\d.]+ ms){3}<br>"));
        // A name that cannot be resolved, as no .invalid name can, ends with the bare text ERROR.
        assertEquals("ERROR", last("{\"cmd\":\"traceroute\",\"keyword\":\"no-such-host.invalid\"}"));
    }

    @Test
    public void nslookupAsksTheDnsServer() throws Exception {
        Name origin = Name.fromString("nettool.test.");
        // Relative data such as ns and mail is completed with the origin, which is why the MX
        // answer reads 10 mail.nettool.test.
        String[][] records = {{"SOA", "ns admin 1 60 60 60 60"}, {"NS", "ns"}, {"A", "127.0.0.1"},
                {"MX", "10 mail"}, {"TXT", "\"v=nettool\""}};
        Record[] zoneRecords = new Record[records.length];
        for (int i = 0; i < records.length; i++) {
            zoneRecords[i] = Record.fromString(origin, Type.value(records[i][0]), DClass.IN, 60, records[i][1], origin);
        }
        Zone zone = new Zone(origin, zoneRecords);
        // The server listens on a free loopback port. The socket closing at the end makes receive
        // throw, which ends the thread.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try {
                    while (true) {
                        // 512 bytes is the classic size limit of a DNS message over UDP, which is
                        // enough for these small answers.
                        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                        socket.receive(packet);
                        Message query = new Message(packet.getData());
                        // The reply reuses the query's ID and sets QR; without them the resolver
                        // would not accept it as the answer.
                        Message answer = new Message(query.getHeader().getID());
                        answer.getHeader().setFlag(Flags.QR);
                        answer.addRecord(query.getQuestion(), Section.QUESTION);
                        SetResponse found = zone.findRecords(query.getQuestion().getName(), query.getQuestion().getType());
                        // A name outside the zone gets NXDOMAIN, which the app reports as host not
                        // found.
                        if (found.isNXDOMAIN()) answer.getHeader().setRcode(Rcode.NXDOMAIN);
                        if (found.isSuccessful()) {
                            for (RRset set : found.answers()) {
                                for (Record record : set.rrs()) answer.addRecord(record, Section.ANSWER);
                            }
                        }
                        byte[] wire = answer.toWire();
                        socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            server.start();
            // Points dnsjava's default resolver at this server. Both refreshes are needed so that
            // the cached resolver configuration and the default Lookup resolver pick up the
            // property.
            System.setProperty("dns.server", "127.0.0.1:" + socket.getLocalPort());
            ResolverConfig.refresh();
            Lookup.refreshDefault();

            // ALL gathers every record type the tool asks for, so the A, MX and TXT answers all
            // appear.
            String all = last("{\"cmd\":\"nslookup\",\"keyword\":\"nettool.test\",\"queryType\":\"ALL\"}");
            assertTrue(all, all.contains("IN\tA\t127.0.0.1<br>") && all.contains("IN\tMX\t10 mail.nettool.test.<br>")
                    && all.contains("IN\tTXT\tv=nettool<br>"));
            // Each line holds the name, an empty column, TTL 60, class, type and data, separated
            // by tabs; TXT quotes are dropped.
            assertEquals("nettool.test.\t\t60\tIN\tA\t127.0.0.1<br>",
                    last("{\"cmd\":\"nslookup\",\"keyword\":\"nettool.test\",\"queryType\":\"A\"}"));
            assertEquals("nettool.test.\t\t60\tIN\tMX\t10 mail.nettool.test.<br>",
                    last("{\"cmd\":\"nslookup\",\"keyword\":\"nettool.test\",\"queryType\":\"MX\"}"));
            assertEquals("nettool.test.\t\t60\tIN\tTXT\tv=nettool<br>",
                    last("{\"cmd\":\"nslookup\",\"keyword\":\"nettool.test\",\"queryType\":\"TXT\"}"));
            assertEquals("Error：host not found",
                    last("{\"cmd\":\"nslookup\",\"keyword\":\"missing.nettool.test\",\"queryType\":\"A\"}"));
            // An empty label makes bad..name invalid, and the tool answers with its generic error
            // text.
            assertEquals("error", last("{\"cmd\":\"nslookup\",\"keyword\":\"bad..name\",\"queryType\":\"A\"}"));
        } finally {
            // The property and resolvers are reset so that later tests use the machine's own DNS
            // again.
            System.clearProperty("dns.server");
            ResolverConfig.refresh();
            Lookup.refreshDefault();
        }
    }

    @Test
    public void whoisAsksTheServerTheTldRulesPick() throws Exception {
        // src/test/resources/hosts gives each whois server its own loopback address, which the
        // server names in its record
        String[][] cases = {
                {"example.com", "127.0.0.2"}, {"shop.uk.com", "127.0.0.4"}, {"example.net", "127.0.0.2"},
                {"shop.gb.net", "127.0.0.4"}, {"example.nl", "127.0.0.3"}, {"shop.co.nl", "127.0.0.8"},
                {"example.co.uk", "127.0.0.6"}, {"lab.ac.uk", "127.0.0.5"}, {"example.de", "127.0.0.7"},
                {"www.example.com", "127.0.0.2"}, {"example.unknowntld", "127.0.0.2"}};
        // the app looks for a referral at the 19th word; short.de's answer is shorter
        String record = "Domain Name: %s\r\nWhois Server: %s\r\nRegistrar: NetTool Test Registrar\r\n"
                + "Registrar URL: https://registrar.nettool.test\r\nRegistrar Abuse Contact Email: abuse@nettool.test\r\n"
                + "Creation Date: 2020-01-01\r\nRegistry Expiry Date: 2030-01-01\r\nName Server: ns1.nettool.test\r\n";
        // Port 43 is the standard whois port, so the app reaches this listener through its normal
        // connection.
        try (ServerSocket server = new ServerSocket(43)) {
            new Thread(() -> {
                while (true) {
                    try (Socket client = server.accept()) {
                        // The app sends the domain as a single line, which is read here as the
                        // query.
                        String domain = new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
                        // The record names the local address the client connected to, which proves
                        // which server the app picked.
                        String reply = domain.equals("short.de") ? "Domain Name: short.de\r\n"
                                : String.format(record, domain, client.getLocalAddress().getHostAddress());
                        client.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                    } catch (Exception closed) {
                        return;
                    }
                }
            }).start();
            for (String[] c : cases) {
                // The app's output is the server's reply with each CRLF turned into <br>.
                assertEquals(c[0], String.format(record, c[0], c[1]).replace("\r\n", "<br>"),
                        last("{\"cmd\":\"whois\",\"keyword\":\"" + c[0] + "\"}"));
            }
            assertEquals("Domain Name: short.de<br>", last("{\"cmd\":\"whois\",\"keyword\":\"short.de\"}"));
            // whois.pir.org, the server for org, is not on this machine
            assertEquals(" WhoisTask ERROR", last("{\"cmd\":\"whois\",\"keyword\":\"example.org\"}"));
        }
    }

    private String iperf3(int port, int protocol, int type) throws InterruptedException {
        // protocol and type are sent as JSON numbers and port as a string. The assertions show
        // that protocol 1 with type 0 is a plain TCP run and protocol 2 with type 1 is a reverse
        // UDP run.
        return last("{\"cmd\":\"iperf3\",\"iperf\":{\"server\":\"127.0.0.1\",\"port\":\"" + port
                + "\",\"protocol\":" + protocol + ",\"type\":" + type + "}}");
    }

    @Test
    public void iperf3RunsTheClientAgainstTheServer() throws Exception {
        int port;
        // Binding port 0 and then closing the socket finds a free port for the iperf3 server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // --forceflush makes the server print each line at once, so the readiness line below
        // appears without buffering delay.
        Process server = new ProcessBuilder("iperf3", "-s", "--forceflush", "-B", "127.0.0.1", "-p", String.valueOf(port)).start();
        try {
            // The loop below blocks until the server announces it is listening, so the client
            // never races the server's startup.
            BufferedReader serverOut = new BufferedReader(new InputStreamReader(server.getInputStream()));
            while (!serverOut.readLine().startsWith("Server listening")) ;
            String tcp = iperf3(port, 1, 0);
            // A forward TCP run shows the sender line and neither reverse-mode nor datagram lines.
            assertTrue(tcp, tcp.contains("connected to 127.0.0.1 port " + port) && tcp.contains(" sender<br>")
                    && !tcp.contains("Reverse mode") && !tcp.contains("Datagrams"));
            String udpReverse = iperf3(port, 2, 1);
            assertTrue(udpReverse, udpReverse.contains("Reverse mode, remote host 127.0.0.1 is sending")
                    && udpReverse.contains("Lost/Total Datagrams"));
        } finally {
            // Destroying the server and waiting for it frees the port, so the final run has
            // nothing to connect to.
            server.destroy();
            server.waitFor();
        }
        // Client failures come back with the app's Client errors: prefix, followed by iperf3's own
        // message.
        assertEquals("Client errors:iperf3: error - unable to connect to server: Connection refused", iperf3(port, 1, 0));
    }

    @Test
    public void mtrSendsItsReport() throws Exception {
        String report = last("{\"cmd\":\"mtr\",\"keyword\":\"127.0.0.1\"}");
        // mtr -r runs in report mode and returns one text. Unlike the other tools, its lines stay
        // separated by \n, and each hop row begins like 1.|--.
        assertTrue(report, report.startsWith("$ mtr -r  127.0.0.1\nStart: ") && report.contains("  1.|-- "));
    }
}
