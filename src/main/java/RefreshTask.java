/*
 * Timer task that, on each run, turns the canvas banner on and scrolls it.
 */
import java.util.TimerTask;

final class RefreshTask extends TimerTask {
	
	private final MatchCanvas owner;
	
	RefreshTask(MatchCanvas owner) {
		super();
		this.owner = owner;
	}

	public final void run() {
		MatchCanvas.setShowBanner(owner, true);
		MatchCanvas.scrollBanner(owner);
	}
}
