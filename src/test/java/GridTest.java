import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GridTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.bootMenu();
    }

    @Before
    public void openGrid() throws Exception {
        // Tests share one MIDlet and end either on the grid (10) or in the main menu (0); from the
        // menu, Play opens the grid.
        if (get("currentScreen") != 10) {
            Emu.press(-5); // Play
        }
        assertEquals(10, get("currentScreen"));
        // Every test must leave the grid on row 9 scrolled to top row 6, as a fresh opening shows
        // it, or this check fails the next test.
        assertEquals(9, get("selectedRow"));
        assertEquals(6, get("topRow"));
    }

    private static int get(String name) throws Exception {
        return Emu.getInt("ManagerScreen", name);
    }

    /** Left and right move (and wrap) within the bottom row; an unlocked team opens screen 5, back returns. */
    @Test
    public void pickOpponent() throws Exception {
        // -4 moves right and -3 left along the bottom row of teams 19 to 21: 19, 20, 21, then back
        // to 19; left from 19 wraps to 21.
        assertEquals(19, get("selectedTeam"));
        Emu.press(-4);
        Emu.press(-4);
        assertEquals(21, get("selectedTeam"));
        Emu.press(-4);
        assertEquals(19, get("selectedTeam"));
        Emu.press(-3);
        assertEquals(21, get("selectedTeam"));
        Emu.press(-5);
        assertEquals(5, get("currentScreen"));
        Emu.press(-7);
        assertEquals(10, get("currentScreen"));
    }

    /** A locked team can't be picked; the grid scrolls up a row at a time and stops at the top row. */
    @Test
    public void lockedTilesAndScrolling() throws Exception {
        // Two rows up from team 19 is team 15.
        Emu.press(-1);
        Emu.press(-1);
        assertEquals(15, get("selectedTeam"));
        assertFalse((Boolean) Emu.get("ManagerScreen", "selectedUnlocked"));
        Emu.press(-5);
        assertEquals(10, get("currentScreen"));
        // Seven moves up reach row 0 from row 7; the eighth checks the selection and the scroll
        // stop there.
        for (int i = 0; i < 8; i++) {
            Emu.press(-1);
        }
        assertEquals(0, get("selectedRow"));
        assertEquals(0, get("topRow"));
        assertEquals(0, get("selectedTeam"));
        Emu.press(-7);
        assertEquals(0, get("currentScreen"));
    }

    /** Beating the whole bottom row unlocks the row above (teams 17, 18) and makes player 11 owned. */
    @Test
    public void beatenRowUnlocksRowAbove() throws Exception {
        // 7 << 19 is 0x380000, teams 19 to 21 beaten; 0x3e0000 is bits 17 to 21, the bottom row
        // plus teams 17 and 18.
        Emu.set("ManagerScreen", "beatenMask", 7 << 19);
        Emu.press(-1);
        assertEquals(0x3e0000, get("unlockedMask"));
        assertEquals(0xfff, get("ownedMask"));
        Emu.press(-5);
        assertEquals(5, get("currentScreen"));
        assertEquals(17, get("selectedTeam"));
        Emu.press(-7);
        // Two backs: screen 5 to the grid (10), then the grid to the main menu (0).
        Emu.press(-7);
        assertEquals(0, get("currentScreen"));
    }
}
