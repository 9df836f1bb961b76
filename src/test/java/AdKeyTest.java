import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class AdKeyTest {
    /**
     * An instance field of the object held in Midlet's static gameCanvas, read through reflection.
     */
    private static Object canvas(String name) throws Exception {
        Object canvas = Emu.get("Midlet", "gameCanvas");
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /**
     * On a trial start with an ad, any key hides the banner, RefreshTask slides it in again from
     * above every 10 s, and key 1 outside a match resets the trial count and ends the MIDlet.
     */
    @Test
    public void bannerAndAdKey() throws Exception {
        Ads.standIn();
        Emu.boot();
        Ads.restart();
        assertTrue(Emu.get("Midlet", "ad") != null);
        for (int i = 0; i < 2; i++) {
            Emu.press(Canvas.KEY_NUM2);
            assertFalse((Boolean) canvas("showBanner"));
            // Up to 20 s for the banner to show again while still above the screen, so it comes
            // back from y below 0 rather than in place.
            assertTrue(Emu.waitFor(() -> (Boolean) canvas("showBanner") && (Integer) canvas("bannerY") < 0, 20000));
            int y = (Integer) canvas("bannerY");
            // y must grow within 7 s, which shows the banner slides down instead of jumping to its
            // place.
            assertTrue(Emu.waitFor(() -> (Integer) canvas("bannerY") > y, 7000));
        }

        Emu.press(Canvas.KEY_NUM1);
        assertTrue(Emu.waitFor(Ads::ended, 3000));
        assertEquals(0, Ads.trials());
    }
}
