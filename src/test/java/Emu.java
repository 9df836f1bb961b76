import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Boots Midlet in MicroEmulator's headless host (240 x 320), presses keys and reads the game's state. */
public final class Emu {
    public static MIDlet midlet;

    public static MIDlet boot() throws Exception {
        // --appclasspath loads the game from target/classes through its own class loader, which is
        // why the game's classes are reached by name.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclasspath", "target/classes", "Midlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** Boots Midlet and waits until the logos are over and the main menu (phase 2) shows. */
    public static MIDlet bootMenu() throws Exception {
        boot();
        if (!waitFor(() -> getInt("MatchCanvas", "phase") == 2, 20000)) {
            throw new AssertionError("no main menu");
        }
        return midlet;
    }

    private static Field field(String cls, String name) throws Exception {
        // false leaves the class uninitialised here; the lookup goes through the MIDlet's loader,
        // so get and set reach the emulator's copy.
        Field f = Class.forName(cls, false, midlet.getClass().getClassLoader()).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A static field of the game's class cls, as the emulator loaded it. */
    public static Object get(String cls, String name) throws Exception {
        return field(cls, name).get(null);
    }

    public static int getInt(String cls, String name) throws Exception {
        // Going through Number lets byte, short and int fields all read as int.
        return ((Number) get(cls, name)).intValue();
    }

    public static void set(String cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            // 150 ms after each press and each release gives the game's loop time to see both;
            // keys are sent in the given order.
            Thread.sleep(150);
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
            Thread.sleep(150);
        }
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits up to ms milliseconds for cond; false when it never held. */
    public static boolean waitFor(Condition cond, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 50 ms; an exception from cond ends the wait and is thrown to the caller.
        while (System.currentTimeMillis() < end) {
            if (cond.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        // One last check after the deadline, so a condition that turns true during the last sleep
        // still counts.
        return cond.holds();
    }
}
