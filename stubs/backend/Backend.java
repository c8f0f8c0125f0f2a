// Replacement for the app's backend, which can't be had here: a small working server on the JDK's
// HTTP server, listening on 127.0.0.1 only. It keeps SMS codes (printing each, as it stands for the
// SMS), checks signs, issues tokens and keeps androidLog reports.
// Run: java stubs/backend/Backend.java [port [code-free channel ...]] (port 8080 by default).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    private static final String MOBILE = "1[3-9]\\d{9}";
    private final SecureRandom random = new SecureRandom();
    private final Set<String> codeFreeChannels;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final HttpServer server;

    /** Starts on 127.0.0.1:port (0 for any free port); the given channels log in without an SMS code. */
    public Backend(int port, String... codeFreeChannels) throws IOException {
        this.codeFreeChannels = Set.of(codeFreeChannels);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Backend backend = new Backend(port, Arrays.copyOfRange(args, Math.min(1, args.length), args.length));
        System.out.println("backend on http://127.0.0.1:" + backend.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The SMS code last sent to this number, or null. */
    public String codeFor(String phone) {
        return codes.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/is_code_register":
                answer = json(needsCode(form.get("channels_code")) ? 1 : 0, "", null);
                break;
            case "/get_code_new":
                answer = getCode(form);
                break;
            case "/login":
                answer = login(form);
                break;
            case "/androidLog":
                synchronized (logs) {
                    logs.add(form.get("log"));
                }
                System.out.println("androidLog from " + form.get("phone") + ": " + form.get("log"));
                answer = json(0, "ok", null);
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean needsCode(String channel) {
        return !codeFreeChannels.contains(channel);
    }

    private String getCode(Map<String, String> form) {
        String phone = form.get("phone");
        String time = form.get("time");
        if (phone == null || time == null || !md5(phone + time + md5(time)).equals(form.get("sign"))) {
            return json(1, "签名错误", null);
        }
        if (!phone.matches(MOBILE)) {
            return json(1, "手机号错误", null);
        }
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
        return json(0, "验证码已发送", null);
    }

    private String login(Map<String, String> form) {
        String phone = form.get("phone");
        if ("auto_login".equals(form.get("type"))) {
            try {
                phone = new String(Base64.getDecoder().decode(phone), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException | NullPointerException e) {
                phone = null;
            }
            if (phone == null || !phone.matches(MOBILE)) {
                return json(1, "号码认证失败", null);
            }
        } else if (phone == null || !phone.matches(MOBILE) || needsCode(form.get("channels_code"))
                && (form.get("code") == null || !form.get("code").equals(codes.get(phone)))) {
            return json(1, "验证码错误", null);
        }
        byte[] vid = new byte[16];
        random.nextBytes(vid);
        return json(0, "登录成功", "{\"vid\":\"" + hex(vid) + "\",\"phone\":\"" + phone + "\"}");
    }

    private static String json(int code, String msg, String data) {
        return "{\"code\":" + code + ",\"msg\":\"" + msg + "\",\"data\":" + data + "}";
    }

    private static String md5(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
