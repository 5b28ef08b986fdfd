// Stand-in for the maker's NB servers (api.example, stat.example, sdk.example), which can't be had
// here: a small HTTP server on 127.0.0.1 answering the paths the SDK posts to. start() sets the
// nb.server setting so that NBHTTP sends every request here. Accounts, NB sessions, orders and bind
// codes are made from the requests. Its own settings: faceoff (which login the game check names),
// down (a path prefix whose requests get 503: "/" for all) and paid(order) (the web cashier answers
// unpaid until then).
package nbserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONObject;

/**
 * Binds an HttpServer to a free loopback port and sends every path through handle, which answers
 * 503 for paths under the down prefix, a 302 redirect for web cashier order paths, and otherwise a
 * JSON body from answer, built by ok (code 0 with data) or failed (code and msg). Request bodies
 * are read as URL-encoded forms. The server answers on its own thread while a test sets faceoff,
 * down and paid and reads delivered, codeFor and serverRole. For that reason the shared maps are
 * touched only in synchronized methods, and the two settings are volatile.
 */
public class NBServer {

    public volatile boolean faceoff = true;
    public volatile String down;

    private final HttpServer mServer;
    private final Random mRandom = new Random();
    private int mNext = 1000;
    /** username → password, uid, passport token */
    private final Map<String, String[]> mPassports = new HashMap<>();
    /** openid → NB uid */
    private final Map<String, String> mAccounts = new HashMap<>();
    /** NB uid → NB token of its session */
    private final Map<String, String> mSessions = new HashMap<>();
    /** sdk order id → amount */
    private final Map<String, String> mOrders = new HashMap<>();
    private final Set<String> mPaid = new HashSet<>();
    private final Set<String> mDelivered = new HashSet<>();
    private final Map<String, String> mCodes = new HashMap<>();
    private final Map<String, String> mMobiles = new HashMap<>();
    private Map<String, String> mServerRole;

    private NBServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public static NBServer start() throws IOException {
        NBServer server = new NBServer();
        System.setProperty("nb.server", "http://127.0.0.1:" + server.mServer.getAddress().getPort());
        return server;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The cashier of this order answers paid from now on. */
    public synchronized void paid(String sdkOrderId) {
        mPaid.add(sdkOrderId);
    }

    public synchronized boolean delivered(String sdkOrderId) {
        return mDelivered.contains(sdkOrderId);
    }

    /** The bind code last issued to this mobile. */
    public synchronized String codeFor(String mobile) {
        return mCodes.get(mobile);
    }

    /** The last server and role report. */
    public synchronized Map<String, String> serverRole() {
        return mServerRole;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (down != null && path.startsWith(down)) {
            reply(exchange, 503, "");
        } else if (path.startsWith("/pf/alipay-new/")) {
            String order = path.substring("/pf/alipay-new/".length());
            exchange.getResponseHeaders().set("Location", "https://api.example/pf/alipay-new/result?order=" + order
                    + "&status=" + (isPaid(order) ? 1 : 0));
            reply(exchange, 302, "");
        } else {
            reply(exchange, 200, answer(path, form(exchange)).toString());
        }
    }

    private synchronized boolean isPaid(String order) {
        return mPaid.contains(order);
    }

    private synchronized JSONObject answer(String path, Map<String, String> req) {
        Map<String, Object> data = new HashMap<>();
        switch (path) {
            case "/game/check":
                data.put("pfid", "3015");
                data.put("faceoff", faceoff);
                data.put("kefu_appkey", "kefu-3015");
                data.put("forum_url", "https://api.example/forum");
                data.put("user_center_url", "https://api.example/user/center");
                return ok(data);
            case "/passport/user/login": {
                String username = req.getOrDefault("username", "");
                if (username.isEmpty()) {
                    return failed(1, "请输入用户名");
                }
                String[] passport = mPassports.get(username);
                if (passport == null) {
                    passport = new String[] {req.get("password"), "p" + mNext++, token()};
                    mPassports.put(username, passport);
                } else if (!passport[0].equals(req.get("password"))) {
                    return failed(406, "密码错误");
                }
                data.put("uid", passport[1]);
                data.put("token", passport[2]);
                return ok(data);
            }
            case "/user/login": {
                String openid = req.getOrDefault("openid", "");
                if (openid.isEmpty() || (req.containsKey("token") && !passportToken(openid).equals(req.get("token")))) {
                    return failed(1, "登录验证失败");
                }
                String uid = mAccounts.computeIfAbsent(openid, k -> "nb" + mNext++);
                mSessions.put(uid, token());
                data.put("uid", uid);
                data.put("token", mSessions.get(uid));
                return ok(data);
            }
            case "/belsano/server-role":
                mServerRole = req;
                return ok(data);
            case "/pay/order": {
                if (!session(req) || !req.getOrDefault("amount", "").matches("[1-9][0-9]*")) {
                    return failed(1, "订单创建失败");
                }
                String order = "o" + mNext++;
                mOrders.put(order, req.get("amount"));
                data.put("sdk_order_id", order);
                data.put("amount", req.get("amount"));
                return ok(data);
            }
            case "/pf/qq/goods":
                if (!mOrders.containsKey(req.get("sdk_order_id"))) {
                    return failed(1, "订单不存在");
                }
                mDelivered.add(req.get("sdk_order_id"));
                return ok(data);
            case "/bonusmission/get-auth-code":
                if (!req.getOrDefault("mobile", "").matches("1[0-9]{10}")) {
                    return failed(1, "手机号错误");
                }
                mCodes.put(req.get("mobile"), String.valueOf(100000 + mRandom.nextInt(900000)));
                return ok(data);
            case "/bonusmission/bind-mobile":
                if (req.get("code") == null || !req.get("code").equals(mCodes.get(req.get("mobile")))) {
                    return failed(1, "验证码错误");
                }
                mMobiles.put(req.get("uid"), req.get("mobile"));
                return ok(data);
            case "/bonusmission/check":
                if (!session(req) || !mMobiles.containsKey(req.get("uid"))) {
                    return failed(1, "未绑定手机号");
                }
                return ok(data);
            default:
                return failed(404, "not found: " + path);
        }
    }

    private String passportToken(String uid) {
        for (String[] passport : mPassports.values()) {
            if (passport[1].equals(uid)) {
                return passport[2];
            }
        }
        return "";
    }

    private boolean session(Map<String, String> req) {
        String token = mSessions.get(req.get("uid"));
        return token != null && token.equals(req.get("token"));
    }

    private String token() {
        return Long.toHexString(mRandom.nextLong());
    }

    private static JSONObject ok(Map<String, Object> data) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", 0);
        answer.put("data", new JSONObject(data));
        return new JSONObject(answer);
    }

    private static JSONObject failed(int code, String msg) {
        Map<String, Object> answer = new HashMap<>();
        answer.put("code", code);
        answer.put("msg", msg);
        return new JSONObject(answer);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
