/*
 * Stand-in for the score server and the WAP gateway in front of it (ScoreCanvas's
 * www.scoreserver.example behind 10.0.0.172, neither of which exists here). A small HTTP server
 * on 127.0.0.1; the emulator's JVM reaches it as its http proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the gateway address in the game is never contacted. It also takes
 * the SMS texts that the SMS centre stand-in (org.microemu.cldc.sms.Connection) hands it.
 *
 *   GET|POST /scorewithprize/FreeSMSInfo.txt, PaySMSInfo.txt -> "serviceCode|number"
 *   POST /sms/NUMBER, body "CODE 0*SCO_mc_gameid_tag_score_name_pass" -> the score is kept
 *   POST /scorewithprize/download.aspx, mc=..&score=..&gameid=.. -> the ranking text read by
 *     ScoreCanvas.parseRanking: "ME|BEST:<mc's best>:<its rank>|<rank of score>:" (best and its
 *     rank 0 when mc has sent none) then at most five rows "<rank>|<name>|<score>|", each line
 *     ending in CRLF.
 * Scores live in memory only. Start: java -cp target/test-classes ScoreServer [port, 18080]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ScoreServer {
    static final String CODE = "SCO", NUMBER = "10661234", PAY_CODE = "SCOP", PAY_NUMBER = "10669876";

    /** One registered score: member code, game id, name and score. */
    private static final class Entry {
        final long mc;
        final int gameId, score;
        final String name;

        Entry(long mc, int gameId, String name, int score) {
            this.mc = mc;
            this.gameId = gameId;
            this.name = name;
            this.score = score;
        }
    }

    private final List<Entry> entries = new ArrayList<>();
    private final HttpServer server;

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        new ScoreServer(port);
        System.out.println("score server and WAP gateway stand-in on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        for (int c; (c = x.getRequestBody().read()) != -1; ) {
            in.write(c);
        }
        String body = new String(in.toByteArray(), StandardCharsets.UTF_8);
        String answer = null;
        if (path.equals("/scorewithprize/FreeSMSInfo.txt")) {
            answer = CODE + "|" + NUMBER;
        } else if (path.equals("/scorewithprize/PaySMSInfo.txt")) {
            answer = PAY_CODE + "|" + PAY_NUMBER;
        } else if (path.equals("/sms/" + NUMBER) || path.equals("/sms/" + PAY_NUMBER)) {
            answer = register(body) ? "OK" : null;
        } else if (path.equals("/scorewithprize/download.aspx")) {
            answer = ranking(form(body));
        }
        System.out.println(x.getRequestMethod() + " " + x.getRequestURI() + " [" + body + "] -> "
                + (answer == null ? "404" : answer.replace("\r\n", " ")));
        byte[] out = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        x.sendResponseHeaders(answer == null ? 404 : 200, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    /** Takes member code, game id, score and name from the registration SMS built by ScoreCanvas. */
    private synchronized boolean register(String sms) {
        String[] p = sms.split("_", 6); // the last part is name_pass, and the name may hold '_'
        int end = p.length == 6 ? p[5].lastIndexOf('_') : -1;
        if (end < 0 || !p[0].endsWith(" 0*SCO")) {
            return false;
        }
        try {
            entries.add(new Entry(Long.parseLong(p[1]), Integer.parseInt(p[2]), decodeName(p[5].substring(0, end)),
                    Integer.parseInt(p[4])));
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** ScoreCanvas.encodeName sends other than '!'..'~' as three %XX bytes of a UTF-8 form. */
    private static String decodeName(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '%' && i + 9 <= s.length()) {
                int c = Integer.parseInt(s.substring(i + 1, i + 3), 16) & 15;
                c = c << 6 | Integer.parseInt(s.substring(i + 4, i + 6), 16) & 63;
                b.append((char) (c << 6 | Integer.parseInt(s.substring(i + 7, i + 9), 16) & 63));
                i += 8;
            } else {
                b.append(s.charAt(i));
            }
        }
        // ':' and '|' would end fields of the ranking text
        return b.toString().replace(':', ' ').replace('|', ' ');
    }

    private synchronized String ranking(Map<String, String> f) {
        long mc = Long.parseLong(f.getOrDefault("mc", "0"));
        int gameId = Integer.parseInt(f.getOrDefault("gameid", "0"));
        int score = Integer.parseInt(f.getOrDefault("score", "0"));
        List<Entry> game = new ArrayList<>();
        int best = -1;
        for (Entry e : entries) {
            if (e.gameId == gameId) {
                game.add(e);
                best = e.mc == mc ? Math.max(best, e.score) : best;
            }
        }
        game.sort((a, b) -> b.score - a.score);
        StringBuilder s = new StringBuilder("ME|BEST:").append(Math.max(best, 0)).append(':')
                .append(best >= 0 ? rank(game, best) : 0).append('|').append(rank(game, score)).append(":\r\n");
        for (int i = 0; i < game.size() && i < 5; i++) {
            Entry e = game.get(i);
            s.append(rank(game, e.score)).append('|').append(e.name).append('|').append(e.score).append("|\r\n");
        }
        return s.toString();
    }

    /** 1 plus the number of scores above s. */
    private static int rank(List<Entry> game, int s) {
        int r = 1;
        for (Entry e : game) {
            r += e.score > s ? 1 : 0;
        }
        return r;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> m = new HashMap<>();
        for (String kv : body.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                m.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        }
        return m;
    }
}
