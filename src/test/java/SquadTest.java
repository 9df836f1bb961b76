import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SquadTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.bootMenu();
    }

    private static int get(String name) throws Exception {
        return Emu.getInt("ManagerScreen", name);
    }

    /** Lineup: two presses swap two slots; left or right opens and closes the detail box. */
    @Test
    public void lineupSwapAndDetails() throws Exception {
        Emu.press(-2, -5);
        assertEquals(11, get("currentScreen"));
        // Fire picks slot 0, two downs move to slot 2, and fire swaps the two.
        Emu.press(-5, -2, -2, -5);
        // The lineup maps each slot to a player index.
        byte[] map = (byte[]) Emu.get("MatchCanvas", "lineup");
        assertEquals(2, map[0]);
        assertEquals(0, map[2]);
        Emu.press(-4);
        assertTrue((Boolean) Emu.get("ManagerScreen", "detailShown"));
        Emu.press(-3);
        assertFalse((Boolean) Emu.get("ManagerScreen", "detailShown"));
        Emu.press(-7);
        assertEquals(0, get("currentScreen"));
        Emu.press(-1, -1, -5); // swap back
    }

    /** Exchange: a reserve not owned is refused; back undoes one step; the third press swaps. */
    @Test
    public void squadExchange() throws Exception {
        Emu.press(-2, -2, -5);
        assertEquals(12, get("currentScreen"));
        // Right switches to the own squad; fire picks slot 1 and opens screen 13.
        Emu.press(-4, -5); // own squad, slot 1
        assertEquals(13, get("currentScreen"));
        assertEquals(1, get("pendingSteps"));
        Emu.press(-4, -5); // reserve 11 is not owned: refused
        assertEquals(13, get("currentScreen"));
        assertEquals(1, get("pendingSteps"));
        Emu.press(-5); // reserve 10 is owned
        assertEquals(2, get("pendingSteps"));
        // Back undoes only the last step and stays on screen 13.
        Emu.press(-7);
        assertEquals(1, get("pendingSteps"));
        // Fire re-picks the reserve; the next press confirms and returns to screen 12.
        Emu.press(-5, -5);
        assertEquals(12, get("currentScreen"));
        assertEquals(0, get("pendingSteps"));
        // Slot 1 now holds player 10; the other slots must be unchanged, so lineupSwapAndDetails
        // must have swapped its slots back.
        assertArrayEquals(new byte[] {0, 10, 2, 3, 4, 5, 6, 7, 8, 9}, (byte[]) Emu.get("MatchCanvas", "lineup"));
        // The displaced player 1 takes the reserve place.
        assertEquals(1, ((byte[]) Emu.get("MatchCanvas", "reserves"))[0]);
        Emu.press(-5, -7, -7); // step 1 on 13, back to 12, back to the menu
        assertEquals(0, get("currentScreen"));
    }
}
