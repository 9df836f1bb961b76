import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** Test helpers for the ad and trial jobs: the ad networks' stand-in, the "WorldCup" record and a second start. */
final class Ads {
    /** Starts stubs/AdServer.java on a free port and makes it this JVM's HTTP proxy. */
    static void standIn() throws Exception {
        // Runs the stub as a single-file source program with this JVM's own java; the argument 0
        // asks for a free port.
        final Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/AdServer.java", "0").redirectErrorStream(true).start();
        // The stub is killed when the test JVM exits, whichever test started it.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Blocks until the stub prints its first line, which must be the port number alone.
        String port = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        // These properties apply to every HTTP connection in this JVM, the emulator's included,
        // since Headless runs in the same process.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
    }

    /** Starts Midlet again in the same host, with its record stores kept, as a user's next start. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Later field reads and ended() compare against this new instance, not the one boot gave.
        Emu.midlet = MIDletBridge.getCurrentMIDlet();
    }

    /** The "WorldCup" record: device id, code and trial count. */
    static String record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("WorldCup", true);
        try {
            return new String(rs.getRecord(1));
        } finally {
            rs.closeRecordStore();
        }
    }

    static int trials() throws Exception {
        String r = record();
        // Everything after the first '-' must be the count, so parseInt fails if a later part also
        // follows a '-'.
        return Integer.parseInt(r.substring(r.indexOf('-') + 1));
    }

    static void writeRecord(String record) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("WorldCup", true);
        // The length passed is the char count, which equals the byte count only for single-byte
        // characters.
        rs.setRecord(1, record.getBytes(), 0, record.length());
        rs.closeRecordStore();
    }

    static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Waits for a form to show and gives it. */
    static Form form() throws Exception {
        // The wait's result is ignored: if no form shows within 5 s, the cast below throws
        // ClassCastException, or gives null when nothing is current.
        Emu.waitFor(() -> current() instanceof Form, 5000);
        return (Form) current();
    }

    /** Waits for the alert with this text to show. */
    static boolean alerts(String text) throws Exception {
        return Emu.waitFor(() -> current() instanceof Alert && text.equals(((Alert) current()).getString()), 3000);
    }

    /** One of Midlet's own commands, by its field name. */
    static Command command(String name) throws Exception {
        java.lang.reflect.Field f = Emu.midlet.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (Command) f.get(Emu.midlet);
    }

    /** True once the MIDlet has ended and the host shows its launcher. */
    static boolean ended() {
        // The host's launcher replaces the current MIDlet, so any other current MIDlet means
        // Midlet has ended.
        return MIDletBridge.getCurrentMIDlet() != Emu.midlet;
    }
}
