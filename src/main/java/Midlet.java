/*
 * Entry point that shows the game canvas and then asks AdClient for the activation state. Unless
 * the answer is OK or TRIAL, it builds a form with an optional clickable ad, an eight-digit code
 * field and the device id. Clicking the ad zeroes the trial count, opens the ad URL and exits. A
 * code equal to AdClient.checksum of the device id is saved, and the game resumes. Static fields
 * share the log, error flag and screen size.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet implements CommandListener, ItemCommandListener {
	public static int screenWidth = 240;
	public static int screenHeight = 320;
	public static MIDlet instance;		
	public static boolean hadError = false;
	public static StringBuffer log = new StringBuffer();
	private static MatchCanvas gameCanvas;
	private static Display display;
    public static boolean tileRowsShown;
    
    private Form activationForm;
	private TextField codeField;
	private static String deviceId;
	public static AdInfo ad = null;
	
    private Command adLinkCommand = new Command("AdLink", Command.ITEM, 2);
	private Command activateCommand = new Command("Activate", Command.ITEM, 2);
	private Command exitCommand = new Command("Exit", Command.EXIT, 1);
	
	public Midlet() {
		// Static handle to the running MIDlet for other classes.
		instance = this;
		gameCanvas = new MatchCanvas(this);
		display = Display.getDisplay(this);
	}
	
	public void startApp() { 
		if(gameCanvas != null) { 
			Display.getDisplay(this).setCurrent(gameCanvas);
			gameCanvas.start();
		}
		
		// Passing true counts this start against the trial.
		deviceId = AdClient.checkActivation(true);
			
		// Any other result is the device id, so the trial is over or the app is not activated.
		if(deviceId != "OK" && deviceId != "TRIAL") {
			ad = AdClient.fetchAd(deviceId, 0);
			activationForm = new Form("Activation");
			if(ad != null) {
				// The ad image is a hyperlink whose default command opens the ad.
				ImageItem imgItem = new ImageItem(null, ad.image, ImageItem.LAYOUT_CENTER, null, Item.HYPERLINK);
				imgItem.setItemCommandListener(this);
				imgItem.setDefaultCommand(adLinkCommand);
				activationForm.append(imgItem); 
			}
			
			codeField = new TextField("Activation Code: ", "", 8, TextField.NUMERIC);
			activationForm.append(codeField);
			
			StringItem stringItem = new StringItem(null, "PID: " + deviceId + "\n");
			activationForm.append(stringItem);
			activationForm.append("Like this product? Buy the activation code $1.99 from http://www.store.example or download again to have more free try.");
			activationForm.addCommand(activateCommand);
			activationForm.addCommand(exitCommand);
			activationForm.setCommandListener(this);
			display.setCurrent(activationForm);
		}
		else {
			if(gameCanvas != null) {
				display.setCurrent(gameCanvas);
				gameCanvas.start();
			}
		}
	} 
	
	public void pauseApp() { 
		if(gameCanvas != null) {
			gameCanvas.paused = true;
			if (MatchCanvas.managerScreen != null) {
				ManagerScreen.drawPending = 10;
			}
		}
	} 
	
	public void destroyApp(boolean unconditional) {
	} 
	
	public void commandAction(Command c, Item item) {
		if (c == adLinkCommand) {
			try {
				// The app exits after this whether or not platformRequest succeeded, since
				// exceptions here are ignored.
				AdClient.resetTrial();
				platformRequest(ad.clickUrl);
			}
			catch(Exception e) {				
			}
			
			destroyApp(true);
	        notifyDestroyed();	
		}
	}
	
	public void commandAction(Command c, Displayable d) {
		if (c == activateCommand) {
			// size() counts the characters entered; any count other than eight shows an alert and
			// keeps the form.
			if (codeField.size() != 8) {
				Alert alert = new Alert("Activation Code","Activation Code should be 8 digits", null, AlertType.ERROR);
				alert.setTimeout(3000);
				display.setCurrent(alert);
				return;
			}
			
			String actCode = codeField.getString();
			boolean valid = false;
			String check = AdClient.checksum(deviceId);
			if(actCode.equals(check)) {
				// Storing the checksum as the code with count 5 makes checkActivation return OK
				// from then on and makes resetTrial leave the record alone.
				AdClient.saveActivation(deviceId, check, 5);
				valid = true;
			}
			
			if (!valid) {
				Alert alert = new Alert("Activation Code","Invalid activation code", null, AlertType.ERROR);
				alert.setTimeout(2000);
				display.setCurrent(alert);
				return;
			}
			
			if (gameCanvas != null) {
				display.setCurrent(gameCanvas);
				gameCanvas.start();
			}			
		}
		else if (c == exitCommand) {
			destroyApp(false);
	        notifyDestroyed();			
		}
	}
}
