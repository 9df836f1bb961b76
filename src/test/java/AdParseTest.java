import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** AdClient's page parsers, on each network's page form; the images come from the stand-in. */
public class AdParseTest {
    @BeforeClass
    public static void start() throws Exception {
        Ads.standIn();
        Emu.boot();
    }

    /** The click URL the parser named reads from page, after checking it downloaded an image. */
    private static String parse(String parser, String page) throws Exception {
        Method m = Class.forName("AdClient", true, Emu.midlet.getClass().getClassLoader()).getDeclaredMethod(parser, String.class);
        m.setAccessible(true);
        Object ad;
        try {
            ad = m.invoke(null, page);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
        assertNotNull(ad.getClass().getField("image").get(ad));
        return (String) ad.getClass().getField("clickUrl").get(ad);
    }

    private static void fails(String parser, String page) throws Exception {
        try {
            parse(parser, page);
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
        fails("parseRedirectAd", click + "<img src=\"http://img.qwapi.com/missing\" alt=\"ad\"/></a>");
        fails("parseRedirectAd", "no ad");
    }

    /** adfonic: href="..."><img, the image from the first src="...". */
    @Test
    public void imageAd() throws Exception {
        assertEquals("http://adfonic.net/ct/s?r.id=1&a=b", parse("parseImageAd", "<a href=\"http://adfonic.net/ct/s?r.id=1&a=b\"><img src=\"http://adfonic.net/img/s.png\" width=\"216\"/></a>"));
        fails("parseImageAd", "<p>no ad</p>");
    }

    /** mojiva: href="..." ><img src="...", or a text ad with the link only and the cdn.example image. */
    @Test
    public void linkAd() throws Exception {
        assertEquals("http://www.mojiva.com/click.php?site=1&zone=2", parse("parseLinkAd", "<a href=\"http://www.mojiva.com/click.php?site=1&zone=2\" ><img src=\"http://img.mojiva.com/1/2.png\"/></a>"));
        assertEquals("http://www.mojiva.com/click.php?site=1&zone=2", parse("parseLinkAd", "<a href=\"http://www.mojiva.com/click.php?site=1&zone=2\">Play now</a>"));
        fails("parseLinkAd", "<p>no ad</p>");
    }
}
