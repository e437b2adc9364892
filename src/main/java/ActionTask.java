import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

/**
 * A timer task to perform various actions of the main context.
 */

public final class ActionTask extends TimerTask {
    
    /** The main context */
    public AppContext browser;

    /** The action to be taken when the timer expires */
    public int action;

    /** The text box whose list is updated by EDIT_COMMIT */
    public PhoneNumberField input;

    /** For the About screen */
    public Alert alert = null;
    
    /**
     * Action: update the page, or reload it if it is not ready
     */
    public final static int REFRESH = 0;
    
    /**
     * Action: show the next screen
     */
    public final static int NEXTPAGE = 1;
    
    /**
     * Action: periodic check of the main context while it is watched
     */
    public final static int UPDATE_TITLE = 2;
    
    /**
     * Action: reset the state, then update
     */
    public final static int ALARM = 3;
    
    /**
     * Action: return to the main context and schedule EDIT_COMMIT
     */
    public final static int EDIT = 4;
    
    /**
     * Action: pass the edited input's list to the page
     */
    public final static int EDIT_COMMIT = 5;

    /**
     * Action: go to URL
     */
    public final static int PLATFORM_REQUEST = 7;
    
    /**
     * Action: show the About screen
     */
    public final static int ABOUT = 9;
    
    /**
     * Creates a timer task with the required action.
     *
     * @param owner the main context
     * @param action the action to be taken when the task is run
     */
    public ActionTask(final AppContext owner, final int action) {
        // The owner must be non-null for every action except ABOUT, which checks for null itself.
        super();
        
        this.browser = owner;
        this.action = action;
    }
    
    /**
     * Takes action upon the condition for which it was created.
     */
    public final void run() {
        // The cases run on the timer's thread, not the UI thread.
        switch(action) {
        case ActionTask.REFRESH:
            // A page that is not ready is reloaded and not updated on this run.
            if (!browser.page.isReady()) { 

                /*
                 * The page is not ready yet
                 */
                browser.reload();
                
                return;
                
            } else {
                
                /* 
                 * The current page is ready
                 */
                browser.update();
            }
            
            break;
            
        case NEXTPAGE:
            browser.showNextScreen();
            
            break;
            
        case UPDATE_TITLE:
            final long currentTime = System.currentTimeMillis();
            
            // While watched, each tick may push progress. Once watching stops, the task keeps
            // running until it cancels itself.
            if (browser.watching) {
                
                // Another screen took the display, so watching stops. Later ticks take the idle
                // path below.
                if (browser.display.getCurrent() != browser) {
                    browser.watching = false;
                    
                    return;
                }
                
                // A check still pending within the probe window skips this tick but keeps
                // lastCheck, so the window is not extended.
                if (browser.pendingCheck &&
                        browser.lastCheck >= (currentTime - ImageScaler.probeWindow)) {
                    break;
                }
                
                browser.pendingCheck = false;
                
                // Progress is only reported when not paused and more than 50 ms after the last
                // input, so typing is not interrupted. The second argument is the time elapsed
                // since startTime.
                if (!browser.paused &&
                        (currentTime - browser.lastInput) > 50) {
                    
                    browser.scheduleProgress(browser.pendingUrl,
                            (int) (currentTime - browser.startTime));
                }
                
                browser.lastCheck = currentTime;

            } else {
                
                // After 20 s without a check while not watched, the task cancels itself and clears
                // titleTimer. A new timer must be created to resume.
                if (browser.lastCheck < currentTime - 20000) {
                    browser.titleTimer = null;
                    this.cancel();
                    
                    return;
                }
            }
            
            break;

        case ALARM:
            browser.resetState();
            browser.update();
            
            break;
            
        case EDIT:
            browser.display.setCurrent(browser);
            
            // The follow-up task gets its own EDIT_COMMIT action and the same input.
            this.action = EDIT_COMMIT;
            final ActionTask editTask = new ActionTask(browser, EDIT_COMMIT);
            editTask.input = this.input;
            // The 50 ms delay lets the display switch to the main context before the list is
            // committed.
            browser.timer.schedule(editTask, 50);
            
            break;

        case EDIT_COMMIT:
            // input must be set before this action runs, or this line throws.
            browser.page.setList(this.input.model);
            
            break;

        case PLATFORM_REQUEST:
            try {
                // In MIDP, platformRequest returns true when the MIDlet must exit before the
                // request is handled. Descriptor and archive URLs also end the application.
                if (browser.midlet.platformRequest(browser.currentUrl) ||
                        browser.currentUrl.indexOf(".jad") != -1 ||
                        browser.currentUrl.indexOf(".jar") != -1) {
                    
                    browser.midlet.destroyApp(true);
                    browser.midlet.notifyDestroyed();
                }
                
            } catch (ConnectionNotFoundException e) {
                AppState.showAlert("", ImageScaler.text(43), browser);

            } catch (SecurityException e) {
                AppState.showAlert("", ImageScaler.text(43), browser);
            }
            
            break;

        case ABOUT:
            if (browser == null) {
                return;
            }
            
            // FOREVER keeps the alert up until the user dismisses it. The main context is shown
            // again after that.
            alert = new Alert(null, null, null, AlertType.INFO);
            alert.setTimeout(Alert.FOREVER);
            
            final Settings cxn = new Settings(browser, browser.page, null, null, null);
            
            if (browser.page != null) {
                browser.page.settings = cxn;
            }
            
            int probe = probeUrl(cxn, ImageScaler.helpUrl);

            // A cancelled probe (2) returns without showing the alert.
            if (probe == 2) { 
                return;
                
            } else if (probe == 1) {
                // 1 means the fetch completed. 0 means the fetch failed or could not start, and
                // the alert then also shows the fetch result.
                cxn.setMode(8);
                alert.setString(ImageScaler.text(108));
                
            } else {
                cxn.setMode(8);
                String info = ImageScaler.text(109, ImageScaler.helpUrl) + cxn.getResult();
                alert.setString(info);
            }

            if ((browser.midlet != null)
                    && (browser.midlet.display != null)) {
                browser.midlet.display.setCurrent(alert, browser); 
            }
            
        default:
            return;
        }
    }

    /**
     * Returns 0 when an argument is null or the fetch throws, 2 when the fetch was cancelled, and
     * 1 otherwise.
     */
    private static int probeUrl(final Settings settings, final String url) {

        if ((settings == null) || (url == null)) {
            return 0;
        }
        
        int result = 0;
        
        AppContext.probing = true;
        try {
            settings.fetch("", false, true, url);
            if (settings.cancelled) {
                result = 2;
            } else {
                result = 1;
            }
        } catch (final Throwable e) {
            // do nothing        
        } finally {
            // The finally block always clears the global probing flag and closes the settings,
            // even when the fetch throws.
            AppContext.probing = false;
            settings.close();
        }
        return result;
    }
    
}
