import java.util.Timer;
import java.util.TimerTask;

/**
 * A timer that shows the size of a text box in its title every second.
 */

public final class TitleTimer extends Timer {
    
    TimerTask updateTask;

    PhoneNumberField box;
    
    /** The prefix of the title */
    String prefix;
    
    /**
     * Starts the timer at once. The title is first set immediately and then every 1000 ms, for
     * example "Edit 120/500".
     */
    TitleTimer(final PhoneNumberField clip, final String prefix) {
        super();
        this.box = clip;
        this.prefix = prefix;
        
        this.updateTask = new TimerTask() {
           
            public final void run() {
                final PhoneNumberField box = TitleTimer.this.box;
                if (box != null) {
                    box.setTitle(TitleTimer.this.prefix + 
                            " " + String.valueOf(box.size()) +
                            "/" + String.valueOf(box.pageSize));
                }
            }
        };
        
        scheduleAtFixedRate(updateTask, 0, 1000);
    }

    public final void cancel() {
        super.cancel();
        // Clearing box makes a run that starts after cancel skip the title update.
        box = null;
        updateTask.cancel();
        updateTask = null;
    }

}
