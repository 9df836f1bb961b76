import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** AdClient's page parsers, on each network's page form; the images come from the stand-in (one from the test's own server, sent without a length). */
public class AdParseTest {
    @BeforeClass
    public static void start() throws Exception {
        // The proxy properties must be set before the emulator starts, or the game's first ad
        // request goes to the real networks.
        Ads.standIn();
        Emu.boot();
    }

    /** The click URL the parser named reads from page, after checking it downloaded the whole image (its last pixel is opaque, as in every banner here). */
    private static String parse(String parser, String page) throws Exception {
        // Loaded through the MIDlet's class loader, so the parser is the one the emulator runs
        // rather than a copy from the test class path.
        Method m = Class.forName("AdClient", true, Emu.midlet.getClass().getClassLoader()).getDeclaredMethod(parser, String.class);
        m.setAccessible(true);
        Object ad;
        try {
            ad = m.invoke(null, page);
        } catch (InvocationTargetException e) {
            // Reflection wraps the parser's exception; rethrowing the cause lets fails catch the
            // parser's own failure.
            throw (Exception) e.getCause();
        }
        Image image = (Image) ad.getClass().getField("image").get(ad);
        int[] last = new int[1];
        // Reads only the bottom-right pixel, the last one decoded; a cut-short download leaves it
        // unset, so its alpha is not 0xff.
        image.getRGB(last, 0, 1, image.getWidth() - 1, image.getHeight() - 1, 1, 1);
        assertEquals(0xff, last[0] >>> 24);
        return (String) ad.getClass().getField("clickUrl").get(ad);
    }

    private static void fails(String parser, String page) throws Exception {
        try {
            parse(parser, page);
            // fail throws an AssertionError, which is not an Exception, so the catch below doesn't
            // swallow a parse that should have failed.
            fail(page);
        } catch (Exception e) {
            // the page gives no ad: fetchAd falls back to BuzzCity
        }
    }

    /** qwapi: &amp; becomes &, the image from src="..." or after location=, up to " alt". */
    @Test
    public void redirectAd() throws Exception {
        String click = "<a href=\"http://ad.qwapi.com/c?pid=1&amp;sid=2&amp;ua=x\">";
        assertEquals("http://ad.qwapi.com/c?pid=1&sid=2&ua=x", parse("parseRedirectAd", click + "<img src=\"http://img.qwapi.com/b.png\" alt=\"ad\"/></a>"));
        assertEquals("http://ad.qwapi.com/c?pid=1&sid=2&ua=x",
                parse("parseRedirectAd", click + "<img src=\"http://ad.qwapi.com/r?location=http://img.qwapi.com/b.png\" alt=\"ad\"/></a>"));
        // An image URL that can't be fetched must fail the whole parse, not give an ad without an
        // image.
        fails("parseRedirectAd", click + "<img src=\"http://img.qwapi.com/missing\" alt=\"ad\"/></a>");
        fails("parseRedirectAd", "no ad");
    }

    /** adfonic: href="..."><img, the image from the first src="..."; an image sent without a length, in two parts, is read to its end. */
    @Test
    public void imageAd() throws Exception {
        assertEquals("http://adfonic.net/ct/s?r.id=1&a=b", parse("parseImageAd", "<a href=\"http://adfonic.net/ct/s?r.id=1&a=b\"><img src=\"http://adfonic.net/img/s.png\" width=\"216\"/></a>"));
        fails("parseImageAd", "<p>no ad</p>");
        final byte[] png = Files.readAllBytes(Paths.get("src/main/resources/mghl.png"));
        // Port 0 lets the system pick a free port; the backlog of 1 is enough for the single image
        // request.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                // Only the request line is read; the headers are left unread.
                new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                OutputStream out = new BufferedOutputStream(socket.getOutputStream());
                // HTTP/1.0 with no Content-Length: the body ends only when the socket closes at
                // the end of the try, so the client must read to end of stream.
                out.write("HTTP/1.0 200 OK\r\nContent-Type: image/png\r\n\r\n".getBytes());
                // Half the PNG, flushed, then 500 ms before the rest, so the client sees one short
                // read before the end.
                out.write(png, 0, png.length / 2);
                out.flush();
                Thread.sleep(500);
                out.write(png, png.length / 2, png.length - png.length / 2);
                out.flush();
            } catch (Exception e) {
            }
        }).start();
        // The expected click URL keeps no query, since the href has none.
        assertEquals("http://adfonic.net/ct/s", parse("parseImageAd", "<a href=\"http://adfonic.net/ct/s\"><img src=\"http://127.0.0.1:" + server.getLocalPort() + "/s.png\"/></a>"));
        server.close();
    }

    /** mojiva: href="..." ><img src="...", or a text ad with the link only and the cdn.example image. */
    @Test
    public void linkAd() throws Exception {
        assertEquals("http://www.mojiva.com/click.php?site=1&zone=2", parse("parseLinkAd", "<a href=\"http://www.mojiva.com/click.php?site=1&zone=2\" ><img src=\"http://img.mojiva.com/1/2.png\"/></a>"));
        assertEquals("http://www.mojiva.com/click.php?site=1&zone=2", parse("parseLinkAd", "<a href=\"http://www.mojiva.com/click.php?site=1&zone=2\">Play now</a>"));
        fails("parseLinkAd", "<p>no ad</p>");
    }
}
