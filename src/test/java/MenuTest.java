import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Both tests run on one MIDlet booted once, in no fixed order, so each must leave it on the main
 * menu.
 */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.bootMenu();
    }

    private static int get(String name) throws Exception {
        return Emu.getInt("ManagerScreen", name);
    }

    /** Up and down wrap on the main menu; help lists seven topics, each opens its text, paged. */
    @Test
    public void navigationAndHelp() throws Exception {
        // Up from row 0 wraps to the last of the seven rows.
        Emu.press(-1);
        assertEquals(6, get("selectedRow"));
        // Six downs from row 6 wrap through 0 and stop on row 5, Help.
        Emu.press(-2, -2, -2, -2, -2, -2);
        assertEquals(5, get("selectedRow"));
        Emu.press(-5);
        assertEquals(2, get("currentScreen"));
        assertEquals(7, get("rowCount"));
        Emu.press(-5); // How to play: longer than a page
        assertEquals(3, get("currentScreen"));
        assertEquals(1, get("overflowed"));
        int lines = get("listCount");
        // Down scrolls one page, 15 lines.
        Emu.press(-2);
        assertEquals(15, get("listStart"));
        Emu.press(-1);
        assertEquals(0, get("listStart"));
        Emu.press(-7, -2, -5); // back to the topics, then Controls
        assertEquals(3, get("currentScreen"));
        assertEquals(0, get("overflowed"));
        // Controls fits on one page, so down does not scroll it.
        Emu.press(-2);
        assertEquals(0, get("listStart"));
        Emu.press(-7, -7);
        assertEquals(0, get("currentScreen"));
        assertEquals(true, lines > 15);
    }

    /** Records: percent of teams beaten, streaks, players owned and teams unlocked. */
    @Test
    public void records() throws Exception {
        // Bits 19 and 20 mean two teams are beaten; the screen shows 9 percent in stats[0].
        Emu.set("ManagerScreen", "beatenMask", 3 << 19);
        // This is the screen's own array, so writes here set the streaks it shows.
        int[] stats = (int[]) Emu.get("ManagerScreen", "statValues");
        stats[1] = 2;
        stats[2] = 5;
        // Returning to the menu resets the row to 0, so three downs reach Records.
        Emu.press(-2, -2, -2, -5);
        assertEquals(14, get("currentScreen"));
        assertArrayEquals(new int[] {9, 2, 5, 11, 3}, stats);
        Emu.press(-7);
        assertEquals(0, get("currentScreen"));
    }
}
