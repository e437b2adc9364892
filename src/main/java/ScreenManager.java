/*
 * Builds the application's menu lists and settings forms on the MIDP LCDUI toolkit, and handles
 * every command they raise. Menus are IMPLICIT lists rebuilt each time they are shown. The `state`
 * field records which menu is up, so showCurrentMenu can redisplay it and commandAction can step
 * back one level. The keep-alive, backlight, proxy, options, host and key forms copy their values
 * into static fields of AppState, Backlight, ImageScaler and AppContext when OK is chosen, then
 * return to the screen held in `current`. Menu picks are matched by comparing the chosen entry's
 * text with localized strings from ImageScaler.text, so those labels must stay distinct. The inner
 * ColorPicker canvas edits one palette colour hex digit by hex digit and writes it back through
 * setColor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class ScreenManager implements CommandListener, ItemStateListener {


    // <editor-fold defaultstate="collapsed" desc="Fields">
    public int state = -1;
    /**
     * Screen that OK, Cancel and the return command go back to. commandAction sets it to the list
     * an entry was picked from, just before it opens a form. It is null until the first such pick.
     */
    private Displayable current;
    /**
     * Compared by identity in commandAction, so that Back on this form returns to `current`
     * instead of redisplaying the menu.
     */
    private Form storageForm;

    /**
     * selectCommand is installed as the select command of the IMPLICIT menus. Choosing a menu item
     * therefore arrives as selectCommand, not List.SELECT_COMMAND, and is dispatched by its label
     * text in commandAction.
     */
    private Command selectCommand = new Command(ImageScaler.text(148), Command.OK, 1);
    /**
     * On storageForm this returns to `current`. On indexList it also stores the highlighted action
     * for the key being edited, then shows the key list.
     */
    private Command backCommand2 = new Command(ImageScaler.text(149), Command.BACK, 0);
    /**
     * Zeroes all four traffic counters, drops the owner's cached controllers and rebuilds the
     * statistics form.
     */
    private Command clearCommand = new Command(ImageScaler.text(150), Command.ITEM, 1);
    private Command closeCommand = new Command(ImageScaler.text(151), Command.BACK, 0);
    private Command returnCommand = new Command(ImageScaler.text(153), Command.BACK, 0);
    private Command okCommand = new Command(ImageScaler.text(154), Command.OK, 1);
    private Command cancelCommand = new Command(ImageScaler.text(155), Command.BACK, 0);
    /**
     * Together with loadFromFileCommand, opens an owner screen; the screen number passed depends
     * on whether the source is colorList.
     */
    private Command saveToFileCommand = new Command(ImageScaler.text(277), Command.ITEM, 1);
    private Command loadFromFileCommand = new Command(ImageScaler.text(278), Command.ITEM, 1);
    /**
     * Only added to the colour list; it calls resetColors and returns without leaving the list.
     */
    private Command applyCommand = new Command(ImageScaler.text(363), Command.ITEM, 1);


    private Form keepAliveForm;
    private Gauge intervalGauge;
    private ChoiceGroup enableChoice;
    private Form timeoutForm;
    private Gauge timeoutGauge;
    private Gauge percentGauge;
    private ChoiceGroup optionChoice;
    private Form proxyForm;
    private ChoiceGroup useProxyChoice;
    private TextField proxyHostField;
    private ChoiceGroup proxyListChoice;
    private TextField customProxyField;
    private List keyList;
    private List indexList;
    /**
     * Digit 0 to 9 of the key whose action is being edited, parsed from the chosen keyList entry.
     * It stays -1 until a key is chosen, and the Back handler on indexList writes nothing while it
     * is negative.
     */
    private int selectedKey = -1;
    /**
     * True when the chosen keyList entry starts with '#'. The stored action then goes into
     * AppContext.sharpIndexes instead of digitIndexes.
     */
    private boolean hashKey = false;
    /**
     * Kept so the key-mapping list can return to the settings menu as `current`.
     */
    private List settingsMenu;
    private Form optionsForm;
    private ChoiceGroup optionsGroup;
    private List imageList;
    public TextBox urlBox;
    private AppState owner;
    private List colorList;
    /**
     * Holds the same array object as AppContext.palette, since only the reference is assigned.
     * Writes made by setColor therefore change the palette in place.
     */
    private int[] colors;
    /**
     * Palette entry last picked from colorList, or -1 before any pick. showColorPicker does
     * nothing while it is -1, and showColorList reselects it when the list is rebuilt.
     */
    private int colorIndex = -1;
    // </editor-fold>

    // <editor-fold desc="Constructor">
    public ScreenManager(AppState owner) {
        this.owner = owner;
        this.state = 0;
    }
    // </editor-fold>

    // <editor-fold desc="Screens">
    private void showRootMenu() {
        // Each menu is a fresh IMPLICIT list whose select command is selectCommand. A pick is
        // therefore routed through commandAction's label matching and never through
        // List.SELECT_COMMAND.
        List list = new List(ImageScaler.text(124), List.IMPLICIT);
        list.addCommand(closeCommand);
        list.setSelectCommand(selectCommand);
        list.append(ImageScaler.text(125), null);
        list.append(ImageScaler.text(126), null);
        list.append(ImageScaler.text(127), null);
        list.append(ImageScaler.text(9), null);
        list.append(ImageScaler.text(130), null);
        list.setCommandListener(this);
        this.state = 0;
        AppState.setDisplay(list);
    }

    public final void showNetworkMenu() {
        List list;
        list = new List(ImageScaler.text(125), List.IMPLICIT);
        list.setSelectCommand(selectCommand);
        list.addCommand(closeCommand);
        list.append(ImageScaler.text(131), null);
        list.append(ImageScaler.text(132), null);
        // The extra entry is offered only when both AppState.title and AppState.message are
        // non-empty.
        if (!AppState.title.equals("") && !AppState.message.equals("")) {
            list.append(ImageScaler.text(280), null);
        }
        list.append(ImageScaler.text(130), null);
        list.setCommandListener(this);
        this.state = 1;
        AppState.setDisplay(list);
    }

    public final void showPageMenu() {
        List list;

        list = new List(ImageScaler.text(126), List.IMPLICIT);
        list.addCommand(closeCommand);
        list.setSelectCommand(selectCommand);
        // With platform 0 neither of the two entries below is offered.
        if (AppState.platform != 0) {
            // The trace entry also needs tracing on, a non-empty buffer in StringUtil, and a
            // current page that is not yet complete.
            if (AppState.traceEnabled && StringUtil.bufferSize() > 0
                    && AppState.app != null && AppState.app != null
                    && AppState.app.page != null
                    && !AppState.app.page.isComplete()) {
                list.append(ImageScaler.text(133), null);
            }
            list.append(ImageScaler.text(134), null);
        }
        list.append(ImageScaler.text(135), null);
        list.append(ImageScaler.text(282), null);
        list.append(ImageScaler.text(308), null);
        // Dereferences AppState.app.page without a null check, so the page menu needs a loaded
        // page. The image entries are skipped for URLs starting with this prefix.
        if (!AppState.app.page.getUrl().startsWith("opera:")) {
            // The entry that opens a single picture appears only while Renderer.imageIndex lies
            // inside the page's images array.
            if (Renderer.imageIndex != -1
                    && Renderer.imageIndex < AppState.app.page.images.length) {
                list.append(ImageScaler.text(365), null);
            }
            list.append(ImageScaler.text(368), null);
        }
        list.append(ImageScaler.text(130), null);
        list.setCommandListener(this);
        this.state = 2;
        AppState.setDisplay(list);
    }

    public final void showToolsMenu() {
        List list;

        list = new List(ImageScaler.text(127), List.IMPLICIT);
        list.addCommand(closeCommand);
        list.setSelectCommand(selectCommand);
        if (AppState.platform != 0) {
            list.append(ImageScaler.text(136), null);
        }
        list.append(ImageScaler.text(137), null);
        list.append(ImageScaler.text(138), null);
        // This tools entry appears only when AppState.progressCounter is exactly 3.
        if (AppState.progressCounter == 3) {
            list.append(ImageScaler.text(128), null);
        }
        list.append(ImageScaler.text(130), null);
        list.setCommandListener(this);
        this.state = 3;
        AppState.setDisplay(list);
    }

    public final void showSettingsMenu() {
        settingsMenu = new List(ImageScaler.text(9), List.IMPLICIT);
        settingsMenu.addCommand(closeCommand);
        settingsMenu.setSelectCommand(selectCommand);
        settingsMenu.append(ImageScaler.text(274), null);
        settingsMenu.append(ImageScaler.text(32), null);
        settingsMenu.append(ImageScaler.text(287), null);
        settingsMenu.append(ImageScaler.text(316), null);
        settingsMenu.append(ImageScaler.text(319), null);
        // The backlight entry appears for progressCounter 1 or 2, or whenever device control is in
        // use. The same condition decides whether showBacklightForm adds the brightness gauge.
        if (AppState.progressCounter == 2 || AppState.progressCounter == 1 || ImageScaler.useDeviceControl) {
            settingsMenu.append(ImageScaler.text(129), null);
        }
        settingsMenu.append(ImageScaler.text(130), null);
        settingsMenu.setCommandListener(this);
        this.state = 4;
        AppState.setDisplay(settingsMenu);
    }
    // </editor-fold>

    // <editor-fold desc="Main Methods">
    public final void showCurrentMenu() {
        // Rebuilds the list for the current level, so each return to a menu reflects the latest
        // flags. Any value other than the seven handled cases shows nothing.
        switch (state) {
            case -1:
                // Gives the display back to the app and sends it the dismiss command as if the
                // user had chosen it there. The reset to 0 makes the next opening start at the
                // root.
                AppState.setDisplay(AppState.app);
                AppState.app.commandAction(AppContext.dismissCommand, AppState.app);
                state = 0;
                return;
            case -2:
                AppState.setDisplay(AppState.app);
                state = 0;
                return;
            case 0:
                showRootMenu();
                return;
            case 1:
                showNetworkMenu();
                return;
            case 2:
                showPageMenu();
                return;
            case 3:
                showToolsMenu();
                return;
            case 4:
                showSettingsMenu();
                return;
            default:
        }
    }
    // </editor-fold>

    // <editor-fold desc="File Size">
    private void showStorageInfo() {
        // Each count switches from bytes to kilobytes on its own, by integer division. For
        // example, 150000 received bytes become 146 with the kilobyte unit, while 90000 sent bytes
        // stay in bytes. The total switches only above 102400, the separate counts at 102400 or
        // more.
        String b = ImageScaler.text(158);
        String kb = ImageScaler.text(159);
        String recvUnit = b;
        String sentUnit = b;
        String savedRecvUnit = b;
        String savedSentUnit = b;
        String totalUnit = b;

        long recv = DownloadScreen.receivedBytes;
        long sent = DownloadScreen.sentBytes;
        long savedRecv = ImageScaler.bytesReceived;
        long savedSent = ImageScaler.bytesSent;
        // The total is summed from the raw byte counts before any of them is scaled, so it never
        // mixes units.
        long total = recv + savedRecv + savedSent + sent;
        if (total > 100 * 1024) {
            total /= 1024;
            totalUnit = kb;
        }
        if (recv >= 100 * 1024) {
            recv /= 1024;
            recvUnit = kb;
        }
        if (savedRecv >= 100 * 1024) {
            savedRecv /= 1024;
            savedRecvUnit = kb;
        }
        if (savedSent >= 100 * 1024) {
            savedSent /= 1024;
            savedSentUnit = kb;
        }
        if (sent >= 100 * 1024) {
            sent /= 1024;
            sentUnit = kb;
        }
        // The form is rebuilt on each call. The clear command calls this again so the zeroed
        // counters appear on a new form.
        storageForm = null;
        StringItem savedHdr = new StringItem(ImageScaler.text(162),
                savedRecv + savedRecvUnit + "/" + savedSent + savedSentUnit);
        // Every detail line uses the medium system font while AppState.loading is true and the
        // small one otherwise.
        savedHdr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppState.loading ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));

        StringItem recvHdr = new StringItem(ImageScaler.text(163),
                recv + recvUnit + "/" + sent + sentUnit);
        recvHdr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppState.loading ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));

        storageForm = new Form(ImageScaler.text(137));
        storageForm.addCommand(clearCommand);
        storageForm.addCommand(backCommand2);
        String hdrString = new StringBuffer().append(ImageScaler.text(160)).append(total).append(totalUnit).append(ImageScaler.text(161)).toString();
        storageForm.append(new StringBuffer(hdrString).toString());
        storageForm.append(savedHdr);
        storageForm.append(recvHdr);
        // Free and total memory are read from Runtime once, when the form is built, and are not
        // refreshed while it stays on screen.
        StringItem freeMemHdr = new StringItem(ImageScaler.text(165),
                Runtime.getRuntime().freeMemory() + b);
        freeMemHdr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppState.loading ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));

        StringItem versionHdr = new StringItem(ImageScaler.text(290),
                ImageScaler.versionName + b + (ImageScaler.staticBuild ? " (Static)" : " (Dynamic)"));
        versionHdr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppState.loading ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));

        StringItem totalMemHdr = new StringItem(ImageScaler.text(166),
                Runtime.getRuntime().totalMemory() + b);
        totalMemHdr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppState.loading ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));

        String miscTxt = ImageScaler.text(164);
        storageForm.append(new StringBuffer(miscTxt).toString());
        storageForm.append(freeMemHdr);
        storageForm.append(versionHdr);
        storageForm.append(totalMemHdr);
        storageForm.setCommandListener(this);
        AppState.setDisplay(storageForm);
    }
    // </editor-fold>

    // <editor-fold desc="Backlight">
    private void showKeepAliveForm() {
        // The interval gauge runs from 0 to 180 and starts at Backlight.keepAliveInterval.
        // itemStateChanged keeps its label in step with the value and raises anything at or below
        // 10 to 10.
        keepAliveForm = new Form(ImageScaler.text(167));
        intervalGauge = new Gauge(new StringBuffer().append(ImageScaler.text(168)).append(Backlight.keepAliveInterval).append(ImageScaler.text(173)).toString(), true, 180, Backlight.keepAliveInterval);
        keepAliveForm.append(intervalGauge);
        enableChoice = new ChoiceGroup(ImageScaler.text(169), Choice.MULTIPLE);
        enableChoice.append(ImageScaler.text(170), null);
        // The single checkbox mirrors Backlight.keepAliveEnabled. Its state is read back only on
        // OK.
        enableChoice.setSelectedIndex(0, Backlight.keepAliveEnabled);
        keepAliveForm.append(enableChoice);
        keepAliveForm.addCommand(okCommand);
        keepAliveForm.addCommand(cancelCommand);
        // The item listener is needed so that moving the gauge rewrites its label and applies the
        // floor at once.
        keepAliveForm.setItemStateListener(this);
        keepAliveForm.setCommandListener(this);
        AppState.setDisplay(keepAliveForm);
    }

    private void showBacklightForm() {
        // stripPrefix drops everything up to the first colon of the localized title. The timeout
        // gauge runs from 0 to 60, and its unit text depends on whether progressCounter is 1.
        timeoutForm = new Form(stripPrefix(ImageScaler.text(171)));
        timeoutGauge = new Gauge(new StringBuffer().append(ImageScaler.text(172)).append(" ").append(Backlight.timeoutMinutes).append(AppState.progressCounter == 1 ? ImageScaler.text(173) : ImageScaler.text(174)).toString(),
         true, 60, Backlight.timeoutMinutes);
        timeoutForm.append(timeoutGauge);
        // The brightness gauge, from 0 to 100 percent, exists only with device control. The OK
        // handler reads it only under the same condition.
        if (ImageScaler.useDeviceControl) {
            percentGauge = new Gauge(new StringBuffer().append(ImageScaler.text(366)).append(" ").append(Backlight.lightLevel).append("%").toString(), true, 100, Backlight.lightLevel);
            timeoutForm.append(percentGauge);
        }
        optionChoice = new ChoiceGroup(ImageScaler.text(169), Choice.MULTIPLE);
        optionChoice.append(ImageScaler.text(170), null);
        optionChoice.setSelectedIndex(0, Backlight.backlightEnabled);
        timeoutForm.append(optionChoice);
        timeoutForm.addCommand(okCommand);
        timeoutForm.addCommand(cancelCommand);
        timeoutForm.setItemStateListener(this);
        timeoutForm.setCommandListener(this);
        AppState.setDisplay(timeoutForm);
    }
    // </editor-fold>

    // <editor-fold desc="Item State Change">
    public final void itemStateChanged(Item item) {
        // Items are matched against the gauges and the checkbox stored by the form builders, and
        // the label is rebuilt from the live value. For example, dragging the interval gauge to 4
        // snaps it to 10 and relabels it with 10.
        if (item.equals(intervalGauge)) {
            if (intervalGauge.getValue() <= 10) {
                intervalGauge.setValue(10);
            }
            item.setLabel(new StringBuffer().append(ImageScaler.text(168)).append(intervalGauge.getValue()).append(ImageScaler.text(173)).toString());
        } else if (item.equals(timeoutGauge)) {
            // The backlight timeout cannot go below 1: a value of 0 or 1 becomes 1.
            if (timeoutGauge.getValue() <= 1) {
                timeoutGauge.setValue(1);
            }
            item.setLabel(new StringBuffer().append(ImageScaler.text(172)).append(timeoutGauge.getValue()).append(AppState.progressCounter == 1 ? ImageScaler.text(173) : ImageScaler.text(174)).toString());
        } else if (item.equals(useProxyChoice)) {
            ChoiceGroup choice = (ChoiceGroup) item;
            if (!choice.isSelected(0)) {
                proxyHostField.setConstraints(TextField.UNEDITABLE);
            } else {
                proxyHostField.setConstraints(TextField.URL);
            }
        }
    }
    // </editor-fold>

    // <editor-fold desc="Cached Page">
    public final void showClipText(boolean fullText, boolean refresh) {
        // Shows the current page's text in a ClipStore screen keyed by the page title. maxLen is
        // the limit returned by setMaxSize(1024). Without refresh, the records are joined with a
        // space after each one, so "a" and "b" give "a b ". Unless full text is shown with the
        // network enabled, the text is cut to maxLen. With no records the method returns and the
        // display is not changed.
        System.gc();
        Settings.cacheKey = AppState.app.page.getTitle();
        ClipStore clipStore = new ClipStore(Settings.cacheKey, "", 1, 0);
        int maxLen = clipStore.setMaxSize(1024);
        if (!refresh) {
            // Full text parses from offset 0 with no length limit. An excerpt starts at the app's
            // offset, with a negative offset clamped to 0, and is limited to maxLen.
            Vector records = AppState.parseRecords(fullText ? 0 : Math.max(AppState.app.offset, 0),
                    AppState.app.page.data, true,
                    fullText ? Integer.MAX_VALUE : maxLen);
            if (records == null || records.size() <= 0) {
                return;
            }
            StringBuffer content = new StringBuffer();
            int size = records.size();
            for (int i = 0; i < size; i++) {
                content.append((String) records.elementAt(i)).append(" ");
            }
            if (fullText && AppState.useNetwork) {
                clipStore.setString(content.toString());
            } else {
                if (content.length() > maxLen) {
                    content = new StringBuffer(content.toString().substring(0, maxLen));
                }
                clipStore.setString(content.toString());
            }
        } else if (Settings.cachedData != null) {
            // On refresh the text comes from the cached bytes, decoded with the platform default
            // encoding. If no bytes are cached, no text is set here.
            clipStore.setString(new String(Settings.cachedData));
        }
        // The clipboard commands depend on useCache: copy and paste when the clipboard holds text,
        // otherwise only open.
        if (AppState.useCache) {
            if (!ClipStore.getClipboard().equals("")) {
                clipStore.addCommand(AppContext.copyUrlCommand);
                clipStore.addCommand(AppContext.pasteUrlCommand);
            } else {
                clipStore.addCommand(AppContext.openUrlCommand);
            }
        }
        clipStore.addCommand(AppContext.refreshCommand);
        if (refresh) {
            clipStore.addCommand(AppContext.saveCommand);
        }
        if (fullText && AppState.useNetwork) {
            clipStore.addCommand(AppContext.downloadCommand);
            clipStore.addCommand(AppContext.downloadAllCommand);
        }
        clipStore.addCommand(AppContext.historyCommand);
        clipStore.addCommand(AppContext.dismissCommand);
        // These commands are handled by AppState.app, not by this class, so none of them reaches
        // commandAction here.
        clipStore.setCommandListener(AppState.app);
        AppState.setDisplay(clipStore);
    }

    // </editor-fold>

    // <editor-fold desc="Proxy Editing">
    private void showProxyForm() {
        String value;

        // The form is rebuilt on each call, so proxyListChoice and customProxyField keep values
        // from an earlier form when the server list is empty. The OK handler checks the list again
        // before it reads them.
        proxyForm = new Form(ImageScaler.text(287));
        useProxyChoice = new ChoiceGroup(ImageScaler.text(285), Choice.MULTIPLE);
        useProxyChoice.append(ImageScaler.text(286), null);
        proxyForm.append(useProxyChoice);
        // The checkbox mirrors AppState.useProxy. The host field below starts editable only when
        // it is set.
        useProxyChoice.setSelectedIndex(0, AppState.useProxy);

        proxyHostField = new TextField(ImageScaler.text(291), AppState.proxyHost, 512, AppState.useProxy ? TextField.URL : TextField.UNEDITABLE);
        proxyForm.append(proxyHostField);

        StringItem warningItem;
        // The notice text depends on whether both Settings tokens are set.
        if (Settings.primaryToken == null || Settings.secondaryToken == null) {
            warningItem = new StringItem(ImageScaler.text(293), "");
        } else {
            warningItem = new StringItem(ImageScaler.text(292), "");
        }

        warningItem.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, AppState.loading ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));
        proxyForm.append(warningItem);

        // A full-width spacer 10 pixels high separates the user's settings from the system proxy
        // line below it.
        proxyForm.append(new Spacer(proxyForm.getWidth(), 10));

        // Shows the device's microedition.http_proxy property as read-only information; it is
        // never written back.
        value = ImageScaler.getSystemProperty("microedition.http_proxy");

        StringItem defaultLabel = new StringItem(ImageScaler.text(288), value);
        defaultLabel.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, AppState.loading ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));

        proxyForm.append(defaultLabel);

        // The server choice is offered only when AppState.defaultServers has entries.
        if (AppState.defaultServers != null && AppState.defaultServers.length > 0) {
            proxyListChoice = new ChoiceGroup(ImageScaler.text(289), Choice.EXCLUSIVE);
            proxyForm.append(proxyListChoice);
            boolean proxySelected = false;
            for (int i = 0; i < AppState.defaultServers.length; ++i) {
                proxyListChoice.append(AppState.defaultServers[i], null);
                if (ImageScaler.proxyUrl.equals(new StringBuffer().append("http://").append(AppState.defaultServers[i]).append("/").toString())) {
                    proxyListChoice.setSelectedIndex(i, true);
                    proxySelected = true;
                }
            }

            // The last entry stands for the custom server. Its index equals defaultServers.length,
            // which is the value the OK handler tests against.
            proxyListChoice.append(ImageScaler.text(297), null);
            // The custom field takes at most 21 characters. TextField.setString rejects longer
            // text, so AppState.proxy must fit that limit.
            customProxyField = new TextField("", "", 21, TextField.URL);
            proxyForm.append(customProxyField);
            customProxyField.setString(AppState.proxy);

            // When no default server matches proxyUrl, the custom entry is selected instead.
            if (!proxySelected) {
                proxyListChoice.setSelectedIndex(AppState.defaultServers.length, true);
            }
        }
        proxyForm.addCommand(okCommand);
        proxyForm.addCommand(cancelCommand);
        proxyForm.setItemStateListener(this);
        proxyForm.setCommandListener(this);
        AppState.setDisplay(proxyForm);
    }
    // </editor-fold>

    private void showKeyList() {
        // Entries read "7: label" for plain digits and "#3: label" for hash combinations.
        // commandAction parses the digit back from the first or second character, so this format
        // must be kept. Because entries with no label are skipped, list positions do not match
        // digits.
        String label;
        keyList = new List(ImageScaler.text(32), List.IMPLICIT);

        // i runs over the character codes '0' to '9'. keyIndex is given those codes, not the
        // digits 0 to 9.
        for (int i = '0'; i <= '9'; i++) {
            // keys 2, 4, 5, 6 and 8 are not listed as plain digits
            if (i != '2' && i != '4' && i != '5' && i != '6' && i != '8') {
                label = AppState.app.keyLabel(AppState.app.keyIndex(i, false));
                if (label != null) {
                    keyList.append(new StringBuffer().append((char) i).append(": ").append(label).toString(), null);
                }
            }
        }

        for (int i = '0'; i <= '9'; i++) {
            // A hash entry is listed only when its label is non-null and non-empty; the plain
            // digits above only need a non-null label.
            label = AppState.app.keyLabel(AppState.app.keyIndex(i, true));
            if (label != null && !label.equals("")) {
                keyList.append(new StringBuffer().append("#").append((char) i).append(": ").append(label).toString(), null);
            }
        }
        // OK only saves the settings, because the actions were already stored when leaving
        // indexList. Cancel calls ImageScaler.discardChanges.
        keyList.addCommand(okCommand);
        keyList.addCommand(cancelCommand);
        keyList.setCommandListener(this);
        AppState.setDisplay(keyList);
    }

    private void showKeyActions(int key, boolean sharp) {
        String label;

        // Lists every action with a non-empty label as an EXCLUSIVE choice. Close returns to the
        // key list without storing anything. Back stores the selection through the commandAction
        // branch for backCommand2.
        indexList = new List(ImageScaler.text(148), List.EXCLUSIVE);
        for (int i = 0; i < AppContext.keyActions.length; i++) {
            label = AppState.app.keyLabel(i);
            if (label != null && !label.equals("")) {
                indexList.append(label, null);
            }
        }
        indexList.addCommand(closeCommand);
        indexList.addCommand(backCommand2);
        // Adding '0' turns the digit back into its character code, so 7 becomes '7' (55). The
        // action already mapped to that key is preselected.
        int index = sharp ? AppState.app.keyIndex(key + '0', true) : AppState.app.keyIndex(key + '0', false);
        indexList.setSelectedIndex(index, true);
        indexList.setCommandListener(this);
        AppState.setDisplay(indexList);
    }

    // <editor-fold desc="URL Typing">
    private void showUrlBox() {
        // The text is prefilled with the three host parts joined by dots when all three are
        // non-null, and is empty otherwise. At most 256 characters are accepted.
        urlBox = new TextBox(ImageScaler.text(274),
                ImageScaler.hostPart1 != null && ImageScaler.hostPart2 != null && ImageScaler.hostPart3 != null ? new StringBuffer().append(ImageScaler.hostPart1).append('.').append(ImageScaler.hostPart2).append('.').append(ImageScaler.hostPart3).toString() : "", 256, TextField.ANY);
        urlBox.addCommand(okCommand);
        urlBox.addCommand(cancelCommand);
        if (AppState.platform != 0) {
            urlBox.addCommand(saveToFileCommand);
            urlBox.addCommand(loadFromFileCommand);
        }
        urlBox.setCommandListener(this);
        AppState.setDisplay(urlBox);
    }

    /**
     * Splits the text at its first two dots. "a.b.c.d" gives "a", "b" and "c.d", then refreshes
     * the host. Empty text clears all three parts. With one dot, only hostPart1 changes and
     * refreshHost is not called. With no dot, nothing changes.
     */
    private void applyHost(String c) {
        int index;
        int j;
        if (c.equals("")) {
            ImageScaler.hostPart1 = "";
            ImageScaler.hostPart2 = "";
            ImageScaler.hostPart3 = "";
            ImageScaler.refreshHost();
            return;
        }
        if ((index = c.indexOf('.', 0)) != -1) {
            // The post-increment moves index past the dot, so the next search and substring begin
            // after it.
            ImageScaler.hostPart1 = c.substring(0, index++);
            if ((j = c.indexOf('.', index)) != -1) {
                ImageScaler.hostPart2 = c.substring(index, j++);
                ImageScaler.hostPart3 = c.substring(j);
                ImageScaler.refreshHost();
            }
        }
    }
    // </editor-fold>

    private void showOptionsForm() {
        // The checkbox indices 0, 1 and 2 map to useCache, useNetwork and useFileLog. The OK
        // handler reads them back in the same order.
        optionsForm = new Form(stripPrefix(ImageScaler.text(316)));
        optionsGroup = new ChoiceGroup("", Choice.MULTIPLE);
        optionsGroup.append(ImageScaler.text(317), null);
        optionsGroup.append(ImageScaler.text(318), null);
        optionsGroup.append(ImageScaler.text(364), null);
        optionsForm.append(optionsGroup);
        optionsGroup.setSelectedIndex(0, AppState.useCache);
        optionsGroup.setSelectedIndex(1, AppState.useNetwork);
        optionsGroup.setSelectedIndex(2, AppState.useFileLog);
        optionsForm.addCommand(okCommand);
        optionsForm.addCommand(cancelCommand);
        optionsForm.setCommandListener(this);
        AppState.setDisplay(optionsForm);
    }

    // <editor-fold desc="Color Settings">
    final void showColorList() {
        List list;
        int count;
        Image img;
        Graphics g;
        // Builds one 16 by 16 swatch filled with each palette colour, labelled "n." with the
        // string at id 320 + i. The palette length therefore sets how many string ids are read.
        list = new List(stripPrefix(ImageScaler.text(319)), List.IMPLICIT);
        colorList = list;
        colors = AppContext.palette;
        count = colors.length;
        Image[] imgs = new Image[colors.length];
        for (int i = 0; i < count; i++) {
            img = Image.createImage(16, 16);
            g = img.getGraphics();
            g.setColor(colors[i]);
            g.fillRect(0, 0, 16, 16);
            imgs[i] = img;

            list.append(new StringBuffer().append(i + 1).append(".").append(ImageScaler.text(320 + i)).toString(), imgs[i]);
        }
        list.addCommand(okCommand);
        list.addCommand(cancelCommand);
        if (AppState.platform != 0) {
            list.addCommand(saveToFileCommand);
            list.addCommand(loadFromFileCommand);
        }
        list.addCommand(applyCommand);
        list.setCommandListener(this);
        // Reselects the entry edited last, so returning from the picker keeps the user's place.
        if (colorIndex != -1) {
            list.setSelectedIndex(colorIndex, true);
        }
        AppState.setDisplay(list);
    }

    private void showColorPicker() {
        // Opens the picker on the chosen palette colour. It does nothing until an entry has been
        // picked.
        if (colorIndex == -1) {
            return;
        }
        AppState.setDisplay(new ColorPicker(AppState.loading, colors[colorIndex]));
    }

    final void setColor(int color) {
        // colors stays null until showColorList has run once, so calls made before then are
        // ignored.
        if (colors == null) {
            return;
        }
        // Writes into the shared palette array, then points Renderer.colorTable at the same array.
        // The colour tables are resized to the number of styles and the app's image cache is
        // dropped.
        colors[colorIndex] = color;
        AppContext.palette = colors;
        Renderer.colorTable = colors;
        ImageScaler.resizeColors(AppContext.styles.length);
        AppState.app.imageCache = null;
    }

    private void resetColors() {
        // Clears the app's modified flag and its image cache, then rebuilds the colour list from
        // the current palette.
        AppState.app.setModified(false);
        AppState.app.imageCache = null;
        showColorList();
    }
    // </editor-fold>

    private String stripPrefix(String str) {
        // Returns the text after the first colon. For example, "x:Colours" gives "Colours", and
        // text without a colon comes back unchanged.
        int index = str.indexOf(":");
        if (index != -1) {
            str = str.substring(index + 1);
        }
        return str;
    }

    // <editor-fold desc="Command Actions">
    public final void commandAction(Command command, Displayable d) {
        // Form commands are handled first. For indexList, execution continues past this chain to
        // the block that stores the key's action, and that block shows the key list instead of the
        // menu.
        if (command == backCommand2) {
            if (d == storageForm) {
                AppState.setDisplay(current);
                return;
            }
            showCurrentMenu();
        } else if (command == clearCommand) {
            // After the counters and cached controllers are dropped, a garbage collection is
            // requested before the statistics are rebuilt, so the memory figures are read
            // afterwards.
            DownloadScreen.receivedBytes = 0;
            DownloadScreen.sentBytes = 0;
            ImageScaler.bytesReceived = 0;
            ImageScaler.bytesSent = 0;
            owner.downloadController = null;
            owner.menuController = null;
            if (owner.navigator != null) {
                owner.navigator.currentList = null;
            }
            owner.navigator = null;
            System.gc();
            showStorageInfo();
        } else if (command == returnCommand) {
            AppState.setDisplay(current);
        } else if (command == okCommand) {
            if (d == keepAliveForm) {
                Backlight.keepAliveInterval = intervalGauge.getValue();
                Backlight.keepAliveEnabled = enableChoice.isSelected(0);
                // The new interval and flag are written first, and setKeepAlive is then applied
                // from the flag.
                Backlight.setKeepAlive(Backlight.keepAliveEnabled);
                ImageScaler.saveSettings();
            } else if (d == timeoutForm) {
                Backlight.timeoutMinutes = timeoutGauge.getValue();
                Backlight.backlightEnabled = optionChoice.isSelected(0);
                if (ImageScaler.useDeviceControl) {
                    Backlight.lightLevel = percentGauge.getValue();
                }
                Backlight.restoreBacklight();
                ImageScaler.saveSettings();
            } else if (d == proxyForm) {
                AppState.useProxy = useProxyChoice.isSelected(0);
                AppState.proxyHost = proxyHostField.getString();
                String server;
                if (AppState.defaultServers != null && AppState.defaultServers.length > 0
                        && proxyListChoice != null && proxyListChoice.size() > 0) {
                    int selected = proxyListChoice.getSelectedIndex();
                    AppState.proxy = customProxyField.getString();
                    if (selected < AppState.defaultServers.length) {
                        server = AppState.defaultServers[proxyListChoice.getSelectedIndex()];
                    } else {
                        server = AppState.proxy;
                    }
                    ImageScaler.proxyUrl = new StringBuffer().append("http://").append(server).append("/").toString();
                }
                ImageScaler.refreshHost();
                ImageScaler.saveSettings();
            } else if (d == urlBox) {
                applyHost(urlBox.getString());
                ImageScaler.saveSettings();
            } else if (d == keyList) {
                ImageScaler.saveSettings();
                if (AppState.app != null) {
                    AppState.app.pendingReload = false;
                }
            } else if (d == optionsForm) {
                AppState.useCache = optionsGroup.isSelected(0);
                AppState.useNetwork = optionsGroup.isSelected(1);
                AppState.useFileLog = optionsGroup.isSelected(2);
                ImageScaler.saveSettings();
            } else if (d == colorList) {
                ImageScaler.saveColors();
            }
            AppState.setDisplay(current);
        } else if (command == saveToFileCommand) {
            if (d == colorList) {
                owner.showScreen(11, d);
            } else {
                owner.showScreen(7, d);
            }
        } else if (command == loadFromFileCommand) {
            if (d == colorList) {
                owner.showScreen(10, d);
            } else {
                owner.showScreen(8, d);
            }
        } else if (command == applyCommand) {
            resetColors();
            return;
        }


        // Cancel discards pending changes for the keep-alive, backlight and key forms, and
        // restores the colours for colorList. The other forms need no undo because their values
        // are written only on OK.
        if (command == cancelCommand) {
            if (d == keepAliveForm || d == timeoutForm || d == keyList) {
                ImageScaler.discardChanges();
            } else if (d == colorList) {
                ImageScaler.discardColors();
            }
            AppState.setDisplay(current);
            return;
        }

        if (!(d instanceof List)) {
            return;
        }
        // In mode 8 with layoutMode 1, a list command is used up here: the mode returns to 0 and
        // nothing else happens.
        if (AppContext.mode == 8 && ImageScaler.layoutMode == 1) {
            AppContext.mode = 0;
            return;
        }

        List l = (List) d;
        int selected = l.getSelectedIndex();
        String str = l.getString(selected);

        // SELECT_COMMAND comes only from IMPLICIT lists that keep the default select command:
        // keyList, colorList and imageList.
        if (command == List.SELECT_COMMAND) {
            if (l == keyList) {
                selectedKey = selected;
                str = l.getString(selected);
                // "#3: x" gives hashKey true and selectedKey 3, while "7: x" gives 7. This
                // replaces the list position stored just above.
                hashKey = (str.length() > 0 && str.charAt(0) == '#');
                selectedKey = hashKey ? str.charAt(1) - '0' : str.charAt(0) - '0';
                showKeyActions(selectedKey, hashKey);
                return;
            } else if (l == colorList) {
                colorIndex = selected;
                showColorPicker();
                return;
            } else if (l == imageList) {
                // the list leaves out pictures that cannot be shown; each entry is its page number
                Renderer.imageIndex = (short) (Integer.parseInt(str) - 1);
                showImageScreen(l);
                return;
            }
        }

        // Stores the highlighted action position for the key chosen earlier, in the array that
        // matches whether it was a hash combination.
        if (command == backCommand2 && l == indexList) {
            if (selectedKey >= 0) {
                if (hashKey) {
                    AppContext.sharpIndexes[selectedKey] = selected;
                } else {
                    AppContext.digitIndexes[selectedKey] = selected;
                }
            }
            showKeyList();
            return;
        }

        // The entry with label 130 and the Close command both end up here. imageList is dropped.
        // From indexList the key list is shown; anything else falls through to the level step at
        // the end.
        if (str.equals(ImageScaler.text(130)) || command == closeCommand) {
            imageList = null;
            if (d == indexList) {
                showKeyList();
                return;
            }
        } else {
            // Submenu labels set the level and redisplay. Entries that open a form first store
            // this list in `current`, so OK and Cancel come back to it.
            if (str.equals(ImageScaler.text(125))) {
                state = 1;
                showCurrentMenu();
            } else if (str.equals(ImageScaler.text(126))) {
                state = 2;
                showCurrentMenu();
            } else if (str.equals(ImageScaler.text(127))) {
                state = 3;
                showCurrentMenu();
            } else if (str.equals(ImageScaler.text(9))) {
                state = 4;
                showCurrentMenu();
            } else if (str.equals(ImageScaler.text(128))) {
                // Removes the current screen before showing the app's viewer.
                AppState.setDisplay(null);
                AppState.app.viewer.show(true);
            } else if (str.equals(ImageScaler.text(129))) {
                current = l;
                showBacklightForm();
            } else if (str.equals(ImageScaler.text(32))) {
                // The key-mapping form returns to the settings menu instead of the list that sent
                // this command.
                current = settingsMenu;
                showKeyList();
            } else if (str.equals(ImageScaler.text(131))) {
                owner.startDownload(l);
            } else if (str.equals(ImageScaler.text(132))) {
                AppState.openBrowser();
            } else if (str.equals(ImageScaler.text(280))) {
                AppState.app.resetState();
            } else if (str.equals(ImageScaler.text(133))) {
                owner.showScreen(5, l);
            } else if (str.equals(ImageScaler.text(134))) {
                // The level is reset to the root before screen 6 opens.
                state = 0;
                owner.showScreen(6, l);
            } else if (str.equals(ImageScaler.text(135))) {
                current = l;
                showKeepAliveForm();
            } else if (str.equals(ImageScaler.text(282))) {
                AppState.verbose = true;
                showClipText(false, false);
            } else if (str.equals(ImageScaler.text(308))) {
                AppState.verbose = true;
                showClipText(true, false);
            } else if (str.equals(ImageScaler.text(365))) {
                showImageScreen(l);
            } else if (str.equals(ImageScaler.text(368))) {
                showImageList();
            } else if (str.equals(ImageScaler.text(136))) {
                owner.showScreen(2, l);
            } else if (str.equals(ImageScaler.text(137))) {
                current = l;
                showStorageInfo();
            } else if (str.equals(ImageScaler.text(274))) {
                current = l;
                showUrlBox();
            } else if (str.equals(ImageScaler.text(287))) {
                current = l;
                showProxyForm();
            } else if (str.equals(ImageScaler.text(316))) {
                current = l;
                showOptionsForm();
            } else if (str.equals(ImageScaler.text(319))) {
                // `current` becomes this list unless it already refers to colorList.
                if (current == null || current != colorList) {
                    current = l;
                }
                showColorList();
            } else if (str.equals(ImageScaler.text(138)) && AppState.app != null) {
                AppState.app.load(StringTable.getString(23), false, false, null, null);
                // After the load starts, the app is marked not ready and shown.
                AppState.app.ready = false;
                AppState.setDisplay(AppState.app);
            }
            // Every label branch ends here, so only Close and the label-130 entry reach the level
            // step below.
            return;
        }
        // Steps back one level: from the root to -1, which shows the app and dismisses, and from
        // any submenu to the root. For example, closing the tools menu (state 3) shows the root
        // menu. The values -1 and -2 stay as they are.
        switch (state) {
            case 0:
                state = -1;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
                state = 0;
                break;
        }
        showCurrentMenu();
    }
    // </editor-fold>

    private void showImageScreen(Displayable d) {
        // Opens owner screen 12, passing the calling list as the screen to come back to.
        owner.showScreen(12, d);
    }

    // <editor-fold desc="Image Loading">
    private void showImageList() {
        // Builds a thumbnail list of the page's pictures, labelled by their 1-based position on
        // the page. A picture that is null or fails to scale is left out, and pos counts only the
        // kept ones. The select handler subtracts 1 from the label to get Renderer.imageIndex.
        int count;
        int pos;
        int i = 0;
        count = i;
        try {
            count = AppState.app.page.imageCount;
            Image[] imgs = new Image[count];
            Image scaled;
            String[] alts = new String[count];
            pos = i;
            for (i = 0; i < count; i++) {
                try {
                    Image img = AppState.app.page.images[i];
                    if (img != null) {
                        // The scale height is 16 for pictures taller than wide, otherwise 16 *
                        // height / width. For example, 200 wide by 100 high gives 8.
                        if (img.getHeight() > img.getWidth()) {
                            scaled = ImageScaler.scale(img, 0, 16);
                        } else {
                            scaled = ImageScaler.scale(img, 0, 16 * img.getHeight() / img.getWidth());
                        }
                        imgs[pos] = scaled;
                        alts[pos] = String.valueOf(i + 1);
                        pos++;
                    } else {
                        System.err.println("image == null");
                    }
                } catch (Exception ex) {
                }
            }
            // With no picture kept, no list is built and the display stays as it was. Any
            // Exception or OutOfMemoryError below has the same effect.
            if (pos > 0) {
                imageList = new List(ImageScaler.text(368), List.IMPLICIT);
                for (i = 0; i < pos; i++) {
                    imageList.append(alts[i], imgs[i]);
                }
                imageList.addCommand(closeCommand);
                imageList.setCommandListener(this);
                AppState.setDisplay(imageList);
            }
        } catch (Exception ex) {
        } catch (OutOfMemoryError err) {
        }
    }
    // </editor-fold>

    // <editor-fold desc="ColorPicker Class">
    private final class ColorPicker extends Canvas implements CommandListener {

        /**
         * Chooses when full screen mode is applied. When false, the constructor applies it. When
         * true, the first paint applies it, clears the flag, measures the canvas again and
         * repaints.
         */
        private boolean fullScreen;
        /**
         * topColor is the saved colour drawn in the upper band, and value is the colour being
         * edited in the lower band. cursor is the hex digit being edited, 0 to 5 from the left.
         */
        private int topColor, width, height, cursor, value;
        private Command backCommand = new Command(ImageScaler.text(1), Command.BACK, 1);
        private Command saveCommand = new Command(ImageScaler.text(0), Command.OK, 1);
        private final Font font;
        private final int charWidth;
        private final ScreenManager owner;

        public ColorPicker(boolean useFullScreen, int color) {
            super();
            this.owner = ScreenManager.this;
            this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            this.fullScreen = useFullScreen;

            if (!fullScreen) {
                setFullScreenMode(true);
            }

            addCommand(saveCommand);
            addCommand(backCommand);
            setCommandListener(this);
            value = color;
            topColor = color;
            updateSize();
            // The digit pitch is the width of '0' in the large monospace font, plus 2 pixels when
            // layoutMode is 2.
            charWidth = ImageScaler.layoutMode == 2 ? font.charWidth('0') + 2 : font.charWidth('0');
        }

        private void updateSize() {
            width = getWidth();
            height = getHeight();
        }

        public final void commandAction(Command command, Displayable d) {
            // Back leaves without storing the edit. Save copies the edited value to the upper
            // band, stores it in the palette and returns to the colour list.
            if (command == backCommand) {
                owner.showColorList();
                return;
            }

            if (command == saveCommand) {
                topColor = value;
                owner.setColor(topColor);
                owner.showColorList();
            }
        }

        protected final void keyPressed(int key) {
            // In full screen the soft keys come here as keys: the left one goes back, the right saves.
            if (key == -6 || key == -7) {
                commandAction(key == -6 ? backCommand : saveCommand, this);
                return;
            }
            // Game actions move the cursor or change one digit, and every key leads to a repaint.
            int action = getGameAction(key);
            // Adding 6 before the modulo keeps the result non-negative, so LEFT at digit 0 wraps
            // to 5 and RIGHT at 5 wraps to 0.
            if (action == LEFT || action == RIGHT) {
                // move the cursor over the six hex digits
                cursor = (cursor + (action == RIGHT ? 1 : -1) + 6) % 6;
            } else if (action == UP || action == DOWN) {
                // change only the hex digit under the cursor
                final int mask = 0x00F00000 >> cursor * 4;
                // Cursor 0 selects bits 20 to 23, the high red digit, and cursor 5 selects bits 0
                // to 3, the low blue digit.
                final int factor = 0x00100000 >> cursor * 4;
                // Only the masked digit changes, and it wraps without touching its neighbours. For
                // example, 0xF00000 with cursor 0 and UP gives 0x000000, and 0x000000 with DOWN
                // gives 0xF00000. Bits outside the six digits are kept.
                value = value & ~mask | (value + (action == UP ? factor : -factor)) & mask;
            }

            repaint();
        }

        protected final void paint(Graphics g) {
            String str;
            int color, pos;

            // On the first paint, with the flag set, full screen mode is applied here; the block
            // at the end then measures the canvas again.
            if (fullScreen) {
                setFullScreenMode(true);
            }

            // The colour bands are each one third of the height. The six digits are centred
            // horizontally just above the bottom edge.
            int colorHeight = height / 3;
            int left = (width - 6 * charWidth) / 2;
            int top = height - font.getHeight() - 7;

            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, width, height);
            g.setColor(topColor);
            g.fillRect(2, 2, width - 4, colorHeight);
            g.setColor(0x00000000);
            g.drawRect(0, 0, width - 1, colorHeight + 3);

            // The inverted colour keeps the hex text readable on the swatch. Graphics.setColor
            // ignores the high byte that the inversion also flips.
            g.setColor(~topColor);
            String topStr = toHex(topColor);
            int half = font.stringWidth(topStr);
            // This works out to about width / 2. With anchor HCENTER | TOP, the text is centred
            // there.
            half = (width - half) / 2 + half / 2;
            g.drawString(topStr, half, colorHeight / 2 - 2, Graphics.HCENTER | Graphics.TOP);

            g.setColor(value);
            g.fillRect(2, colorHeight + 7, width - 4, colorHeight);

            g.setColor(0);
            g.drawRect(0, colorHeight + 5, width - 1, colorHeight + 3);

            str = toHex(value);
            for (pos = 0; pos < str.length(); pos++) {
                // The first two digits are drawn red, the middle two green and the last two blue,
                // matching their RGB channels.
                color = pos >= 2 ? (pos >= 4 ? 0x000000FF : 0x0000FF00) : 0x00FF0000;
                g.setColor(color);
                g.drawSubstring(str, pos, 1, left + pos * charWidth, top + 4, Graphics.TOP | Graphics.LEFT);
                // The digit under the cursor gets bars above and below it in the same colour.
                if (pos == cursor) {
                    g.setColor(color);
                    g.fillRect(left + pos * charWidth, top + 1, charWidth - 3, 2);
                    g.fillRect(left + pos * charWidth, top + font.getHeight(), charWidth - 3, 2);
                }
            }

            // Runs once: it clears the flag, reads the full screen size and repaints with it.
            if (fullScreen) {
                fullScreen = false;
                updateSize();
                repaint();
            }
        }

        private String toHex(int color) {
            // Pads to six uppercase hex digits and keeps only the last six. For example, 0xFF
            // gives "0000FF", and 0xFF123456 gives "123456".
            String str = "00000".concat(Integer.toHexString(color).toUpperCase());
            return str.substring(str.length() - 6);
        }
    }
    // </editor-fold>
}
