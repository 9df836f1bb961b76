import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class AdTest {
    /** The ad's click URL and image. */
    private static String[] ad(Object ad) throws Exception {
        Image image = (Image) ad.getClass().getField("image").get(ad);
        // The size as width x height, for example "216x36".
        return new String[] {(String) ad.getClass().getField("clickUrl").get(ad), image.getWidth() + "x" + image.getHeight()};
    }

    /** fetchAd with the network n (1 qwapi, 2 adfonic, 3 mojiva) drawn, for this device id. */
    private static String[] fetch(final int n, String deviceId) throws Exception {
        // Only nextInt() is overridden, so fetchAd draws network n whatever it does with the
        // value; other Random methods stay random.
        Emu.set("AdClient", "random", new Random() {
            public int nextInt() {
                return n - 1;
            }
        });
        Class<?> c = Class.forName("AdClient", true, Emu.midlet.getClass().getClassLoader());
        return ad(c.getMethod("fetchAd", String.class, int.class).invoke(null, deviceId, 0));
    }

    /**
     * On a trial start the canvas fetches an ad; each network's page gives its click URL and
     * image, and a network that answers with an error gives BuzzCity's ad.
     */
    @Test
    public void adPerNetworkAndFallback() throws Exception {
        Ads.standIn();
        Emu.boot();
        Ads.restart();
        // The restart is the trial start that fetched an ad, so its click URL must be set.
        assertNotNull(ad(Emu.get("Midlet", "ad"))[0]);

        String[] qwapi = fetch(1, "CPABCDEFGH");
        assertEquals("http://ad.qwapi.com/adserver/click?pid=YOUR_QWAPI_PUBLISHER_ID&sid=YOUR_QWAPI_SITE_ID&ua=MicroEmulator", qwapi[0]);
        assertEquals("216x36", qwapi[1]);
        assertEquals("http://adfonic.net/ct/YOUR_ADFONIC_SLOT_ID?r.id=CPABCDEFGH", fetch(2, "CPABCDEFGH")[0]);
        String[] mojiva = fetch(3, "CPABCDEFGH");
        assertTrue(mojiva[0].startsWith("http://www.mojiva.com/click.php?site=YOUR_MOJIVA_SITE_ID&zone=YOUR_MOJIVA_ZONE_ID"));
        assertEquals("216x36", mojiva[1]);
        // adfonic answers 400 to a request without a device id
        String[] buzzCity = fetch(2, "");
        // BuzzCity's banner is 168x28, smaller than the other networks' 216x36, so the size alone
        // tells the fallback apart.
        assertEquals("http://click.buzzcity.net/click.php?partnerid=YOUR_BUZZCITY_PARTNER_ID", buzzCity[0]);
        assertEquals("168x28", buzzCity[1]);
    }
}
