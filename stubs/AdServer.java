/*
 * A plain stand-in for the outside ad services AdClient calls (the qwapi, adfonic and mojiva
 * networks, BuzzCity and the cdn.example image host); none of their code. An HTTP server on
 * 127.0.0.1 that the emulator's JVM uses as its proxy (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=PORT), so the game's URLs stay as they are. It answers each network's ad
 * request with a page in the form AdClient's parser for that network reads, built from the
 * request, and serves the images those pages name (and BuzzCity's show.php) as PNG made at run
 * time. A request without the parameters a network needs gets 400, anything else 404.
 *
 * Run: java stubs/AdServer.java PORT   (PORT 0 takes a free port; the port is printed first)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class AdServer {
    private static final Random random = new Random();

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", AdServer::answer);
        server.start();
        System.out.println(server.getAddress().getPort());
    }

    private static void answer(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        String path = uri.getPath();
        Map<String, String> q = query(uri.getRawQuery());
        String page;
        if ("ad.qwapi.com".equals(host) && path.equals("/adserver/render")) {
            page = qwapi(q.get("pid"), q.get("sid"), q.get("ua"));
        } else if ("adfonic.net".equals(host) && path.startsWith("/js/")) {
            page = adfonic(path.substring(4), q.get("r.id"));
        } else if ("www.mojiva.com".equals(host) && path.equals("/adstatic.php")) {
            page = mojiva(q.get("site"), q.get("zone"), q.get("ua"));
        } else if ("ads.buzzcity.net".equals(host) && path.equals("/show.php") && !empty(q.get("partnerid"))) {
            send(ex, 200, "image/png", png(168, 28, host));
            return;
        } else if (path.endsWith(".png") || path.endsWith(".gif")) {
            send(ex, 200, "image/png", png(216, 36, host));
            return;
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (page == null) {
            send(ex, 400, "text/plain", "missing parameter".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
        }
    }

    // parseRedirectAd: href="click" with &amp; escapes, then the image as src="..." or after location=, before " alt"
    private static String qwapi(String pid, String sid, String ua) {
        if (empty(pid) || empty(sid) || empty(ua)) {
            return null;
        }
        String click = "http://ad.qwapi.com/adserver/click?pid=" + pid + "&amp;sid=" + sid + "&amp;ua=" + ua;
        String image = "http://img.qwapi.com/banner/" + pid + "_" + sid + ".png";
        if (random.nextBoolean()) {
            image = "http://ad.qwapi.com/adserver/redirect?location=" + image;
        }
        return "<a href=\"" + click + "\"><img src=\"" + image + "\" alt=\"ad\"/></a>";
    }

    // parseImageAd: href="click"><img ... src="image"
    private static String adfonic(String slot, String deviceId) {
        if (empty(slot) || empty(deviceId)) {
            return null;
        }
        return "<a href=\"http://adfonic.net/ct/" + slot + "?r.id=" + deviceId + "\"><img src=\"http://adfonic.net/img/"
                + slot + ".png\" width=\"216\" height=\"36\"/></a>";
    }

    // parseLinkAd: href="click" ><img src="image" (one character before "><img"), or a text ad with the link only
    private static String mojiva(String site, String zone, String ua) {
        if (empty(site) || empty(zone)) {
            return null;
        }
        String click = "http://www.mojiva.com/click.php?site=" + site + "&zone=" + zone + "&ua=" + ua;
        if (random.nextBoolean()) {
            return "<a href=\"" + click + "\">Play more football on " + ua + "</a>";
        }
        return "<a href=\"" + click + "\" ><img src=\"http://img.mojiva.com/" + site + "/" + zone + ".png\"/></a>";
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return q;
    }

    // a flat banner, its colour taken from the host that serves it
    private static byte[] png(int w, int h, String host) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(host.hashCode() & 0xffffff));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
