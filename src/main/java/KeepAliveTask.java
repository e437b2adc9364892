import java.util.TimerTask;

/**
 * Pings the page server so that the connection to it stays alive.
 */
final class KeepAliveTask extends TimerTask {
	/**
	 * Catches every Exception so that none can end the Timer's thread and stop the later pings.
	 */
	public final void run() {
		try {
			new Settings(AppState.app, null, null, null, null).fetch("", false, true, null);
		} catch (Exception e) {
			// The next ping tries again.
		}
	}
}
