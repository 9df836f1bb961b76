import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * b_ uses the MIDlet and store that a_ booted, so the names fix the order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    /** The host creates Midlet; after the three logos (2 s each) the main menu, screen 0, shows. */
    @Test
    public void a_startShowsLogosThenMainMenu() throws Exception {
        long start = System.currentTimeMillis();
        Emu.bootMenu();
        // Three 2 s logos take 6 s; the 5.5 s bound leaves slack for timing.
        assertTrue(System.currentTimeMillis() - start >= 5500);
        // The logo images are dropped once the menu shows.
        assertNull(Emu.get("MatchCanvas", "logos"));
        assertNotNull(Emu.get("ManagerScreen", "bgImage"));
        assertEquals(0, Emu.getInt("ManagerScreen", "currentScreen"));
        assertEquals(7, Emu.getInt("ManagerScreen", "rowCount"));
    }

    /** The exit row saves the 292-byte record and ends the MIDlet. */
    @Test
    public void b_exitSavesAndEnds() throws Exception {
        Emu.press(-1); // up from Play wraps to Exit
        assertEquals(6, Emu.getInt("ManagerScreen", "selectedRow"));
        Emu.press(-5);
        assertTrue(Emu.waitFor(() -> Emu.getInt("MatchCanvas", "phase") == 8, 2000));
        // With false the store must already exist, so this fails unless Exit wrote it.
        RecordStore store = RecordStore.openRecordStore("manufb", false);
        assertEquals(1, store.getNumRecords());
        byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        // The record has a fixed size.
        assertEquals(292, data.length);
        assertEquals(0x38, data[273]); // unlockedMask: teams 19, 20, 21
    }
}
