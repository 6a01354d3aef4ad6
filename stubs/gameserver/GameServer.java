/*
 * Stand-in for the game's servers, which are not this project's: the account centre
 * (uc.gamesite.example), the game site (www.gamesite.example), the pay centre
 * (www.paycenter.example) and the resource host (resources.example). stubs/hosts points those
 * names at 127.0.0.1, where this answers on port 80 and, with the key that the build makes in
 * target/stub-tls, HTTPS on port 443. Passwords and cards (SECURE_PATHS) are taken only in the body
 * of an HTTPS POST. It keeps accounts, last servers, activations and orders in memory; its servers,
 * notices and products come from data.json beside it, whose appVersion and gameVersion (or
 * -Dapp.version, -Dgame.version) are the newest versions it offers.
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
    private static final List<String> PAY_TYPES = Arrays.asList("yeepay_SZX", "yeepay_UNICOM",
            "yeepay_TELECOM", "yeepay_QQCARD", "yeepay_JIUYOU", "yeepay_JUNNET", "yeepay_SNDACARD",
            "yeepay_ZHENGTU");
    private static final List<String> SECURE_PATHS = Arrays.asList("/uc/hreg", "/uc/hlogin", "/padpay/chargeupapk");

    public static final File DATA_FILE = new File("stubs/gameserver/data.json");
    public static final File KEY_STORE = new File("target/stub-tls/server.p12");

    public String mAppVersion;
    public String mGameVersion;
    private final JSONObject mData;
    private final Map<String, String> mPasswords = new HashMap<String, String>();
    public final Map<String, String> mLastServers = new HashMap<String, String>();
    public final List<Map<String, String>> mActivations = new ArrayList<Map<String, String>>();
    public final List<Map<String, String>> mOrders = new ArrayList<Map<String, String>>();
    private final Set<String> mUsedCards = new HashSet<String>();
    private HttpServer mServer;
    private HttpsServer mHttpsServer;

    public GameServer(File dataFile) throws IOException, JSONException {
        mData = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        mAppVersion = System.getProperty("app.version", mData.getString("appVersion"));
        mGameVersion = System.getProperty("game.version", mData.getString("gameVersion"));
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? new File(args[0]) : DATA_FILE);
        server.start(80, 443);
        System.out.println("stand-in game server on 127.0.0.1:80 and :443, app " + server.mAppVersion
                + ", game resources " + server.mGameVersion);
    }

    public void start(int nPort, int nHttpsPort) throws IOException, GeneralSecurityException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        mServer = HttpServer.create(new InetSocketAddress(local, nPort), 0);
        mHttpsServer = HttpsServer.create(new InetSocketAddress(local, nHttpsPort), 0);
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream fis = new FileInputStream(KEY_STORE)) {
            keyStore.load(fis, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : Arrays.asList(mServer, mHttpsServer)) {
            server.createContext("/", exchange -> {
                try {
                    handle(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                }
            });
            server.start();
        }
    }

    public void stop() {
        mServer.stop(0);
        mHttpsServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String strPath = exchange.getRequestURI().getPath();
        String strForm = exchange.getRequestURI().getRawQuery();
        boolean bPost = "POST".equals(exchange.getRequestMethod());
        if (bPost) {
            strForm = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
        if (SECURE_PATHS.contains(strPath) && !(exchange instanceof HttpsExchange && bPost)) {
            send(exchange, 403, "text/plain", "HTTPS POST only".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Map<String, String> p = parseForm(strForm);
        Object answer;
        switch (strPath) {
        case "/uc/hreg":
            answer = register(p);
            break;
        case "/uc/hlogin":
            answer = login(p);
            break;
        case "/uc/hsdk":
            answer = thirdLogin(p);
            break;
        case "/warzone/server":
            answer = ok(new JSONObject().put("last", value(mLastServers.get(p.get("username"))))
                    .put("list", mData.getJSONArray("servers")));
            break;
        case "/warzone/userplay":
            mLastServers.put(p.get("user_code"), value(p.get("wz_id")));
            answer = ok(p.get("wz_id"));
            break;
        case "/warzone/notice":
            answer = ok(mData.getJSONArray("notices"));
            break;
        case "/warzone/version":
            answer = ok(new JSONObject().put("version", mAppVersion).put("url", mData.getString("appUrl")));
            break;
        case "/st/appactive":
            mActivations.add(p);
            answer = ok("");
            break;
        case "/apk/callback":
            answer = ok(new JSONObject().put("order_id", newOrder(p)).put("game_oid", value(p.get("game_oid"))));
            break;
        case "/games/azxxsg/update/config.txt":
            answer = "version=" + mGameVersion + "\nurl=" + resPackUrl() + "\n";
            break;
        case "/padpay/uinfo":
            answer = uinfo(p);
            break;
        case "/appstore/alisdkcallback":
            answer = alisdkcallback(p);
            break;
        case "/padpay/chargeupapk":
            answer = chargeCard(p);
            break;
        default:
            if (strPath.endsWith(".apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", zip("version.txt", mAppVersion));
            } else if (strPath.equals(new URL(resPackUrl()).getPath())) {
                send(exchange, 200, "application/zip", zip("res/version.txt", mGameVersion));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        send(exchange, 200, answer instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8",
                answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject register(Map<String, String> p) throws JSONException {
        String strName = value(p.get("username"));
        String strPassword = value(p.get("password"));
        if (strName.isEmpty() || strPassword.isEmpty()) {
            return error("账号和密码不能为空");
        }
        if (!strPassword.equals(p.get("urepass"))) {
            return error("两次输入的密码不一致");
        }
        if (mPasswords.containsKey(strName)) {
            return error("该账号已被注册");
        }
        mPasswords.put(strName, strPassword);
        return account(strName);
    }

    private JSONObject login(Map<String, String> p) throws JSONException {
        String strPassword = mPasswords.get(value(p.get("username")));
        if (strPassword == null) {
            return error("账号不存在");
        }
        if (!strPassword.equals(p.get("password"))) {
            return error("密码错误");
        }
        return account(p.get("username"));
    }

    // 渠道用户：channel 与 uid 对应一个账号
    private JSONObject thirdLogin(Map<String, String> p) throws JSONException {
        if (value(p.get("uid")).isEmpty()) {
            return error("渠道用户验证失败");
        }
        String strName = value(p.get("channel")) + "_" + p.get("uid");
        if (!mPasswords.containsKey(strName)) {
            mPasswords.put(strName, UUID.randomUUID().toString());
        }
        return account(strName);
    }

    private JSONObject account(String strName) throws JSONException {
        return ok(new JSONObject().put("username", strName).put("token", UUID.randomUUID().toString()));
    }

    private JSONObject uinfo(Map<String, String> p) throws JSONException {
        String strUser = value(p.get("user_code"));
        if (strUser.isEmpty() || value(p.get("server_code")).isEmpty()) {
            return error("角色不存在");
        }
        return ok(new JSONObject().put("userName", strUser + "@" + p.get("server_code"))
                .put("list", mData.getJSONArray("products")));
    }

    private JSONObject alisdkcallback(Map<String, String> p) throws JSONException {
        if (value(p.get("user_code")).isEmpty() || value(p.get("money")).isEmpty()) {
            return error("订单信息不完整");
        }
        return ok("out_trade_no=\"" + newOrder(p) + "\"&subject=\"" + p.get("game_code") + " " + p.get("rolename")
                + "\"&total_fee=\"" + p.get("money") + "\"&game_oid=\"" + p.get("game_oid") + "\"");
    }

    private JSONObject chargeCard(Map<String, String> p) throws JSONException {
        if (!PAY_TYPES.contains(p.get("paytype"))) {
            return error("不支持的充值方式");
        }
        if (!value(p.get("card_price")).equals(p.get("money"))) {
            return error("卡面值和充值金额不符");
        }
        if (value(p.get("card_id")).isEmpty() || value(p.get("card_key")).isEmpty()) {
            return error("卡号和密码不能为空");
        }
        if (!mUsedCards.add(p.get("card_id"))) {
            return error("该卡已使用");
        }
        return ok(newOrder(p));
    }

    private synchronized String newOrder(Map<String, String> p) {
        mOrders.add(p);
        return "" + (100000 + mOrders.size());
    }

    private String resPackUrl() {
        return "http://resources.example/games/azxxsg/update/res_" + mGameVersion + ".zip";
    }

    private static JSONObject ok(Object msg) throws JSONException {
        return new JSONObject().put("code", "ok").put("msg", msg);
    }

    private static JSONObject error(String strMsg) throws JSONException {
        return new JSONObject().put("code", "error").put("msg", strMsg);
    }

    private static String value(String str) {
        return str == null ? "" : str;
    }

    private static Map<String, String> parseForm(String strForm) {
        Map<String, String> map = new HashMap<String, String>();
        if (strForm != null && !strForm.isEmpty()) {
            for (String pair : strForm.split("&")) {
                int n = pair.indexOf('=');
                String strKey = n < 0 ? pair : pair.substring(0, n);
                map.put(URLDecoder.decode(strKey, StandardCharsets.UTF_8),
                        n < 0 ? "" : URLDecoder.decode(pair.substring(n + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] zip(String strName, String strContent) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bytes);
        zos.putNextEntry(new ZipEntry(strName));
        zos.write(strContent.getBytes(StandardCharsets.UTF_8));
        zos.close();
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int nStatus, String strType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", strType);
        exchange.sendResponseHeaders(nStatus, body.length);
        OutputStream os = exchange.getResponseBody();
        os.write(body);
        os.close();
    }
}
