/*
 * Draws the current page, moves a focus over its links and form controls, and loads new pages.
 * load() handles sms:, tel: and .jad/.jar addresses at once; any other address is put in the load
 * fields, a repeating title task and a timeout alarm are scheduled, and run() starts on a new
 * thread. run() builds a fresh Page through a Settings transaction kept in loading. If the
 * transaction was not cancelled, run() swaps the page in and pushes the old address onto history.
 * paint() caches the laid-out screen in imageCache until update() or a key clears it, and
 * commandAction() handles this screen's commands and those of the boxes and lists it opens.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The main screen and the browser: shows the page, moves over its links and form controls, and
 * loads pages through the page server.
 */
public final class AppContext extends Canvas implements CommandListener, Runnable {

    /**
     * The public commands are also added to other screens: commandAction casts the displayable of
     * copy, paste and save to ClipStore, and refresh checks for one.
     */
    public static final Command dismissCommand = new Command(ImageScaler.text(51), Command.BACK, 0);
    public static final Command copyUrlCommand = new Command(ImageScaler.text(42), Command.SCREEN, 1);
    public static final Command pasteUrlCommand = new Command(ImageScaler.text(44), Command.SCREEN, 2);
    public static final Command openUrlCommand = new Command(ImageScaler.text(41), Command.SCREEN, 2);
    public static final Command refreshCommand = new Command(ImageScaler.text(46), Command.SCREEN, 3);
    public static final Command saveCommand = new Command(ImageScaler.text(47), Command.SCREEN, 4);
    public static final Command downloadCommand = new Command(ImageScaler.text(48), Command.SCREEN, 5);
    public static final Command downloadAllCommand = new Command(ImageScaler.text(49), Command.SCREEN, 6);
    public static final Command historyCommand = new Command(ImageScaler.text(50), Command.SCREEN, 7);

    /**
     * Labels come from the text table by id; the constructor adds these to this screen, and the
     * rest are added to the boxes and lists it opens.
     */
    private static final Command menuCommand = new Command(ImageScaler.text(40), Command.SCREEN, 0);
    private static final Command exportCommand = new Command(ImageScaler.text(52), Command.SCREEN, 8);
    private static final Command importCommand = new Command(ImageScaler.text(53), Command.SCREEN, 9);
    private static final Command addLinksCommand = new Command(ImageScaler.text(54), Command.SCREEN, 10);
    private static final Command aboutCommand = new Command(ImageScaler.text(61), Command.SCREEN, 11);
    private static final Command exitCommand = new Command(ImageScaler.text(62), Command.EXIT, 12);
    private static final Command savePageCommand = new Command(ImageScaler.text(17), Command.SCREEN, 13);
    private static final Command openPageCommand = new Command(ImageScaler.text(18), Command.SCREEN, 13);
    private static final Command pageTextCommand = new Command(ImageScaler.text(19), Command.SCREEN, 13);
    private static final Command settingsCommand = new Command(ImageScaler.text(23), Command.SCREEN, 13);
    /**
     * OK and Send share one priority; commandAction tells an OK apart by the displayable it came
     * from.
     */
    private static final Command okCommand = new Command(ImageScaler.text(55), Command.OK, 1);
    private static final Command sendCommand = new Command(ImageScaler.text(60), Command.OK, 1);
    private static final Command cancelCommand = new Command(ImageScaler.text(56), Command.BACK, 0);

    /** The actions a key can be bound to; action i is labelled by text 10 + i, 0 is none. */
    public static final Command[] keyActions = {null, menuCommand, openUrlCommand, refreshCommand, historyCommand,
        downloadCommand, downloadAllCommand, savePageCommand, openPageCommand, pageTextCommand, exportCommand,
        importCommand, addLinksCommand, settingsCommand};

    /** The action bound to each digit key, and to # followed by the digit. */
    public static int[] digitIndexes = {4, 2, 0, 3, 0, 0, 0, 9, 0, 1};
    /**
     * All zero at start, so # then a digit does nothing until bindings are loaded; both tables are
     * stored in the settings record, ten ints each. With the defaults, 9 alone gives
     * digitIndexes[9] = 1, the menu.
     */
    public static int[] sharpIndexes = new int[10];

    /**
     * Entries 5 and 6 are read through styles by paint as the loading strip's background and text
     * colours.
     */
    public static final int[] defaultPalette = {0xFFFFFF, 0x000000, 0x0000CC, 0x0000CC, 0xFFFFFF, 0x336699, 0xFFFFFF, 0x808080};
    /**
     * Starts as the default array itself; setModified(false) puts a fresh copy here, so later
     * writes to palette leave defaultPalette as it is.
     */
    public static int[] palette = defaultPalette;
    /**
     * Replaced by ImageScaler.resizeColors with a new table that is shared with
     * Renderer.colorTable.
     */
    public static int[] styles = new int[defaultPalette.length];

    public static int mode;
    public static boolean probing;

    /**
     * Key under which paint stores the focused link's address, or else the page's address;
     * downloadAll stores the page's address.
     */
    public static final String baseUrlKey = "url";

    public Display display;
    public BrowserMidlet midlet;
    public AppState state;
    public Page page = new Page();
    public Renderer viewer = new Renderer(this);
    public Hashtable settings = new Hashtable();
    /**
     * One java.util.Timer runs every ActionTask of this screen in turn, on its own thread.
     */
    public Timer timer = new Timer();
    /**
     * Created by the first load and scheduled every 500 ms; later loads reuse it.
     */
    public ActionTask titleTimer;
    /**
     * The whole screen as last drawn; null makes the next paint lay the page out and draw it
     * again.
     */
    public Image imageCache;

    /**
     * The first record on screen, taken from the renderer after each full redraw.
     */
    public int offset;
    /**
     * currentUrl is the shown page's address, or the tel:/.jad/.jar address handed to the
     * platform; pendingUrl is the one being loaded.
     */
    public String currentUrl = "", pendingUrl = "";
    /**
     * ready is false while a load runs: the loading strip shows and FIRE is ignored. pendingCheck
     * is set by scheduleProgress and cleared by paint.
     */
    public boolean watching, pendingCheck, paused, pendingReload, ready = true;
    public long lastCheck, lastInput, startTime;

    /**
     * Addresses of pages left behind, used as a stack by the history command.
     */
    private final Vector history = new Vector();
    private String progress = "";
    /**
     * Set by #, so the next digit key uses sharpIndexes instead of digitIndexes; a second # clears
     * it.
     */
    private boolean sharp;
    private TextBox urlInput, smsInput;
    private UrlListView listInput;
    private TitleTimer editTimer;
    /**
     * The transaction of the load under way, or null; run() compares it by identity to know
     * whether it is still the current load.
     */
    private Settings loading;
    private ActionTask alarm;

    /**
     * Set by load() just before the thread starts; run() copies loadUrl at its start, the other
     * three are read later.
     */
    private String loadUrl, loadData;
    private boolean loadPost, loadReload;

    /**
     * AppState.app is set before resizeColors, which reaches this screen's imageCache through it.
     */
    public AppContext(BrowserMidlet midlet, AppState state) {
        this.midlet = midlet;
        this.display = midlet.display;
        this.state = state;
        AppState.app = this;
        addCommand(menuCommand);
        addCommand(openUrlCommand);
        addCommand(historyCommand);
        addCommand(refreshCommand);
        addCommand(exportCommand);
        addCommand(importCommand);
        addCommand(addLinksCommand);
        addCommand(aboutCommand);
        addCommand(exitCommand);
        setCommandListener(this);
        ImageScaler.resizeColors(styles.length);
    }

    // ---- Loading -----------------------------------------------------

    /**
     * Opens an address: "fromfile" is the saved page the file browser points at, "" is the text the
     * file browser read (or the help page), sms: asks for a message, and addresses the phone must
     * open itself go to it. Others are fetched on a thread of their own.
     */
    public final void load(String url, boolean post, boolean reload, String postData, Object form) {
        // A null address is handled as empty, which below becomes the help page unless file text
        // is waiting.
        if (url == null) {
            url = "";
        }
        if (url.startsWith("sms:")) {
            // The rest of the address becomes the box title, which sendCommand passes on as the
            // recipient; for "sms:12345" the title is "12345". Messages are capped at 160
            // characters.
            smsInput = new TextBox(url.substring(4), "", 160, TextField.ANY);
            smsInput.addCommand(sendCommand);
            smsInput.addCommand(cancelCommand);
            smsInput.setCommandListener(this);
            AppState.setDisplay(smsInput);
            return;
        }
        // These addresses go to the platform through a timer task after being kept in currentUrl;
        // the shown page and any running load are left as they are.
        if (url.startsWith("tel:") || url.indexOf(".jad") != -1 || url.indexOf(".jar") != -1) {
            currentUrl = url;
            timer.schedule(new ActionTask(this, ActionTask.PLATFORM_REQUEST), 0);
            return;
        }
        // Cancels the previous load before its fields are overwritten.
        resetState();
        // An empty address shows the help page, unless the file browser left text in
        // Settings.text, which run() shows instead.
        loadUrl = url.equals("") && Settings.text == null ? ImageScaler.helpUrl : url;
        loadPost = post;
        loadReload = reload;
        loadData = postData;
        pendingUrl = loadUrl;
        ready = false;
        watching = true;
        startTime = System.currentTimeMillis();
        lastCheck = startTime;
        AppState.title = ImageScaler.text(59);
        AppState.message = loadUrl;
        if (titleTimer == null) {
            titleTimer = new ActionTask(this, ActionTask.UPDATE_TITLE);
            timer.schedule(titleTimer, 0, 500);
        }
        // Fires ActionTask.ALARM after the timeout in seconds, converted to milliseconds; run's
        // finally or resetState cancels it.
        alarm = new ActionTask(this, ActionTask.ALARM);
        timer.schedule(alarm, AppState.timeoutSeconds * 1000L);
        // Repaints first so the loading strip is on screen before the thread starts.
        update();
        new Thread(this).start();
    }

    /**
     * Runs on the load thread and builds the new page apart from the shown one, so the shown page
     * stays usable until the swap.
     */
    public final void run() {
        Page next = new Page();
        Settings transaction = new Settings(this, next, null, null, null);
        next.settings = transaction;
        // Kept so resetState can cancel this transaction and so the finally block can tell whether
        // a newer load replaced it.
        loading = transaction;
        String url = loadUrl;
        try {
            if (url.equals("fromfile")) {
                transaction.read(new BufferedTrackingStream(state.navigator.fileSystem.openInputStream(), false), next);
                next.complete = true;
            } else if (url.equals("") && Settings.text != null) {
                next.title = StringUtil.baseName(state.navigator.fileSystem.getPath());
                next.data = textRecords(Settings.text);
                next.complete = true;
                next.ready = true;
                Settings.text = null;
            } else {
                transaction.fetch(loadData, loadPost, false, url);
                // When the fetch leaves the page's address empty, the requested address is used.
                if (next.url.equals("")) {
                    next.url = url;
                }
            }
            // A cancelled load shows nothing; resetState has already cleared loading, so the
            // finally block leaves the newer load's state alone.
            if (transaction.cancelled) {
                return;
            }
            // Reloads, history steps and refreshes pass reload true and are not pushed; neither is
            // an empty page or the same address again.
            if (!loadReload && !page.getUrl().equals("") && !page.getUrl().equals(next.getUrl())) {
                history.addElement(page.getUrl());
            }
            page = next;
            currentUrl = next.getUrl();
            // Focus, scroll and the image index start over for the new page.
            viewer.focus = -1;
            viewer.scroll = 0;
            Renderer.imageIndex = -1;
            // The switch to the new page is done by a timer task, not on this thread.
            timer.schedule(new ActionTask(this, ActionTask.NEXTPAGE), 0);
        } catch (Exception e) {
            // A failure after a cancel is dropped; otherwise the loading strip ends and an alert
            // names the address and the exception.
            if (!transaction.cancelled) {
                ready = true;
                AppState.showAlert(ImageScaler.text(187), ImageScaler.text(109, url) + e.toString(), this);
            }
        } finally {
            // Only the current transaction clears the load state, the title texts and the alarm.
            if (loading == transaction) {
                loading = null;
                watching = false;
                AppState.title = "";
                AppState.message = "";
                alarm.cancel();
            }
        }
    }

    /** Records of a text: a T record per 500 characters of a line and a D record per line end. */
    private static byte[] textRecords(char[] text) throws IOException {
        // Example: "ab\ncd" gives T "ab", D, T "cd"; a 1200-character line gives T records of 500,
        // 500 and 200 characters. A text ending in a newline ends with an empty T record, and an
        // empty text gives one empty T record.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int start = 0;
        // Runs one past the last character so the final piece is written even without a newline.
        for (int i = 0; i <= text.length; i++) {
            boolean lineEnd = i < text.length && text[i] == '\n';
            // Each T record is 'T', a zero byte, then the characters in Settings.writeChars form;
            // a D record is 'D' and two zero bytes.
            if (lineEnd || i == text.length || i - start == 500) {
                out.write('T');
                out.write(0);
                Settings.writeChars(out, text, start, i - start);
                if (lineEnd) {
                    out.write('D');
                    out.writeShort(0);
                }
                // The newline itself is skipped; a piece cut at 500 characters continues at the
                // same index.
                start = lineEnd ? i + 1 : i;
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Passes reload true, so the page is not pushed onto history.
     */
    public final void reload() {
        load(currentUrl, false, true, null, null);
    }

    /** Lays the page out again and repaints it. */
    public final void update() {
        // Invalidating makes the renderer lay the page out again; clearing the cache makes paint
        // use that layout.
        viewer.invalidate();
        imageCache = null;
        repaint();
    }

    public final void showNextScreen() {
        // Ends the loading strip and shows this screen with the page.
        ready = true;
        AppState.setDisplay(this);
        update();
    }

    /** Shows how long the page has been loading. */
    public final void scheduleProgress(String url, int elapsed) {
        // Elapsed time comes in milliseconds and is shown in whole seconds: 2500 shows as 2.
        progress = url + " " + (elapsed / 1000) + ImageScaler.text(173);
        pendingCheck = true;
        repaint();
    }

    /** Stops the page being loaded, if any. */
    public final void resetState() {
        if (loading != null) {
            // Marked cancelled before closing, so when the close makes the fetch fail, run() shows
            // no alert.
            loading.cancelled = true;
            loading.close();
            loading = null;
            alarm.cancel();
        }
        watching = false;
        ready = true;
        AppState.title = "";
        AppState.message = "";
    }

    /** Marks the colours as changed; unmarking puts the default colours back. */
    public final void setModified(boolean changed) {
        if (!changed) {
            // A fresh copy, so later colour edits leave the defaults unchanged.
            palette = new int[defaultPalette.length];
            System.arraycopy(defaultPalette, 0, palette, 0, palette.length);
            ImageScaler.resizeColors(styles.length);
        }
        update();
    }

    // ---- Drawing -----------------------------------------------------

    protected final void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        Image shown = imageCache;
        // Also rebuilt when the screen size changes; layout is done for the current width.
        if (shown == null || shown.getWidth() != w || shown.getHeight() != h) {
            viewer.layout(page, w);
            shown = Image.createImage(w, h);
            viewer.paint(shown.getGraphics(), page, w, h);
            // After every full redraw the download target follows the focused link, or the page
            // when no link has focus.
            String link = focusedLink();
            settings.put(baseUrlKey, link != null ? link : page.getUrl());
            offset = viewer.firstRecord();
            imageCache = shown;
        }
        g.drawImage(shown, 0, 0, Graphics.TOP | Graphics.LEFT);
        // The loading strip is drawn over the cached image, not into it, so progress updates need
        // no new layout.
        if (!ready) {
            g.setColor(styles[5]);
            g.fillRect(0, h - 16, w, 16);
            g.setColor(styles[6]);
            g.drawString(ImageScaler.text(59) + " " + progress, 2, h - 15, Graphics.TOP | Graphics.LEFT);
        }
        pendingCheck = false;
    }

    /** The address of the focused link, or null. */
    private String focusedLink() {
        // An 'L' record holds the type byte, a two-byte length and that many UTF-8 bytes.
        if (!viewer.hasFocus() || page.data[viewer.record(viewer.focus)] != 'L') {
            return null;
        }
        int index = viewer.record(viewer.focus);
        int len = ImageScaler.readShort(page.data, index + 1);
        // A UTF-8 byte count is never less than the number of chars it decodes to, so len chars
        // are enough.
        char[] chars = new char[len];
        return ImageScaler.normalizeUrl(new String(chars, 0, ImageScaler.decodeChars(page.data, index + 3, len, chars, 0)));
    }

    // ---- Keys --------------------------------------------------------

    /**
     * The game action of a key (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), the keys 2, 4, 6, 8 and 5
     * counting as the arrows and FIRE, else the key code itself.
     */
    public final int mapKey(int code) {
        int action = 0;
        // getGameAction may throw for a code with no game action; the action stays 0 then.
        try {
            action = getGameAction(code);
        } catch (Exception e) {
        }
        // KEY_NUM2 to KEY_NUM8 are consecutive codes, so the even ones map by (code - KEY_NUM2) /
        // 2: 2 is UP, 4 LEFT, 6 RIGHT, 8 DOWN. KEY_NUM5 is odd and becomes FIRE separately.
        if (action == 0 && (code == KEY_NUM5 || code >= KEY_NUM2 && code <= KEY_NUM8 && code % 2 == 0)) {
            action = code == KEY_NUM5 ? FIRE : new int[] {UP, LEFT, RIGHT, DOWN}[(code - KEY_NUM2) / 2];
        }
        switch (action) {
        case UP:
        case LEFT:
        case RIGHT:
        case DOWN:
        case FIRE:
            return action;
        }
        // Other game actions, such as GAME_A, are not returned; the raw code comes back instead.
        return code;
    }

    public final int keyIndex(int key, boolean sharpKey) {
        // Key codes of the digit keys equal the characters '0' to '9', so KEY_NUM7 gives index 7.
        return (sharpKey ? sharpIndexes : digitIndexes)[key - '0'];
    }

    public final String keyLabel(int index) {
        // Action i is labelled by text 10 + i; an index outside the action table gives null.
        return index >= 0 && index < keyActions.length ? ImageScaler.text(10 + index) : null;
    }

    protected final void keyPressed(int code) {
        lastInput = System.currentTimeMillis();
        if (code == KEY_POUND) {
            sharp = !sharp;
            return;
        }
        // Without # these digits move the focus; after # they run their bound action too.
        boolean navigation = code == KEY_NUM2 || code == KEY_NUM4 || code == KEY_NUM5 || code == KEY_NUM6 || code == KEY_NUM8;
        if (code >= KEY_NUM0 && code <= KEY_NUM9 && (sharp || !navigation)) {
            // Example: #, 2 runs keyActions[sharpIndexes[2]]; 3 alone runs
            // keyActions[digitIndexes[3]], refresh by default.
            Command action = keyActions[keyIndex(code, sharp)];
            sharp = false;
            if (action != null) {
                commandAction(action, this);
            }
            return;
        }
        // Any other key cancels a pending #.
        sharp = false;
        int h = getHeight();
        switch (mapKey(code)) {
        case UP:
            viewer.move(-1, h);
            break;
        case DOWN:
            viewer.move(1, h);
            break;
        case LEFT:
            // Left and right scroll by one screen less the title bar's height.
            viewer.scrollBy(-(h - viewer.titleHeight()), h);
            break;
        case RIGHT:
            viewer.scrollBy(h - viewer.titleHeight(), h);
            break;
        case FIRE:
            // FIRE does nothing while a load runs.
            if (ready && viewer.hasFocus()) {
                open(viewer.record(viewer.focus));
            }
            break;
        default:
            // Keys with no action return before the redraw.
            return;
        }
        // the focus or the scroll moved: drawn again on the same layout
        imageCache = null;
        repaint();
    }

    protected final void keyRepeated(int code) {
        int action = mapKey(code);
        // Only focus moves repeat while a key is held; the digits 2 and 8 repeat this way too.
        if (action == UP || action == DOWN) {
            keyPressed(code);
        }
    }

    /** Follows a link, views an image, or edits a form control. */
    private void open(int record) {
        char type = (char) page.data[record];
        if (type == 'L') {
            load(focusedLink(), false, false, null, null);
            return;
        }
        if (type == 'I') {
            // The renderer keeps the index of the focused image in Renderer.imageIndex.
            byte[] bytes = page.getImageData(Renderer.imageIndex);
            if (state.navigator == null) {
                state.navigator = new FileBrowser(state);
            }
            // the viewer goes back to the navigator's list: here, the page
            state.navigator.currentList = this;
            AppState.setDisplay(new ImageViewCanvas(state, bytes, null, null, AppState.loading));
            return;
        }
        // A form record's two bytes after the type give the control's number; the control array
        // holds its title at 1, its ListModel at 2 and its form's number at 4.
        int number = ImageScaler.readShort(page.data, record + 1);
        Object[] control = (Object[]) page.controls.elementAt(number);
        // The box or list edits a copy, so cancelling leaves the page's model untouched;
        // page.editing tells which control the edit is for.
        ListModel model = ((ListModel) control[2]).copy();
        page.editing = number;
        if (type == 'u') {
            int form = ((Integer) control[4]).intValue();
            Object[] f = (Object[]) page.forms.elementAt(form);
            String data = page.formData(form, number);
            boolean post = ((Boolean) f[1]).booleanValue();
            String action = (String) f[0];
            load(post ? action : action + (action.indexOf('?') == -1 ? "?" : "&") + data, post, false, data, f);
        } else if (type == 's') {
            listInput = new UrlListView((String) control[1], model.multiSelect ? Choice.MULTIPLE : Choice.EXCLUSIVE, model);
            listInput.reload();
            listInput.addCommand(okCommand);
            listInput.addCommand(cancelCommand);
            listInput.setCommandListener(this);
            AppState.setDisplay(listInput);
        } else {
            // Text and phone-number boxes start with the control's text and take up to 500
            // characters.
            PhoneNumberField box = new PhoneNumberField((String) control[1], model.labels[0][0], 500,
                    type == 'p' ? TextField.PHONENUMBER : TextField.ANY, model);
            box.addCommand(okCommand);
            box.addCommand(cancelCommand);
            box.setCommandListener(this);
            editTimer = new TitleTimer(box, ImageScaler.text(57));
            AppState.setDisplay(box);
        }
    }

    // ---- Commands ----------------------------------------------------

    public final void commandAction(Command c, Displayable d) {
        if (c == menuCommand || c == settingsCommand) {
            state.ensureScreenManager();
            // Both open the screen manager's menu, the menu command in state 0 and settings in
            // state 4.
            state.screenManager.state = c == menuCommand ? 0 : 4;
            state.screenManager.showCurrentMenu();
        } else if (c == openUrlCommand) {
            // From this screen the box holds the current address; from another screen, the
            // clipboard text.
            urlInput = new TextBox(ImageScaler.text(41), d == this ? currentUrl : ClipStore.getClipboard(), 1024, TextField.URL);
            urlInput.addCommand(okCommand);
            urlInput.addCommand(cancelCommand);
            urlInput.setCommandListener(this);
            AppState.setDisplay(urlInput);
        } else if (c == dismissCommand || c == cancelCommand) {
            // Ends any edit without applying it and returns to the page.
            if (editTimer != null) {
                editTimer.cancel();
                editTimer = null;
            }
            page.editing = -1;
            AppState.setDisplay(this);
        } else if (c == okCommand && d == urlInput) {
            // This screen is set before load, so the message box load shows for an sms: address is
            // not replaced.
            AppState.setDisplay(this);
            load(ImageScaler.normalizeUrl(urlInput.getString()), false, false, null, null);
        } else if (c == okCommand && d instanceof PhoneNumberField) {
            PhoneNumberField box = (PhoneNumberField) d;
            // The text goes into the copied model; the EDIT task takes it from the box on the
            // timer thread.
            box.model.labels[0][0] = box.getString();
            editTimer.cancel();
            editTimer = null;
            ActionTask edit = new ActionTask(this, ActionTask.EDIT);
            edit.input = box;
            timer.schedule(edit, 0);
        } else if (c == okCommand && d == listInput) {
            ListModel m = listInput.source;
            int selected = listInput.getSelectedIndex();
            // In a single-choice list over 50 items the last entry turns to the next page of
            // labels, wrapping: with 3 pages, page 2 goes to 0.
            if (!m.multiSelect && selected == listInput.size() - 1 && m.itemCount > 50) {
                m.page = (m.page + 1) % m.labels.length;
                listInput.reload();
                return;
            }
            for (int i = 0; i < m.checked[m.page].length; i++) {
                m.checked[m.page][i] = listInput.isSelected(i);
            }
            // A single choice clears every other page, so one selection remains in the whole list.
            if (!m.multiSelect) {
                for (int p = 0; p < m.checked.length; p++) {
                    for (int i = 0; p != m.page && i < m.checked[p].length; i++) {
                        m.checked[p][i] = false;
                    }
                }
            }
            AppState.setDisplay(this);
            // The page takes the edited copy as the control's new state.
            page.setList(m);
        } else if (c == sendCommand) {
            AppState.setDisplay(this);
            // Sends after the main screen is set, so that the alert saying sent or not comes after it.
            new SmsSender(this, smsInput.getTitle(), smsInput.getString(), true).start();
        } else if (c == copyUrlCommand) {
            // The first press starts a selection and the next cuts it.
            if (ClipStore.isSelecting()) {
                ((ClipStore) d).cutSelection();
            } else {
                ((ClipStore) d).beginSelection();
            }
        } else if (c == pasteUrlCommand) {
            ((ClipStore) d).paste();
        } else if (c == refreshCommand) {
            if (d instanceof ClipStore) {
                // On a text screen, refresh shows its current text again through the screen
                // manager.
                Settings.cachedData = ((ClipStore) d).getString().toCharArray();
                state.screenManager.showClipText(false, true);
            } else {
                // a page from the server is fetched again; one from a file is drawn again
                page.ready = page.isComplete();
                timer.schedule(new ActionTask(this, ActionTask.REFRESH), 0);
            }
        } else if (c == saveCommand) {
            // UTF-8 needs at most 3 bytes per char here, so the buffer is 3 bytes per char and
            // size records the bytes actually written.
            String text = ((ClipStore) d).getString();
            state.showScreen(9, d);
            state.navigator.data = new byte[text.length() * 3];
            state.navigator.size = ImageScaler.encodeChars(text.toCharArray(), 0, text.length(), state.navigator.data, 0, false);
        } else if (c == downloadCommand) {
            state.startDownload(d);
        } else if (c == downloadAllCommand) {
            // Download all starts from the page's address, not from the focused link.
            settings.put(baseUrlKey, page.getUrl());
            state.startDownload(d);
        } else if (c == historyCommand) {
            // The popped address loads with reload true, so it is not pushed back.
            if (!history.isEmpty()) {
                String url = (String) history.lastElement();
                history.removeElementAt(history.size() - 1);
                load(url, false, true, null, null);
            }
        } else if (c == exportCommand) {
            state.showBookmarkExport(this);
        } else if (c == importCommand) {
            state.showBookmarkImport(this);
        } else if (c == addLinksCommand) {
            state.showAddLinks();
        } else if (c == savePageCommand) {
            state.showScreen(5, this);
        } else if (c == openPageCommand) {
            state.showScreen(6, this);
        } else if (c == pageTextCommand) {
            state.ensureScreenManager();
            state.screenManager.showClipText(true, false);
        } else if (c == aboutCommand) {
            timer.schedule(new ActionTask(this, ActionTask.ABOUT), 0);
        } else if (c == exitCommand) {
            // Saves the settings, switches the light's keep-alive off and stops the timer before
            // the platform is told the program has ended.
            midlet.destroyApp(true);
            midlet.notifyDestroyed();
        }
    }
}
