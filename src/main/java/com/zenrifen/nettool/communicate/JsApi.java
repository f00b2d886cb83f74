/*
 * Bridges JavaScript calls from a web page to native network diagnostics. The page first registers
 * a completion handler through observerNetwordCmdResult, which NetTools keeps statically.
 * networkCmd then passes a JSON request to executeNet, which posts a progress message to that
 * handler and either gathers network info or starts the matching NetTools task. Each task kind
 * keeps at most one live instance in a field: starting a new one cancels the old one first, and
 * observerPageJump cancels the task of the page being left. getWhoisServer supplies the
 * suffix-to-server table that the whois branch uses to pick a server.
 */
package com.zenrifen.nettool.communicate;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenrifen.nettool.HDsbridge.CompletionHandler;
import com.zenrifen.nettool.bean.AppInfo;
import com.zenrifen.nettool.netutil.NetTools;
import com.zenrifen.nettool.util.GetDeviceInfoUtil;

import java.util.HashMap;
import java.util.Map;

import org.xbill.DNS.Type;

public class JsApi {

    /**
     * The Activity serves as the Context for version lookup, network info, DNS and iperf3 tasks.
     */
    private Activity mActivity;
    /**
     * There is one field per command, holding the task started most recently so it can be
     * cancelled before a replacement starts or when its page is left.
     */
    private NetTools.PingTask pingTask;
    private NetTools.DnsIPTask dnsIPTask;
    private NetTools.TraceRouteTask traceRouteTask;
    private NetTools.Iperf3Task iperf3Task;
    private NetTools.WhoisTask whoisTask;
    private NetTools.MTRTask mtrTask;

    public JsApi(Activity activity) {
            this.mActivity = activity;
    }

    @JavascriptInterface
    public String getAppInfo(Object obj) {
        AppInfo appInfo = new AppInfo();
        appInfo.setApp_version_code(GetDeviceInfoUtil.getVersionCode(mActivity));
        appInfo.setApp_version_name(GetDeviceInfoUtil.getVerName(mActivity));
        try {
            String appInfo_json = JSON.toJSONString(appInfo);
            Log.d("appInfo", appInfo_json);
            return appInfo_json;
        }
        catch (Exception e){
            return "";
        }
    }


    @JavascriptInterface
    public void networkCmd(Object obj) {
        executeNet(obj + "");
    }

    @JavascriptInterface
    public void observerNetwordCmdResult(Object message,CompletionHandler<String> callback) {
        Log.e("observerNetword", "");
        NetTools.setCallBack(callback);
    }

    @JavascriptInterface
    public void observerPageJump(Object message){
        Log.e("observerPageJump", "");

        JSONObject obj = JSONObject.parseObject(message+"");

        JSONObject from = obj.getJSONObject("from");
        String from_name = from.getString("name");
        Log.e("from", from_name+"");
        switch (from_name) {
            case "ping":
                if (pingTask != null) {
                    // cancel(true) requests cancellation, and the empty loop then spins on the
                    // calling thread until the task reports itself cancelled.
                    pingTask.cancel(true);
                    while (pingTask.isCancelled() == false);
                }
                break;
            case "traceroute":
                if (traceRouteTask != null) {
                    traceRouteTask.cancel(true);
                    while (traceRouteTask.isCancelled() == false);
                }
                break;
            case "nslookup":
                if (dnsIPTask != null) {
                    dnsIPTask.cancel(true);
                    while (dnsIPTask.isCancelled() == false);
                }
                break;
            case "whois":
                if (whoisTask != null) {
                    whoisTask.cancel(true);
                    while (whoisTask.isCancelled() == false);
                }
                break;
            case "iperf3":
                if (iperf3Task != null) {
                    iperf3Task.cancel(true);
                    while (iperf3Task.isCancelled() == false);
                }
                break;
            case "mtr":
                if (mtrTask != null) {
                    mtrTask.cancel(true);
                    while (mtrTask.isCancelled() == false);
                }
                break;
        }
    }

    /**
     * Dispatches one request. The request must parse as a JSON object whose cmd is a non-null
     * string, since switching on a null string throws. An unknown cmd only sends the progress
     * message and starts nothing.
     */
    public void executeNet(String request){
        JSONObject request_json = JSONObject.parseObject(request);
        String cmd = request_json.getString("cmd");
        String keyword = request_json.getString("keyword");
        // This is null if the page has not called observerNetwordCmdResult.
        CompletionHandler<String> callback = NetTools.getNetCallBack();
        if(callback!=null){
            // Sent before any work starts, so the page shows a waiting message at once.
            callback.setProgressData("正在获取数据，请稍后");
        }
        // packets and timeOut go only to PingTask, and type is overwritten only in the nslookup
        // branch.
        int packets = 10;
        int timeOut = 10;
        int type = 1;
        switch (cmd){
            case "networkinfo":
                // 获取网络信息
                NetTools.networkInfo(mActivity);
                break;
            case "ping":
                // Cancels and drops any previous ping so only one runs at a time. The same pattern
                // repeats for each task command below.
                if (pingTask != null) {
                    pingTask.cancel(true);
                    while (pingTask.isCancelled() == false);
                    pingTask = null;
                }
                // A new task object is built for every run rather than reusing the old one.
                pingTask = new NetTools.PingTask(keyword, packets, timeOut);
                pingTask.execute();
                break;
            case "traceroute":
                if (traceRouteTask != null) {
                    traceRouteTask.cancel(true);
                    while (traceRouteTask.isCancelled() == false);
                    traceRouteTask = null;
                }

                traceRouteTask = new NetTools.TraceRouteTask(keyword, 6, 1, true, 3);
                traceRouteTask.execute();
                break;
            case "nslookup":
                if (dnsIPTask != null) {
                    dnsIPTask.cancel(true);
                    while (dnsIPTask.isCancelled() == false);
                    dnsIPTask = null;
                }
                // queryType must be present, because switching on a null string throws
                // NullPointerException.
                String querytypeString = request_json.getString("queryType");

                // Maps the page's record name to a dnsjava Type code. "ALL" becomes ANY, and any
                // unrecognized name is passed on as 0.
                switch (querytypeString){
                    case "A":
                        type = Type.A;
                        break;
                    case "CNAME":
                        type = Type.CNAME;
                        break;
                    case "NS":
                        type = Type.NS;
                        break;
                    case "MX":
                        type = Type.MX;
                        break;
                    case "TXT":
                        type = Type.TXT;
                        break;
                    case "SRV":
                        type = Type.SRV;
                        break;
                    case "PTR":
                        type = Type.PTR;
                        break;
                    case "AAAA":
                        type = Type.AAAA;
                        break;
                    case "SOA":
                        type = Type.SOA;
                        break;
                    case "ALL":
                        type = Type.ANY;
                        break;
                    default:
                        type = 0;
                        break;
                }

                // The Activity is passed along with the keyword and the chosen type code.
                dnsIPTask = new NetTools.DnsIPTask(keyword, type , mActivity);
                dnsIPTask.execute();

                break;

            case "whois":
                if (whoisTask != null) {
                    whoisTask.cancel(true);
                    while (whoisTask.isCancelled() == false) ;
                    whoisTask = null;
                }
                // A fresh suffix-to-server map is built on every whois request.
                Map<String,String> whois_map = getWhoisServer();
                // Takes the text after the last dot, so "example.de" gives "de". With no dot,
                // lastIndexOf gives -1 and the whole keyword becomes the suffix. keyword must be
                // non-null.
                String whois_domainSuffix = keyword.substring(keyword.lastIndexOf(".") + 1);
                String whois_server = "";
                switch (whois_domainSuffix) {
                    case "com":
                        String[] comLabels = keyword.split("\\.");
                        // Only names with three or more labels are narrowed; "example.com" stays
                        // "com".
                        if (comLabels.length >= 3) {
                            String lastLabel = comLabels[comLabels.length - 1];
                            String secondLastLabel = comLabels[comLabels.length - 2];
                            whois_domainSuffix = secondLastLabel + "." + lastLabel;
                            Log.e("lastName", secondLastLabel + "." + lastLabel);
                        }
                        // The fallback is assigned before the lookup, so a table hit overrides it.
                        whois_server = "whois.verisign-grs.com";
                        if (whois_map.containsKey(whois_domainSuffix)) {
                            whois_server = whois_map.get(whois_domainSuffix);
                        }
                        break;
                    case "nl":
                        String[] nlLabels = keyword.split("\\.");
                        if (nlLabels.length >= 3) {
                            String lastLabel = nlLabels[nlLabels.length - 1];
                            String secondLastLabel = nlLabels[nlLabels.length - 2];
                            whois_domainSuffix = secondLastLabel + "." + lastLabel;
                            Log.e("lastName", secondLastLabel + "." + lastLabel);
                        }
                        // For example, "x.co.nl" becomes "co.nl", which is found in the table; a
                        // miss falls back to the nl server.
                        if (whois_map.containsKey(whois_domainSuffix)) {
                            whois_server = whois_map.get(whois_domainSuffix);
                        } else {
                            whois_server = "whois.domain-registry.nl";
                        }
                        break;
                    case "net":
                        String[] netLabels = keyword.split("\\.");
                        if (netLabels.length >= 3) {
                            String lastLabel = netLabels[netLabels.length - 1];
                            String secondLastLabel = netLabels[netLabels.length - 2];
                            whois_domainSuffix = secondLastLabel + "." + lastLabel;
                            Log.e("lastName", secondLastLabel + "." + lastLabel);
                        }
                        // Same order as com: fallback first, then any table hit on the narrowed
                        // suffix replaces it.
                        whois_server = "whois.verisign-grs.com";
                        if (whois_map.containsKey(whois_domainSuffix)) {
                            whois_server = whois_map.get(whois_domainSuffix);
                        }
                        break;
                    case "uk":
                        String[] ukLabels = keyword.split("\\.");
                        // For example, "dept.ac.uk" becomes "ac.uk" and resolves to its own entry
                        // instead of the uk default.
                        if (ukLabels.length >= 3) {
                            String lastLabel = ukLabels[ukLabels.length - 1];
                            String secondLastLabel = ukLabels[ukLabels.length - 2];
                            whois_domainSuffix = secondLastLabel + "." + lastLabel;
                            Log.e("lastName", secondLastLabel + "." + lastLabel);
                        }
                        if (whois_map.containsKey(whois_domainSuffix)) {
                            whois_server = whois_map.get(whois_domainSuffix);
                        } else {
                            whois_server = "whois.nic.uk";
                        }
                        break;
                    default:
                        // Other suffixes are looked up as a single label only. A suffix missing
                        // from the table falls back to the same server as com and net.
                        if (whois_map.containsKey(whois_domainSuffix)) {
                            whois_server = whois_map.get(whois_domainSuffix);
                        } else {
                            whois_server = "whois.verisign-grs.com";
                        }
                        break;
                }
                // WhoisTask receives the full keyword, not the suffix, together with the chosen
                // server.
                whoisTask = new NetTools.WhoisTask(keyword,whois_server);
                whoisTask.execute();
                break;
            case "iperf3":

                if (iperf3Task != null) {
                    iperf3Task.cancel(true);
                    while (iperf3Task.isCancelled() == false) ;
                    iperf3Task = null;
                }

                // The request must carry an iperf object with integer protocol and type plus
                // string port and server. getInteger returns null for a missing key, and unboxing
                // that null into an int throws.
                JSONObject iperf3 = request_json.getJSONObject("iperf");
                int protocol = iperf3.getInteger("protocol");
                String port = iperf3.getString("port");
                int iperfType = iperf3.getInteger("type");
                String iperf3_server = iperf3.getString("server");
                iperf3Task = new NetTools.Iperf3Task(iperf3_server, mActivity, port, protocol, iperfType);
                iperf3Task.execute();

                break;

            case "mtr":


                if (mtrTask != null) {
                    mtrTask.cancel(true);
                    while (mtrTask.isCancelled() == false) ;
                    mtrTask = null;
                }

                // MTR takes only the keyword, with no Activity or options.
                mtrTask = new NetTools.MTRTask(keyword);
                mtrTask.execute();

                break;


        }
    }

    /**
     * Builds a new HashMap from the table on each call. Keys are bare top-level labels or
     * two-label suffixes such as "co.nl" and "ac.uk", matching what executeNet derives in its
     * whois branch. A key listed twice would keep its later value, since put replaces earlier
     * entries.
     */
    public Map<String, String> getWhoisServer() {
        Map<String, String> whois_map = new HashMap<>();

        String[][] entries = {
                {"ac", "whois.nic.ac"},
                {"ae", "whois.aeda.net.ae"},
                {"aero", "whois.aero"},
                {"af", "whois.nic.af"},
                {"ag", "whois.nic.ag"},
                {"al", "whois.ripe.net"},
                {"am", "whois.amnic.net"},
                {"as", "whois.nic.as"},
                {"asia", "whois.nic.asia"},
                {"at", "whois.nic.at"},
                {"au", "whois.aunic.net"},
                {"ax", "whois.ax"},
                {"az", "whois.ripe.net"},
                {"ba", "whois.ripe.net"},
                {"be", "whois.dns.be"},
                {"bg", "whois.register.bg"},
                {"bi", "whois.nic.bi"},
                {"biz", "whois.neulevel.biz"},
                {"bj", "www.nic.bj"},
                {"br", "whois.nic.br"},
                {"br.com", "whois.centralnic.com"},
                {"bt", "whois.netnames.net"},
                {"by", "whois.cctld.by"},
                {"bz", "whois.belizenic.bz"},
                {"ca", "whois.cira.ca"},
                {"cat", "whois.cat"},
                {"cc", "whois.nic.cc"},
                {"cd", "whois.nic.cd"},
                {"ch", "whois.nic.ch"},
                {"ck", "whois.nic.ck"},
                {"cl", "whois.nic.cl"},
                {"cn", "whois.cnnic.net.cn"},
                {"cn.com", "whois.centralnic.com"},
                {"co", "whois.nic.co"},
                {"co.nl", "whois.co.nl"},
                {"com", "whois.verisign-grs.com"},
                {"coop", "whois.nic.coop"},
                {"cx", "whois.nic.cx"},
                {"cy", "whois.ripe.net"},
                {"cz", "whois.nic.cz"},
                {"de", "whois.denic.de"},
                {"dk", "whois.dk-hostmaster.dk"},
                {"dm", "whois.nic.cx"},
                {"dz", "whois.nic.dz"},
                {"edu", "whois.educause.net"},
                {"ee", "whois.tld.ee"},
                {"eg", "whois.ripe.net"},
                {"es", "whois.nic.es"},
                {"eu", "whois.eu"},
                {"eu.com", "whois.centralnic.com"},
                {"fi", "whois.ficora.fi"},
                {"fo", "whois.nic.fo"},
                {"fr", "whois.nic.fr"},
                {"gb", "whois.ripe.net"},
                {"gb.com", "whois.centralnic.com"},
                {"gb.net", "whois.centralnic.com"},
                {"qc.com", "whois.centralnic.com"},
                {"ge", "whois.ripe.net"},
                {"gl", "whois.nic.gl"},
                {"gm", "whois.ripe.net"},
                {"gov", "whois.nic.gov"},
                {"gr", "whois.ripe.net"},
                {"gs", "whois.nic.gs"},
                {"hk", "whois.hknic.net.hk"},
                {"hm", "whois.registry.hm"},
                {"hn", "whois2.afilias-grs.net"},
                {"hr", "whois.dns.hr"},
                {"hu", "whois.nic.hu"},
                {"hu.com", "whois.centralnic.com"},
                {"id", "whois.pandi.or.id"},
                {"ie", "whois.domainregistry.ie"},
                {"il", "whois.isoc.org.il"},
                {"in", "whois.inregistry.net"},
                {"info", "whois.afilias.info"},
                {"int", "whois.isi.edu"},
                {"io", "whois.nic.io"},
                {"iq", "vrx.net"},
                {"ir", "whois.nic.ir"},
                {"is", "whois.isnic.is"},
                {"it", "whois.nic.it"},
                {"je", "whois.je"},
                {"jobs", "jobswhois.verisign-grs.com"},
                {"jp", "whois.jprs.jp"},
                {"ke", "whois.kenic.or.ke"},
                {"kg", "whois.domain.kg"},
                {"kr", "whois.nic.or.kr"},
                {"la", "whois2.afilias-grs.net"},
                {"li", "whois.nic.li"},
                {"lt", "whois.domreg.lt"},
                {"lu", "whois.restena.lu"},
                {"lv", "whois.nic.lv"},
                {"ly", "whois.lydomains.com"},
                {"ma", "whois.iam.net.ma"},
                {"mc", "whois.ripe.net"},
                {"md", "whois.nic.md"},
                {"me", "whois.nic.me"},
                {"mil", "whois.nic.mil"},
                {"mk", "whois.ripe.net"},
                {"mobi", "whois.dotmobiregistry.net"},
                {"ms", "whois.nic.ms"},
                {"mt", "whois.ripe.net"},
                {"mu", "whois.nic.mu"},
                {"mx", "whois.nic.mx"},
                {"my", "whois.mynic.net.my"},
                {"name", "whois.nic.name"},
                {"net", "whois.verisign-grs.com"},
                {"nf", "whois.nic.cx"},
                {"ng", "whois.nic.net.ng"},
                {"nl", "whois.domain-registry.nl"},
                {"no", "whois.norid.no"},
                {"no.com", "whois.centralnic.com"},
                {"nu", "whois.nic.nu"},
                {"nz", "whois.srs.net.nz"},
                {"org", "whois.pir.org"},
                {"pl", "whois.dns.pl"},
                {"pr", "whois.nic.pr"},
                {"pro", "whois.registrypro.pro"},
                {"pt", "whois.dns.pt"},
                {"pw", "whois.nic.pw"},
                {"ro", "whois.rotld.ro"},
                {"ru", "whois.tcinet.ru"},
                {"sa", "saudinic.net.sa"},
                {"sa.com", "whois.centralnic.com"},
                {"sb", "whois.nic.net.sb"},
                {"sc", "whois2.afilias-grs.net"},
                {"se", "whois.nic-se.se"},
                {"se.com", "whois.centralnic.com"},
                {"se.net", "whois.centralnic.com"},
                {"sg", "whois.nic.net.sg"},
                {"sh", "whois.nic.sh"},
                {"si", "whois.arnes.si"},
                {"sk", "whois.sk-nic.sk"},
                {"sm", "whois.nic.sm"},
                {"st", "whois.nic.st"},
                {"so", "whois.nic.so"},
                {"su", "whois.tcinet.ru"},
                {"tc", "whois.adamsnames.tc"},
                {"tel", "whois.nic.tel"},
                {"tf", "whois.nic.tf"},
                {"th", "whois.thnic.net"},
                {"tj", "whois.nic.tj"},
                {"tk", "whois.nic.tk"},
                {"tl", "whois.domains.tl"},
                {"tm", "whois.nic.tm"},
                {"tn", "whois.ati.tn"},
                {"to", "whois.tonic.to"},
                {"tp", "whois.domains.tl"},
                {"tr", "whois.nic.tr"},
                {"travel", "whois.nic.travel"},
                {"tw", "whois.twnic.net.tw"},
                {"tv", "whois.nic.tv"},
                {"tz", "whois.tznic.or.tz"},
                {"ua", "whois.ua"},
                {"uk", "whois.nic.uk"},
                {"uk.com", "whois.centralnic.com"},
                {"uk.net", "whois.centralnic.com"},
                {"ac.uk", "whois.ja.net"},
                {"gov.uk", "whois.ja.net"},
                {"us", "whois.nic.us"},
                {"us.com", "whois.centralnic.com"},
                {"uy", "nic.uy"},
                {"uy.com", "whois.centralnic.com"},
                {"uz", "whois.cctld.uz"},
                {"va", "whois.ripe.net"},
                {"vc", "whois2.afilias-grs.net"},
                {"ve", "whois.nic.ve"},
                {"vg", "whois.adamsnames.tc"},
                {"ws", "whois.website.ws"},
                {"xxx", "whois.nic.xxx"},
                {"yu", "whois.ripe.net"},
                {"za.com", "whois.centralnic.com"},
        };

        // Each row is a suffix followed by its server, copied in table order.
        for (String[] entry : entries) {
            whois_map.put(entry[0], entry[1]);
        }
        return whois_map;
    }
}
