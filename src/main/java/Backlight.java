/*
 * Switches the display light on and off through either the DeviceControl light API or the Light
 * class, and otherwise asks the MIDP Display to flash the backlight for a time. Switching on
 * through setBacklight also arms a one-shot timer of timeoutMinutes minutes that runs a PollTask.
 * setKeepAlive runs a KeepAliveTask repeatedly, every keepAliveInterval seconds. All state is
 * static, and lightOn records the last state sent to the hardware so that repeat requests are
 * skipped.
 */
import com.nokia.mid.ui.DeviceControl;
import com.siemens.mp.game.Light;

import java.util.Timer;

/**
 * Manages the device backlight (display light) control.
 * Supports Nokia (DeviceControl) and Siemens APIs,
 * automatic timeout-based turn-off, and keep-alive timer.
 */
final class Backlight {

    public static boolean backlightEnabled;
    public static boolean keepAliveEnabled;
    /**
     * Seconds between keep-alive runs. setKeepAlive multiplies it by 1000, so 95 gives a 95000 ms
     * period. Timer.scheduleAtFixedRate rejects a period that is not positive.
     */
    public static int keepAliveInterval = 95;
    /**
     * setBacklight treats this as minutes, so 30 gives 1800000 ms. restoreBacklight multiplies it
     * only by 1000 for flashBacklight, so 30 gives 30000 ms.
     */
    public static int timeoutMinutes = 30;
    /**
     * Level passed to DeviceControl.setLights when switching on; switching off passes 0.
     */
    public static int lightLevel = 100;
    /**
     * Holds lightOn as it was just before restoreBacklight switched the light on.
     */
    public static boolean savedState;
    /**
     * setBacklight calls the hardware only when the requested state differs from this.
     */
    private static boolean lightOn = false;
    private static PollTask offTask;
    private static Timer offTimer;
    private static KeepAliveTask keepAliveTask;
    private static Timer keepAliveTimer;

    /**
     * Restores the backlight for the current operation.
     */
    public static final void restoreBacklight() {
        if (backlightEnabled) {
            if (AppState.platform == 2 || ImageScaler.useDeviceControl) {
                // Saves the prior state, then switches on only if the light is currently off.
                savedState = lightOn;
                if (!lightOn) {
                    setBacklight(true);
                }
            } else if (AppState.progressCounter == 1) {
                AppState.app.display.flashBacklight(timeoutMinutes * 1000);
            }
        }
    }

    /**
     * Releases the backlight override.
     */
    public static final void releaseBacklight() {
        if (backlightEnabled) {
            if (AppState.platform == 2 || ImageScaler.useDeviceControl) {
                // Setting lightOn true makes the on != lightOn test in setBacklight pass, so the
                // switch-off call reaches the hardware even if the tracked state already says off.
                lightOn = true;
                setBacklight(false);
            } else if (AppState.progressCounter == 1) {
                // A duration of 0 asks the Display to stop the flash.
                AppState.app.display.flashBacklight(0);
            }
        }
    }

    /**
     * Sets the backlight state.
     * @param on true to turn on, false to turn off
     */
    public static final void setBacklight(boolean on) {
        // The hardware is called only on a real change, but the auto-off timer below is reset on
        // every call.
        if (on != lightOn) {
            if (ImageScaler.useDeviceControl) {
                if (on) {
                    DeviceControl.setLights(0, lightLevel);
                } else {
                    DeviceControl.setLights(0, 0);
                }
            } else {
                if (on) {
                    Light.setLightOn();
                } else {
                    Light.setLightOff();
                }
            }
            lightOn = on;
        }
        // Any pending auto-off is dropped. A cancelled Timer cannot schedule again, so a new Timer
        // is made each time.
        if (offTask != null) {
            offTask.cancel();
            offTask = null;
        }
        if (offTimer != null) {
            offTimer.cancel();
            offTimer = null;
        }
        if (on) {
            offTask = new PollTask();
            offTimer = new Timer();
            // Runs once after timeoutMinutes minutes: 30 * 1000 * 60 = 1800000 ms.
            offTimer.schedule(offTask, timeoutMinutes * 1000 * 60);
        }
    }

    /**
     * Keeps the backlight on indefinitely.
     */
    public static final void keepBacklightOn() {
        if (AppState.progressCounter == 1 && backlightEnabled) {
            // Integer.MAX_VALUE milliseconds is the longest duration an int argument can express.
            AppState.app.display.flashBacklight(Integer.MAX_VALUE);
        }
    }

    /**
     * Starts or stops the periodic keep-alive task.
     */
    public static final void setKeepAlive(boolean enabled) {
        keepAliveEnabled = enabled;
        // Cancelling the old task and timer first means repeated calls never leave two schedules
        // running.
        if (keepAliveTask != null) {
            keepAliveTask.cancel();
            keepAliveTask = null;
        }
        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
        if (keepAliveEnabled) {
            keepAliveTask = new KeepAliveTask();
            keepAliveTimer = new Timer();
            // The first run is immediate (delay 0), then it repeats every keepAliveInterval
            // seconds.
            keepAliveTimer.scheduleAtFixedRate(
                    keepAliveTask, 0L, keepAliveInterval * 1000);
        }
    }
}
