/*
 * Timer task that switches the backlight on once when savedState is set, otherwise off.
 */
import java.util.TimerTask;

final class PollTask extends TimerTask {
	public final void run() {
		if (Backlight.savedState) {
			Backlight.savedState = false;
			Backlight.setBacklight(true);
		}
		else {
			Backlight.setBacklight(false);
		}
	}
}
