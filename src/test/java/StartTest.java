import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    /** The host creates Midlet, which builds its canvas and shows the logos (phase 0). */
    @Test
    public void hostStartsMidlet() throws Exception {
        Emu.boot();
        assertTrue(Emu.get("Midlet", "instance") != null);
        assertTrue(Emu.get("MatchCanvas", "assets") != null);
    }
}
