// Stand-in for the chat-coach app's server, an AI and sign-in service that is not rebuilt here.
// It serves, on this machine only, what FloatingWindowService calls under /api/v1:
//   POST /coach/analyze  needs "Authorization: Bearer <access token>"; answers reply suggestions
//                        built from the request's text, target_context and number of images,
//                        until FREE_COUNT analyses are used up (the user is never a paying member).
//   POST /auth/refresh   trades the current refresh token for a new access and refresh token;
//                        the old ones stop working.
// Run: java stubs/CoachServer.java PORT ACCESS_TOKEN REFRESH_TOKEN FREE_COUNT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;

public class CoachServer {
    private static String accessToken;
    private static String refreshToken;
    private static int freeLeft;

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java stubs/CoachServer.java PORT ACCESS_TOKEN REFRESH_TOKEN FREE_COUNT");
            System.exit(2);
        }
        accessToken = args[1];
        refreshToken = args[2];
        freeLeft = Integer.parseInt(args[3]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1/coach/analyze", exchange -> serve(exchange, false));
        server.createContext("/api/v1/auth/refresh", exchange -> serve(exchange, true));
        server.start();
        System.out.println("CoachServer on http://127.0.0.1:" + args[0] + "/api/v1");
    }

    private static synchronized void serve(HttpExchange exchange, boolean refresh) throws IOException {
        try (exchange) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, detail("只支持 POST"));
                return;
            }
            Map<String, Object> request;
            try {
                request = new Json(body).object();
            } catch (RuntimeException e) {
                send(exchange, 400, detail("请求不是 JSON: " + e.getMessage()));
                return;
            }
            if (refresh) refresh(exchange, request); else analyze(exchange, request);
        }
    }

    private static void refresh(HttpExchange exchange, Map<String, Object> request) throws IOException {
        if (!refreshToken.equals(request.get("refresh_token"))) {
            send(exchange, 401, detail("refresh token 无效"));
            return;
        }
        accessToken = "access-" + UUID.randomUUID();
        refreshToken = "refresh-" + UUID.randomUUID();
        send(exchange, 200, "{\"data\":{\"access_token\":" + quote(accessToken) + ",\"refresh_token\":" + quote(refreshToken) + "}}");
    }

    private static void analyze(HttpExchange exchange, Map<String, Object> request) throws IOException {
        if (!("Bearer " + accessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            send(exchange, 401, detail("令牌无效或已过期"));
            return;
        }
        String text = request.get("text") instanceof String s ? s.trim() : "";
        int images = request.get("images") instanceof List<?> l ? l.size() : 0;
        if (text.isEmpty() && images == 0) {
            send(exchange, 400, detail("请提供聊天内容或截图"));
            return;
        }
        if (freeLeft <= 0) {
            send(exchange, 400, detail("免费次数已用完"));
            return;
        }
        freeLeft--;
        Map<?, ?> target = request.get("target_context") instanceof Map<?, ?> m ? m : Map.of();
        String name = target.get("name") instanceof String s && !s.isEmpty() ? s : "对方";
        String stage = target.get("stage_label") instanceof String s && !s.isEmpty() ? s : "未标注";
        String[] lines = text.split("\n");
        String last = lines[lines.length - 1].replaceFirst("^[^：:]{1,12}[：:]", "").trim();
        if (last.isEmpty()) last = images + " 张截图里的最后一句";
        boolean question = last.endsWith("?") || last.endsWith("？") || last.endsWith("吗");

        Map<String, String> data = new LinkedHashMap<>();
        data.put("strategy_a", "“" + (question ? "认真想了想你问的：" : "懂你说的：") + last + "”（先接住" + name + "的情绪）");
        data.put("strategy_b", "“" + last + " 这件事，我想先说说我的想法，我们慢慢聊”");
        data.put("strategy_c", "“说到" + last + "，这题我得用 " + text.length() + " 个字的认真来回答”（轻松一点）");
        data.put("strategy_d", "“" + (question ? "直接说：可以。" : "我想约你见面聊聊。") + "”");
        data.put("semantic_analysis", name + "最后说的是「" + last + "」" + (question ? "，是在等你的回答" : "，是在分享") + "；共 " + lines.length + " 行文字、" + images + " 张截图");
        data.put("signal_analysis", question ? "对方在提问，回应意愿较高" : "对方在陈述，话题可以由你推进");
        data.put("dynamic_analysis", "与" + name + "的关系阶段：" + stage);
        data.put("strategy_analysis", "在「" + stage + "」阶段，先回应「" + last + "」，再抛出一个新话题");
        data.put("recommended_action", question ? "先回答问题，再反问一句" : "接住这句话，约一个具体的时间");
        StringJoiner out = new StringJoiner(",", "{\"data\":{", "}}");
        data.forEach((k, v) -> out.add(quote(k) + ":" + quote(v)));
        send(exchange, 200, out.toString());
    }

    private static String detail(String message) {
        return "{\"detail\":" + quote(message) + "}";
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) { this.s = s; }

        Map<String, Object> object() {
            if (!(value() instanceof Map<?, ?> m)) throw new IllegalArgumentException("no object");
            @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) m;
            return map;
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                while (next() != '}') {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                    if (next() == ',') i++;
                }
                i++;
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                while (next() != ']') {
                    list.add(value());
                    if (next() == ',') i++;
                }
                i++;
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.parseDouble(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> { out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                    default -> out.append(e);
                }
            }
            return out.toString();
        }

        private char next() {
            skip();
            return s.charAt(i);
        }

        private void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("expected " + c + " at " + i);
            i++;
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
