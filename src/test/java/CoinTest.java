/*
 * Walks from the main menu with the fire key (-5) to the kick-off screen, then checks that the
 * coin toss runs through screens 16 and 17 and that kicking off leads into a loaded match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CoinTest {
    private static int get(String name) throws Exception {
        return Emu.getInt("ManagerScreen", name);
    }

    /** From screen 5 the coin is tossed (16), the result shows (17), and kick off loads the match (6, then phase 5). */
    @Test
    public void coinTossThenKickOff() throws Exception {
        Emu.bootMenu();
        Emu.press(-5); // Play
        Emu.press(-5); // Ireland
        assertEquals(5, get("currentScreen"));
        Emu.press(-5); // Kick off
        assertEquals(16, get("currentScreen"));
        assertTrue(Emu.waitFor(() -> get("currentScreen") == 17, 10000));
        int kicksOff = get("tossResult");
        // tossResult picks the side that kicks off, so it may only be 0 or 1.
        assertTrue(kicksOff == 0 || kicksOff == 1);
        Emu.press(-5);
        assertEquals(6, get("currentScreen"));
        assertTrue(Emu.waitFor(() -> Emu.getInt("MatchCanvas", "phase") == 5, 20000));
        byte[][] names = (byte[][]) Emu.get("ManagerScreen", "teamNames");
        // Byte 0 of each name is skipped and five bytes are read; kicksOff ^ 1 is the other side,
        // so "YOU" comes first when the toss gives 0 and "IRL" when it gives 1.
        assertEquals("YOU  IRL  ", new String(names[kicksOff], 1, 5) + new String(names[kicksOff ^ 1], 1, 5));
    }
}
