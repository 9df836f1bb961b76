import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class OptionsTest {
    private static int screen() throws Exception {
        return Emu.getInt("ManagerScreen", "currentScreen");
    }

    /** Like Emu.bootMenu, but with the record store in files, so that it outlives the MIDlet. */
    private static void start() throws Exception {
        // With "--rms file" the store lives under user.home, so a second start in this JVM reads
        // what the first saved.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "Midlet"});
        Emu.midlet = MIDletBridge.getCurrentMIDlet();
        // Menu keys only take effect once phase is 2; the 20 s cover the three 2 s logos.
        assertTrue(Emu.waitFor(() -> Emu.getInt("MatchCanvas", "phase") == 2, 20000));
    }

    /**
     * Options change with left and right and wrap, are saved on leaving, and the next start loads
     * them with the rest of the record (lineup order, goal counts, beaten teams).
     */
    @Test
    public void optionsSavedAndReloaded() throws Exception {
        // This must be set before start(), or the store from an earlier run would be loaded.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString()); // a fresh store
        start();
        for (int k : new int[] {-1, -1, -1, -5}) { // up wraps from Play to Exit, then Help, Options
            Emu.press(k);
        }
        assertEquals(1, screen());
        Emu.press(-4); // sound: On wraps to Off
        Emu.press(-2);
        Emu.press(-3); // fouls: Off wraps to On
        Emu.press(-2);
        Emu.press(-4); // shots in the box: On
        Emu.press(-7);
        assertEquals(0, screen());
        // The changed option is already live before it is saved.
        assertEquals(1, Emu.getInt("ManagerScreen", "foulsOption"));
        Emu.press(-2);
        Emu.press(-5); // lineup: swap slots 0 and 1
        Emu.press(-5);
        Emu.press(-2);
        Emu.press(-5);
        Emu.press(-7);
        ((int[]) Emu.get("MatchCanvas", "goalCounts"))[3] = 7;
        Emu.set("ManagerScreen", "beatenMask", 1 << 21);
        // The row is back at 0 on the menu, so up reaches Exit.
        Emu.press(-1);
        Emu.press(-5); // Exit
        assertTrue(Emu.waitFor(() -> Emu.getInt("MatchCanvas", "phase") == 8, 2000));
        // This runs only after phase 8, when the first MIDlet has ended and saved.
        start();
        assertEquals(0, Emu.getInt("ManagerScreen", "soundOption"));
        assertEquals(1, Emu.getInt("ManagerScreen", "foulsOption"));
        assertEquals(1, Emu.getInt("ManagerScreen", "shotsInBoxOption"));
        assertEquals(1, ((byte[]) Emu.get("MatchCanvas", "lineup"))[0]);
        assertEquals(7, ((int[]) Emu.get("MatchCanvas", "goalCounts"))[3]);
        assertEquals(1 << 21, Emu.getInt("ManagerScreen", "beatenMask"));
    }
}
