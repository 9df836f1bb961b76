import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialTest {
    /**
     * Each start counts a trial in "WorldCup"; once they are used up, start shows the Activation
     * form: a code that is not 8 digits and a wrong code give their alerts, Exit ends the MIDlet,
     * and on the next start the ad item resets the trial count and ends it too.
     */
    @Test
    public void trialsThenActivationForm() throws Exception {
        Ads.standIn();
        Emu.boot();
        // Each restart counts one more trial.
        int trials = Ads.trials();
        Ads.restart();
        assertEquals(trials + 1, Ads.trials());
        // The record starts with the id, up to ':', which the form shows as PID.
        String id = Ads.record().substring(0, Ads.record().indexOf(':'));
        // The id is kept and the rest rewritten, so the next start finds the trials used up.
        Ads.writeRecord(id + ":########-5");
        Ads.restart();

        Form form = Ads.form();
        assertEquals("Activation", form.getTitle());
        assertNotNull(((ImageItem) form.get(0)).getImage());
        TextField code = (TextField) form.get(1);
        // The field accepts at most 8 characters, digits only.
        assertEquals(8, code.getMaxSize());
        assertEquals(TextField.NUMERIC, code.getConstraints());
        assertEquals("PID: " + id + "\n", ((StringItem) form.get(2)).getText());
        assertTrue(((StringItem) form.get(3)).getText().startsWith("Like this product? Buy the activation code"));

        code.setString("1234");
        // This goes through the display as if the user had picked the command.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Ads.command("activateCommand"), form);
        assertTrue(Ads.alerts("Activation Code should be 8 digits"));
        // The code has the right length but is wrong, so it gives the second alert.
        code.setString("66666666");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Ads.command("activateCommand"), form);
        assertTrue(Ads.alerts("Invalid activation code"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(Ads.command("exitCommand"), form);
        assertTrue(Emu.waitFor(Ads::ended, 3000));
        // Exiting from the form leaves the count unchanged.
        assertEquals(5, Ads.trials());

        Ads.restart();
        form = Ads.form();
        ((ItemCommandListener) Emu.midlet).commandAction(Ads.command("adLinkCommand"), form.get(0));
        assertTrue(Emu.waitFor(Ads::ended, 3000));
        // The ad link resets the count to zero and ends the MIDlet.
        assertEquals(0, Ads.trials());
    }
}
