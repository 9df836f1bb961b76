import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.bootMenu();
    }

    private static int get(String name) throws Exception {
        return Emu.getInt("ManagerScreen", name);
    }

    private static void press(int... keys) throws Exception {
        for (int k : keys) {
            Emu.press(k);
        }
    }

    /** Up and down wrap on the main menu; help lists seven topics, each opens its text, paged. */
    @Test
    public void navigationAndHelp() throws Exception {
        press(-1);
        assertEquals(6, get("selectedRow"));
        press(-2, -2, -2, -2, -2, -2);
        assertEquals(5, get("selectedRow"));
        press(-5);
        assertEquals(2, get("currentScreen"));
        assertEquals(7, get("rowCount"));
        press(-5); // How to play: longer than a page
        assertEquals(3, get("currentScreen"));
        assertEquals(1, get("overflowed"));
        int lines = get("listCount");
        press(-2);
        assertEquals(15, get("listStart"));
        press(-1);
        assertEquals(0, get("listStart"));
        press(-7, -2, -5); // back to the topics, then Controls
        assertEquals(3, get("currentScreen"));
        assertEquals(0, get("overflowed"));
        press(-2);
        assertEquals(0, get("listStart"));
        press(-7, -7);
        assertEquals(0, get("currentScreen"));
        assertEquals(true, lines > 15);
    }

    /** Records: percent of teams beaten, streaks, players owned and teams unlocked. */
    @Test
    public void records() throws Exception {
        Emu.set("ManagerScreen", "seenMask", 3 << 19);
        int[] stats = (int[]) Emu.get("ManagerScreen", "statValues");
        stats[1] = 2;
        stats[2] = 5;
        press(-2, -2, -2, -5);
        assertEquals(14, get("currentScreen"));
        assertArrayEquals(new int[] {9, 2, 5, 11, 3}, stats);
        press(-7);
        assertEquals(0, get("currentScreen"));
    }
}
