import java.util.TimerTask;

final class RefreshTask extends TimerTask {
	
	private final MatchCanvas owner;
	
	RefreshTask(MatchCanvas owner) {
		super();
		this.owner = owner;
	}

	public final void run() {
		MatchCanvas.setShowSplash(owner, true);
		MatchCanvas.scrollSplash(owner);
	}
}
