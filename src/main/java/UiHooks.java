/**
 * Hooks run when the program changes what it shows.
 */
public final class UiHooks {

    /** Another screen takes the display, so the browser stops watching its own. */
    public static final void onScreenChange() {
        if (AppState.app != null) {
            AppState.app.watching = false;
        }
    }
}
