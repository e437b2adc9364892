/*
 * Drives a file-manager list over the device file system. It shows the storage roots, walks into
 * folders, copies, moves, deletes and renames entries, creates folders, shows details, and opens
 * or saves files in the formats the current mode allows. The UI thread enters through
 * commandAction, which records the focused name and a pendingAction, then asks for a name in a
 * TextBox or for a yes/no in an Alert. OK and Yes turn that action into a numbered task for
 * startTask, whose worker does the I/O in run through the FileAccess chosen for AppState.platform
 * and then redraws with showDirectory or showRootList. AppState.pathStack and AppState.currentPath
 * hold the folder being shown, and fileSystem's current path must point at the target before a
 * task runs, because write, delete, rename and mkdir act on it.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Serves as CommandListener for the lists, alerts, name boxes and details form built here, and as
 * Runnable for the worker thread; both sides share the fields below, and only the two list
 * builders take a lock on this object.
 */
public final class FileBrowser
    implements CommandListener, Runnable
{

    /**
     * Icons are chosen per entry in showDirectory by the lower-cased extension; driveIcon marks
     * roots in showRootList and fmupIcon marks the ".." entry.
     */
    private Image folderIcon;
    private Image fileIcon;
    private Image textIcon;
    private Image archiveIcon;
    private Image pictureIcon;
    private Image omsIcon;
    private Image keyIcon;
    private Image driveIcon;
    private Image fmupIcon;
    private Image colIcon;
    /**
     * Last List that raised a command; cancel and No return to it, the copy/move alerts name it as
     * their next screen, and the save paths pass it along with yesCommand.
     */
    public Displayable currentList;
    /**
     * Screen shown on Back when mode is not 1, and the follow-up screen of the alert raised when
     * listing roots fails.
     */
    public Displayable parentScreen;
    /**
     * Keeps a current path set by setPath; write, delete, rename, mkdir, exists and the size
     * queries take no path and act on that one, so each caller sets it first.
     */
    public FileAccess fileSystem;
    /**
     * Selects which files showDirectory lists, which action command the list gets and what
     * selecting a file does; the starting value 2 lists every file with no action command.
     */
    public int mode;
    private TextBox textBox;
    /**
     * Non-null only while the details form with its attribute checkboxes is up, which is how the
     * OK handler tells that form apart from a name box.
     */
    private ChoiceGroup choiceGroup;
    /**
     * Full path, with leading '/', of the file marked by copy or move; tasks 4 and 5 read it when
     * Paste is chosen.
     */
    private String sourcePath;
    /**
     * Target name built from a name box; the overwrite alert shows it and task 8 passes it to
     * rename.
     */
    private String pendingName;
    /**
     * Operation waiting for user input: 4 and 5 mark a copy or move waiting for Paste, 6 and 8
     * wait for Yes, 7 and the save codes wait for a name, 10 for the details form, 0 means none.
     * Each save code equals the task number it later starts.
     */
    private int pendingAction;
    /**
     * Mode-specific action command; addListCommands creates a new one for each list it builds, so
     * commandAction compares against the one on the newest list.
     */
    private Command leftCommand;
    /**
     * Second action, created only in mode 3; it and leftCommand both start task 27 and differ only
     * in includeImages.
     */
    private Command secondaryCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command copyCommand;
    private Command moveCommand;
    private Command pasteCommand;
    private Command deleteCommand;
    private Command newFolderCommand;
    private Command renameCommand;
    private Command detailsCommand;
    private Command okCommand;
    private Command cancelCommand;
    private Command openCommand;
    private Command openUtf8Command;
    private Command openCp1251Command;
    private Command viewerCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command showHiddenCommand;
    /**
     * Label of the focused list entry, refreshed whenever a List raises a command; commands from
     * alerts and name boxes see the value from the last list command.
     */
    private String selectedName;
    /**
     * Non-null while a task runs; startTask ignores requests while it is set, and several UI
     * handlers check it to drop input during a task.
     */
    public Thread worker;
    /**
     * Task number run dispatches on; written just before the thread is started.
     */
    private int pendingTask;
    private AppState owner;
    /**
     * Bytes saved by tasks 26 and 32; size is the count task 26 writes, -1 when no count is ready,
     * and task 9 also stores the opened file's length in it.
     */
    public byte data[];
    public InputStream stream;
    public int size;
    /**
     * Text written to a file by task 24, or read from a file by task 25 and put into the URL box.
     */
    private String text;
    /**
     * Folder name from the new-folder box, already ending in '/', appended to currentPath by task
     * 7 once mkdir succeeds.
     */
    private String newName;
    /**
     * Handed to the menu controller before the export in task 27: true from the mode command,
     * false from the secondary one.
     */
    private boolean includeImages;
    /**
     * Set when the entry being renamed ends in '/', so OK puts the slash back if the user removed
     * it.
     */
    private boolean renameWithSlash;

    public FileBrowser(AppState appState)
    {
        // Labels come from ImageScaler.text by numeric id; the priority argument orders the
        // commands in the device menu.
        selectCommand = new Command(ImageScaler.text(148), Command.OK, 1);
        copyCommand = new Command(ImageScaler.text(232), Command.ITEM, 4);
        moveCommand = new Command(ImageScaler.text(233), Command.ITEM, 5);
        pasteCommand = new Command(ImageScaler.text(234), Command.ITEM, 3);
        deleteCommand = new Command(ImageScaler.text(182), Command.ITEM, 6);
        newFolderCommand = new Command(ImageScaler.text(235), Command.ITEM, 7);
        renameCommand = new Command(ImageScaler.text(236), Command.ITEM, 8);
        detailsCommand = new Command(ImageScaler.text(183), Command.ITEM, 10);
        okCommand = new Command(ImageScaler.text(149), Command.OK, 1);
        cancelCommand = new Command(ImageScaler.text(155), Command.BACK, 0);
        openCommand = new Command(ImageScaler.text(362), Command.ITEM, 9);
        openUtf8Command = new Command(ImageScaler.text(299), Command.ITEM, 9);
        openCp1251Command = new Command(ImageScaler.text(300), Command.ITEM, 9);
        viewerCommand = new Command(ImageScaler.text(301), Command.ITEM, 9);
        yesCommand = new Command(ImageScaler.text(152), Command.OK, 1);
        noCommand = new Command(ImageScaler.text(153), Command.CANCEL, 0);
        showHiddenCommand = new Command(ImageScaler.text(309), Command.ITEM, 9);
        // Mode 2 shows every file and adds no action command, since neither switch in
        // showDirectory or addListCommands has a case for it.
        mode = 2;
        choiceGroup = null;
        selectedName = "";
        pendingTask = 0;
        // -1 means no byte count is ready; the OK handler for action 26 does nothing while size
        // holds it.
        size = -1;
        renameWithSlash = false;
        // Back gets type ITEM on platform 3 and BACK elsewhere; commandAction matches it by
        // identity, so the type only affects where the device places it.
        backCommand = new Command(ImageScaler.text(151), AppState.platform == 3 ? Command.ITEM : Command.BACK, 0);
        owner = appState;
        // Each icon is read into a byte array and decoded with createImage(array, 0, length); the
        // same number is passed to both calls as that length, so it must not exceed the array
        // loadBytes returns.
        fmupIcon = Image.createImage(ImageScaler.loadBytes("/fmup.png", 340), 0, 340);
        fileIcon = Image.createImage(ImageScaler.loadBytes("/file.png", 175), 0, 175);
        textIcon = Image.createImage(ImageScaler.loadBytes("/txt.png", 213), 0, 213);
        archiveIcon = Image.createImage(ImageScaler.loadBytes("/gz.png", 275), 0, 275);
        pictureIcon = Image.createImage(ImageScaler.loadBytes("/pic.png", 295), 0, 295);
        omsIcon = Image.createImage(ImageScaler.loadBytes("/oms.png", 232), 0, 232);
        keyIcon = Image.createImage(ImageScaler.loadBytes("/key.png", 363), 0, 363);
        driveIcon = Image.createImage(ImageScaler.loadBytes("/drive.png", 204), 0, 204);
        folderIcon = Image.createImage(ImageScaler.loadBytes("/fmfld.png", 317), 0, 317);
        colIcon = Image.createImage(ImageScaler.loadBytes("/col.png", 264), 0, 264);
        // Chooses the FileAccess implementation from AppState.platform; a value outside 1 to 4
        // leaves fileSystem null.
        switch(AppState.platform)
        {
        case 3: // '\003'
            fileSystem = new FileHandle();
            break;

        case 2: // '\002'
            fileSystem = new SiemensFileHandle();
            break;

        case 1: // '\001'
            fileSystem = new FileStore();
            break;

        case 4: // '\004'
            fileSystem = new ResourceFileSystem();
            break;
        }
        pendingAction = 0;
    }

    /**
     * Tells files from folders by the listing's naming: folder entries end in '/' or '\' and ".."
     * is the up entry, so "notes.txt" is a file while "Docs/" and ".." are not.
     */
    private boolean isFileName(String name)
    {
        return !name.equals("..") && !StringUtil.endsWithChar(name, '/') && !StringUtil.endsWithChar(name, '\\');
    }

    /**
     * Starts a worker only when none is recorded; otherwise the request is dropped without notice,
     * so callers that must not lose it wait first, as refresh does. pendingTask is stored before
     * start so the new thread reads the right number.
     */
    public final void startTask(int i)
    {
        if(worker == null)
        {
            worker = new Thread(this);
            pendingTask = i;
            worker.start();
        }
    }

    /**
     * Worker body: dispatches on pendingTask, does the blocking file work off the UI thread, and
     * most cases end by redrawing the folder with showDirectory.
     */
    public final void run()
    {
        switch(pendingTask)
        {
        // Task 27 exports through the menu controller, created on demand by ensureMenu, with the
        // includeImages flag the command chose.
        case 27: // '\033'
            owner.ensureMenu();
            owner.menuController.includeImages = includeImages;
            owner.menuController.exportBookmarks();
            break;

        // Task 28 passes the bare selected name, not a full path, to the menu controller's loader.
        case 28: // '\034'
            owner.ensureMenu();
            owner.menuController.loadHtmlFile(selectedName);
            break;

        case 21: // '\025'
            showRootList();
            break;

        case 20: // '\024'
            showDirectory();
            break;

        // Task 22 writes StringUtil.bufferBytes() to the path the OK handler set and checked, then
        // redraws so the new file appears.
        case 22: // '\026'
            fileSystem.write(StringUtil.bufferBytes());
            showDirectory();
            break;

        // Task 23 clears autoStart, points fileSystem at the chosen file and has the app load it
        // with the "fromfile" source before showing the app screen.
        case 23: // '\027'
            AppState.autoStart = false;
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(selectedName).toString());
            AppState.app.load("fromfile", false, true, "", null);
            AppState.setDisplay(AppState.app);
            break;

        // Task 24 writes the URL-box text captured when OK was pressed.
        case 24: // '\030'
            fileSystem.write(text.getBytes());
            showDirectory();
            break;

        // Task 26 writes the first size bytes of data.
        case 26: // '\032'
            fileSystem.write(data, 0, size);
            showDirectory();
            break;

        // Task 25 reads the whole chosen file and decodes it with the platform default charset;
        // the text reaches the screen only when the URL box exists.
        case 25: // '\031'
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(selectedName).toString());
            byte bytes[] = fileSystem.readAll();
            text = new String(bytes);
            if(owner.screenManager != null && owner.screenManager.urlBox != null)
            {
                owner.screenManager.urlBox.setString(text);
                AppState.setDisplay(owner.screenManager.urlBox);
            }
            break;

        // Task 30 loads a palette: each colour is three bytes, red, green, blue, packed as
        // 0xRRGGBB, so 0x12 0x34 0x56 gives 0x123456. The loop stops at the palette length or at
        // the last full triple, so a 10-byte file sets 3 colours and leaves the rest unchanged.
        case 30: // '\036'
            int colorCount = AppContext.palette.length;
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(selectedName).toString());
            bytes = fileSystem.readAll();
            for(int j = 0; j < colorCount && j * 3 + 2 < bytes.length; j++)
            {
                int k = j * 3;
                AppContext.palette[j] = ((bytes[k + 0] & 0xff) << 16 | (bytes[k + 1] & 0xff) << 8 | bytes[k + 2] & 0xff);
            }

            ImageScaler.resizeColors(AppContext.styles.length);
            if(owner.screenManager != null)
                owner.screenManager.showColorList();
            break;

        // Task 31 reverses task 30: each entry is split by unsigned shifts and byte casts, so
        // 0x123456 is written as 0x12 0x34 0x56, and the file is palette length times 3 bytes.
        case 31: // '\037'
            bytes = new byte[(colorCount = AppContext.palette.length) * 3];
            for(int l = 0; l < colorCount; l++)
            {
                bytes[l * 3 + 0] = (byte)(AppContext.palette[l] >>> 16);
                bytes[l * 3 + 1] = (byte)(AppContext.palette[l] >>> 8);
                bytes[l * 3 + 2] = (byte)AppContext.palette[l];
            }

            fileSystem.write(bytes);
            showDirectory();
            break;

        // Task 8 renames the entry at the current path, which the OK handler reset to the old
        // name, to pendingName.
        case 8: // '\b'
            fileSystem.rename(pendingName);
            showDirectory();
            break;

        // Task 7 creates the folder at the path built from newName; on success the new folder is
        // pushed onto pathStack and shown as if the user had entered it.
        case 7: // '\007'
            if(fileSystem.mkdir())
            {
                AppState.currentPath = (new StringBuffer()).append(AppState.currentPath).append(newName).toString();
                AppState.pathStack.addElement(AppState.currentPath);
                showDirectory();
                break;
            }
            // the folder cannot be created: the name box stays
            break;

        // Tasks 5 and 4 move or copy sourcePath into the shown folder under its own base name, so
        // "/E:/a/x.txt" pasted while in "E:/b/" targets "/E:/b/x.txt". Failure raises an alert
        // over currentList; the redraw comes from refresh in the Paste handler.
        case 5: // '\005'
            if(!fileSystem.move(sourcePath, (new StringBuffer()).append("/").append(AppState.currentPath).append(StringUtil.baseName(sourcePath)).toString()))
                AppState.showAlert(ImageScaler.text(187), ImageScaler.text(250), currentList);
            break;

        case 4: // '\004'
            if(!fileSystem.copy(sourcePath, (new StringBuffer()).append("/").append(AppState.currentPath).append(StringUtil.baseName(sourcePath)).toString()))
                AppState.showAlert(ImageScaler.text(187), ImageScaler.text(251), currentList);
            break;

        // Task 6 deletes the path the Yes handler set.
        case 6: // '\006'
            fileSystem.delete();
            showDirectory();
            break;

        // Task 10 builds the details form for the path the details handler set; ".." is not a file
        // name, so it reports the shown folder's directory size.
        case 10: // '\n'
            showInfo(isFileName(selectedName));
            break;

        // Task 9 opens the chosen file as text: a .gz name reads through the gzip stream and
        // reports its uncompressed size, any other name a buffered stream and its file size. Up to
        // 20000 units from Settings.offset go into Settings.text, decoded as UTF-8, CP1251 or
        // single bytes by the Settings flags, with UTF-8 checked first.
        case 9: // '\t'
            data = null;
            stream = null;
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(selectedName).toString());
            if(selectedName.toLowerCase().endsWith(".gz"))
            {
                size = (int)fileSystem.uncompressedSize();
                Settings.fileSize = size;
                stream = fileSystem.openGzipStream();
            } else
            {
                size = (int)fileSystem.fileSize();
                Settings.fileSize = size;
                try
                {
                    stream = new BufferedTrackingStream(fileSystem.openInputStream(), false);
                }
                catch(IOException ioexception)
                {
                    stream = null;
                }
            }
            if(stream != null)
            {
                if(Settings.utf8)
                    Settings.text = readUtf8(stream, Settings.offset, 20000).toCharArray();
                else
                if(Settings.cp1251)
                    Settings.text = readCp1251(stream, Settings.offset, 20000).toCharArray();
                else
                    Settings.text = readAscii(stream, Settings.offset, 20000).toCharArray();
                // Closed after decoding; a close error is ignored since the text is already in
                // Settings.text.
                try
                {
                    stream.close();
                }
                catch(IOException ioexception1) { }
            } else
            {
                // No stream could be opened: an alert over the app screen, and Settings.text keeps
                // its old content.
                AppState.showAlert("", ImageScaler.text(360), AppState.app);
            }
            break;

        // Task 32 writes the whole image buffer, then drops the reference so the bytes can be
        // collected.
        case 32: // ' '
            fileSystem.write(data, 0, data.length);
            data = null;
            showDirectory();
            break;

        // Task 29 hands an open input stream of the chosen file to a new ImageViewCanvas and shows
        // it; the stream is not closed in this method.
        case 29: // '\035'
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(selectedName).toString());
            InputStream in = fileSystem.openInputStream();
            ImageViewCanvas canvas = new ImageViewCanvas(owner, null, in, null, AppState.loading);
            AppState.setDisplay(canvas);
            canvas.repaint();
            break;
        }
        // a task that let the worker go early (the roots list) must not clear the next one's
        if(worker == Thread.currentThread())
        {
            pendingTask = 0;
            worker = null;
        }
    }

    /**
     * Tells the format from header bytes in ASCII: "PNG" at offsets 1 to 3 gives ".png", "JFIF" at
     * offsets 6 to 9 gives ".jpg", anything else "", in which case the image save case writes
     * nothing.
     */
    private String getExtension(byte image[])
    {
        if(image[1] == 80 && image[2] == 78 && image[3] == 71)
            return ".png";
        if(image[6] == 74 && image[7] == 70 && image[8] == 73 && image[9] == 70)
            return ".jpg";
        else
            return "";
    }

    /**
     * Spins with Thread.yield until any running task ends, so the request below is not dropped by
     * startTask, then lists the folder on top of pathStack, or the roots when the stack is empty.
     * Called from commandAction, it holds the UI thread for as long as the running task takes.
     */
    public final void refresh()
    {
        UiHooks.onScreenChange();
        for(; worker != null; Thread.yield());
        if(!AppState.pathStack.isEmpty())
        {
            startTask(20);
        } else
        {
            startTask(21);
            return;
        }
    }

    /**
     * Builds the list of storage roots; removeListCommands leaves only Select and Back, so file
     * commands are not offered at root level. When listRoots returns null nothing is shown, and
     * run clears worker afterwards.
     */
    private void showRootList()
    {
        synchronized(this)
        {
            List list = new List("", List.IMPLICIT);
            list.setSelectCommand(selectCommand);
            list.addCommand(backCommand);
            removeListCommands(list);
            list.setCommandListener(this);
            try
            {
                String roots[];
                if((roots = fileSystem.listRoots()) == null)
                {
                    return;
                }
                for(int j = 0; j < roots.length; j++)
                    list.append(roots[j], driveIcon);

                list.setTitle(ImageScaler.text(237));
            }
            catch(Exception exception)
            {
                // On a listing error an alert is raised with parentScreen as its follow-up screen,
                // and the code then goes on to release the worker and display the list.
                AppState.showAlert(ImageScaler.text(187), ImageScaler.text(238), parentScreen);
            }
            // The worker is released before the list is shown, so a command raised as soon as the
            // list appears can start its own task.
            pendingTask = 0;
            worker = null;
            AppState.setDisplay(list);
            return;
        }
    }

    /**
     * The chosen root becomes currentPath and the only pathStack entry, so goUp from its folder
     * returns to the roots list.
     */
    private void openSelected(List list)
    {
        if(worker != null)
        {
            return;
        } else
        {
            AppState.currentPath = list.getString(list.getSelectedIndex());
            AppState.pathStack.removeAllElements();
            AppState.pathStack.addElement(AppState.currentPath);
            startTask(20);
            return;
        }
    }

    /**
     * Lists the folder in currentPath: ".." first, then folders in listing order, then the files
     * the mode keeps, also in listing order. The extension test runs on the lower-cased name, so
     * "A.PNG" counts as a picture.
     */
    public final void showDirectory()
    {
        synchronized(this)
        {
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).toString());
            String names[] = fileSystem.list();
            List list = new List("", List.IMPLICIT);
            list.setSelectCommand(selectCommand);
            list.addCommand(backCommand);
            addListCommands(list);
            list.setCommandListener(this);
            list.append("..", fmupIcon);
            if(names != null && names.length > 0)
            {
                // Folders are appended in the first pass and files parked in an array as long as
                // the listing, with fileCount as its used length, so all folders come before any
                // file.
                int i = names.length;
                int fileCount = 0;
                String files[] = new String[i];
                for(int k = 0; k < i; k++)
                    if(!isFileName(names[k]))
                        list.append(names[k], folderIcon);
                    else
                        files[fileCount++] = names[k];

                for(int l = 0; l < fileCount; l++)
                {
                    String lower = files[l].toLowerCase();
                    String name = files[l];
                    // Mode filter: 3 and 4 keep only .png and .htm, 1, 2, 9 and 12 keep every file
                    // with an icon by extension, 5 and 6 keep .oms, 7 and 8 .key, 10 and 11 .col;
                    // any other mode shows folders only.
                    switch(mode)
                    {
                    case 3: // '\003'
                    case 4: // '\004'
                        if(lower.endsWith(".png"))
                            list.append(name, pictureIcon);
                        else
                        if(lower.endsWith(".htm"))
                            list.append(name, fileIcon);
                        break;

                    case 1: // '\001'
                    case 2: // '\002'
                    case 9: // '\t'
                    case 12: // '\f'
                        if(lower.endsWith(".oms"))
                            list.append(name, omsIcon);
                        else
                        if(lower.endsWith(".key"))
                            list.append(name, keyIcon);
                        else
                        if(lower.endsWith(".txt"))
                            list.append(name, textIcon);
                        else
                        if(lower.endsWith(".gz"))
                            list.append(name, archiveIcon);
                        else
                        if(lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".gif") || lower.endsWith(".bmp"))
                            list.append(name, pictureIcon);
                        else
                        if(lower.endsWith(".col"))
                            list.append(name, colIcon);
                        else
                            list.append(name, fileIcon);
                        break;

                    case 5: // '\005'
                    case 6: // '\006'
                        if(lower.endsWith(".oms"))
                            list.append(name, omsIcon);
                        break;

                    case 7: // '\007'
                    case 8: // '\b'
                        if(lower.endsWith(".key"))
                            list.append(name, keyIcon);
                        break;

                    case 10: // '\n'
                    case 11: // '\013'
                        if(lower.endsWith(".col"))
                            list.append(name, colIcon);
                        break;
                    }
                }

            }
            // Title is currentPath, which lacks the leading '/' that fileSystem paths are given.
            list.setTitle(AppState.currentPath);
            AppState.setDisplay(list);
        }
    }

    /**
     * pathStack holds the full path at each depth from the root down, so ["E:/", "E:/Docs/"] pops
     * to ["E:/"] and shows E:/, and popping the last entry returns to the roots list. Ignored
     * while a task runs so the stack and the screen stay in step.
     */
    private void goUp()
    {
        if(worker != null)
        {
            return;
        } else
        {
            AppState.pathStack.removeElementAt(AppState.pathStack.size() - 1);
            if(!AppState.pathStack.isEmpty())
            {
                AppState.currentPath = AppState.pathStack.lastElement().toString();
                startTask(20);
            } else
            {
                startTask(21);
            }
            return;
        }
    }

    /**
     * The caller has already extended currentPath; pushing it here lets goUp pop back to the
     * parent. Ignored while a task runs.
     */
    private void enterDirectory()
    {
        if(worker != null)
        {
            return;
        } else
        {
            AppState.pathStack.addElement(AppState.currentPath);
            startTask(20);
            return;
        }
    }

    /**
     * Adds the mode's action command, whose label id differs by mode, then the shared file
     * commands. Paste appears only while a copy or move waits, move is left out on platform 4, new
     * folder on platform 1, and show hidden on platforms 1 and 4 and once hidden entries are
     * already included.
     */
    private void addListCommands(List list)
    {
        switch(mode)
        {
        case 1: // '\001'
            list.addCommand(leftCommand = new Command(ImageScaler.text(239), Command.ITEM, 0));
            break;

        case 3: // '\003'
            list.addCommand(leftCommand = new Command(ImageScaler.text(240), Command.ITEM, 0));
            list.addCommand(secondaryCommand = new Command(ImageScaler.text(302), Command.ITEM, 0));
            break;

        case 4: // '\004'
            list.addCommand(leftCommand = new Command(ImageScaler.text(241), Command.ITEM, 0));
            break;

        case 7: // '\007'
        case 9: // '\t'
        case 11: // '\013'
        case 12: // '\f'
            list.addCommand(leftCommand = new Command(ImageScaler.text(242), Command.ITEM, 0));
            break;

        case 8: // '\b'
        case 10: // '\n'
            list.addCommand(leftCommand = new Command(ImageScaler.text(243), Command.ITEM, 0));
            break;

        case 5: // '\005'
            list.addCommand(leftCommand = new Command(ImageScaler.text(242), Command.ITEM, 0));
            break;

        case 6: // '\006'
            list.addCommand(leftCommand = new Command(ImageScaler.text(243), Command.ITEM, 0));
            break;
        }
        if(pendingAction != 0)
            list.addCommand(pasteCommand);
        list.addCommand(copyCommand);
        if(AppState.platform != 4)
            list.addCommand(moveCommand);
        list.addCommand(deleteCommand);
        if(AppState.platform != 1)
            list.addCommand(newFolderCommand);
        list.addCommand(renameCommand);
        list.addCommand(openCommand);
        list.addCommand(openUtf8Command);
        list.addCommand(openCp1251Command);
        list.addCommand(viewerCommand);
        list.addCommand(detailsCommand);
        if(AppState.platform != 1 && AppState.platform != 4 && !fileSystem.isIncludeHidden())
            list.addCommand(showHiddenCommand);
    }

    /**
     * Strips the file commands from a list; the mode command and its secondary one are removed
     * only in modes 1, 3 and 4. Used on the roots list, which offers only Select and Back.
     */
    private void removeListCommands(List list)
    {
        if(leftCommand != null && (mode == 1 || mode == 3 || mode == 4))
        {
            list.removeCommand(leftCommand);
            if(secondaryCommand != null)
                list.removeCommand(secondaryCommand);
        }
        if(pendingAction != 0)
            list.removeCommand(pasteCommand);
        list.removeCommand(copyCommand);
        list.removeCommand(moveCommand);
        list.removeCommand(deleteCommand);
        list.removeCommand(newFolderCommand);
        list.removeCommand(renameCommand);
        list.removeCommand(openCommand);
        list.removeCommand(openUtf8Command);
        list.removeCommand(openCp1251Command);
        list.removeCommand(viewerCommand);
        list.removeCommand(detailsCommand);
        list.removeCommand(showHiddenCommand);
    }

    /**
     * Modal yes/no confirmation whose text is the question followed by the name; the answer comes
     * back to commandAction as yesCommand or noCommand, which act on pendingAction.
     */
    private void showAlert(String name, String title, String question)
    {
        Alert alert = new Alert(title, (new StringBuffer()).append(question).append(" ").append(name).toString(), null, AlertType.CONFIRMATION);
        alert.setTimeout(Alert.FOREVER);
        alert.addCommand(yesCommand);
        alert.addCommand(noCommand);
        alert.setCommandListener(this);
        AppState.setDisplay(alert);
        UiHooks.onScreenChange();
    }

    /**
     * Empty name box for a new folder; OK reads it while pendingAction is 7.
     */
    private void showNewFolderBox()
    {
        textBox = new TextBox(ImageScaler.text(235), "", 512, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        AppState.setDisplay(textBox);
    }

    /**
     * Name box for the save actions, prefilled with the page title plus an optional suffix and
     * passed through toSafeName; mode 12 passes the image index as suffix and mode 11 strips the
     * extension. The box takes up to 512 characters, but OK keeps only the first 32.
     */
    private void showRenameBox(String suffix)
    {
        String name = StringUtil.toSafeName((new StringBuffer()).append(AppState.app.page.getTitle()).append(suffix != null ? suffix : "").toString());
        if(mode == 11)
            name = StringUtil.stripExtension(name);
        textBox = new TextBox(ImageScaler.text(190), name, 512, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        AppState.setDisplay(textBox);
    }

    /**
     * Rename box prefilled with the entry name, trailing '/' included for folders.
     */
    private void showTextBox(String name)
    {
        textBox = new TextBox(ImageScaler.text(236), name, 512, TextField.ANY);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        AppState.setDisplay(textBox);
    }

    /**
     * Details form for fileSystem's current path: the path without its leading '/', size in bytes
     * (directory size for a folder), hidden and read-only boxes except on platform 4, a type
     * label, and free and total space in kilobytes by integer division, so 3145728 bytes shows as
     * 3072.
     */
    private void showInfo(boolean isFile)
    {
        Form form = new Form(ImageScaler.text(183));
        form.append(new StringItem(ImageScaler.text(246), (fileSystem.getPath().substring(1))));
        if(isFile)
            form.append(new StringItem(ImageScaler.text(201), (new StringBuffer()).append(fileSystem.fileSize()).append(ImageScaler.text(158)).toString()));
        else
            form.append(new StringItem(ImageScaler.text(201), (new StringBuffer()).append(fileSystem.directorySize(true)).append(ImageScaler.text(158)).toString()));
        if(AppState.platform != 4)
        {
            choiceGroup = new ChoiceGroup(ImageScaler.text(357), Choice.MULTIPLE);
            choiceGroup.append(ImageScaler.text(358), null);
            choiceGroup.append(ImageScaler.text(359), null);
            choiceGroup.setSelectedIndex(0, fileSystem.isHidden());
            choiceGroup.setSelectedIndex(1, !fileSystem.canWrite());
            form.append(choiceGroup);
        }
        form.append(new StringItem(ImageScaler.text(247), ImageScaler.text(fileSystem.typeStringId())));
        form.append(new StringItem(ImageScaler.text(248), (new StringBuffer()).append(fileSystem.availableSize() / 1024L).append(ImageScaler.text(159)).toString()));
        form.append(new StringItem(ImageScaler.text(249), (new StringBuffer()).append(fileSystem.totalSize() / 1024L).append(ImageScaler.text(159)).toString()));
        form.addCommand(okCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        AppState.setDisplay(form);
    }

    /**
     * Records the chosen decoding, waits for AppState to stop, then, when text is already loaded,
     * calls finishDownload(true) with the new flags in place.
     */
    private void setModes(boolean utf8, boolean cp1251)
    {
        Settings.utf8 = utf8;
        Settings.cp1251 = cp1251;
        AppState.waitForStop();
        if(Settings.text != null)
            AppState.finishDownload(true);
    }

    /**
     * Skips offset bytes, returning "" if the skip falls short, then does a single read of up to
     * limit bytes and casts each byte to a char. One read may return fewer bytes than remain, end
     * of stream gives "", and an IO error or running out of memory returns what was built.
     */
    public final String readAscii(InputStream in, int offset, int limit)
    {
        StringBuffer buffer = new StringBuffer();
        int k = 0;
        try
        {
            if(offset > 0 && in.skip(offset) != offset)
                return "";
            byte bytes[] = new byte[limit];
            int l = in.read(bytes, 0, limit);
            for(; k < l; k++)
                buffer.append((char)bytes[k]);

        }
        catch(IOException ioexception) { }
        catch(OutOfMemoryError outofmemoryerror) { }
        return buffer.toString();
    }

    /**
     * Decodes UTF-8 by hand, one lead byte per loop pass, with limit counting lead bytes rather
     * than characters. Reading stops at end of stream or at a zero byte, because read must return
     * more than 0. CR and LF bytes each become '\n', and a malformed sequence ends decoding with
     * the text so far.
     */
    public final String readUtf8(InputStream in, int offset, int limit)
    {
        StringBuffer buffer = new StringBuffer();
        int k = 0;
        try
        {
            if(offset > 0 && in.skip(offset) != offset)
                return "";
            int l;
            while((l = in.read()) > 0 && k++ < limit)
            {
                if(l == 10 || l == 13)
                {
                    buffer.append('\n');
                    continue;
                }
                int b;
                // The high nibble of the lead byte gives the sequence length; 0 to 7 is a one-byte
                // ASCII character.
                switch((b = l & 0xff) >> 4)
                {
                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    buffer.append((char)b);
                    break;

                // 0xC and 0xD lead two-byte forms, so 0xD0 0x90 gives (0x10 << 6) | 0x10 = 0x410;
                // a second byte not of the form 10xxxxxx ends decoding.
                case 12: // '\f'
                case 13: // '\r'
                    int next;
                    if(((next = in.read()) & 0xc0) == 128)
                        buffer.append((char)((b & 0x1f) << 6 | next & 0x3f));
                    else
                        return buffer.toString();
                    break;

                // 0xE leads three-byte forms, so 0xE2 0x82 0xAC gives (2 << 12) | (2 << 6) | 0x2C
                // = 0x20AC.
                case 14: // '\016'
                    int b2 = in.read();
                    int b3 = in.read();
                    if((b2 & 0xc0) == 128 && (b3 & 0xc0) == 128)
                        buffer.append((char)((b & 0xf) << 12 | (b2 & 0x3f) << 6 | b3 & 0x3f));
                    else
                        return buffer.toString();
                    break;

                // Nibbles 0x8 to 0xB and 0xF end decoding and return what has been read.
                default:
                    return buffer.toString();
                }
            }
        }
        catch(IOException ioexception) { }
        catch(OutOfMemoryError outofmemoryerror) { }
        return buffer.toString();
    }

    /**
     * Maps single bytes to chars with the same skip, limit and zero-byte stop as readUtf8. Codes
     * 25 and below are dropped, except CR and LF, which each become '\n'.
     */
    public final String readCp1251(InputStream in, int offset, int limit)
    {
        StringBuffer buffer = new StringBuffer();
        int k = 0;
        try
        {
            if(offset > 0 && in.skip(offset) != offset)
                return "";
            int l;
            while((l = in.read()) > 0 && k++ < limit)
            {
                char c;
                byte b = (byte)l;
                // Bytes 0 to 127 pass through. Six high bytes have their own chars: 0xA8 to 1025,
                // 0xB8 to 1105, 0xAA to 1028, 0xBA to 1108, 0xAF to 1031, 0xBF to 1111. Other high
                // bytes map to 1024 | ((b & 0x7f) - 48), so 0xC0 gives 64 - 48 = 16, char 1040,
                // and 0xFF gives 79, char 1103.
                if((c = (char)(b < 0 ? b != -65 ? b != -81 ? b != -86 ? b != -70 ? b != -72 ? b != -88 ? 1024 | (b & 0x7f) - 48 : 1025 : 1105 : 1108 : 1028 : 1031 : 1111 : b)) > '\031')
                {
                    buffer.append(c);
                    continue;
                }
                if(c == '\n' || c == '\r')
                    buffer.append('\n');
            }
        }
        catch(IOException ioexception) { }
        catch(OutOfMemoryError outofmemoryerror) { }
        return buffer.toString();
    }

    /**
     * Reverses readCp1251 for the chars it produces: codes 1 to 127 are written as is, six chars
     * get their own bytes, and the rest take the char's low byte plus 176, so 1040 has low byte 16
     * and 16 + 176 = 192, byte 0xC0. Output is one byte per input char.
     */
    public final byte[] encodeCp1251(char chars[])
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int i = chars.length;
        for(int j = 0; j < i;)
        {
            char c = chars[j];
            byte b;
            if(c > '\0' && c < '\200')
                b = (byte)c;
            else
            if(c == '\u0401')
                b = -88;
            else
            if(c == '\u0404')
                b = -86;
            else
            if(c == '\u0407')
                b = -81;
            else
            if(c == '\u0451')
                b = -72;
            else
            if(c == '\u0454')
                b = -70;
            else
            if(c == '\u0457')
                b = -65;
            else
                b = (byte)((byte)c + 176);
            out.write(b);
            j++;
        }

        return bytes.toByteArray();
    }

    /**
     * A List source first updates currentList and selectedName; then the command is matched by
     * identity, and most branches return at once after starting a task or showing a screen.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        List list = null;
        if(displayable instanceof List)
        {
            list = (List)displayable;
            currentList = list;
            selectedName = list.getString(list.getSelectedIndex());
        }
        if(command == selectCommand)
        {
            // An empty pathStack means the roots list is up, so Select opens a root instead of an
            // entry.
            if(AppState.pathStack.size() == 0)
            {
                openSelected(list);
                return;
            }
            if((selectedName.equals("..")))
            {
                goUp();
                return;
            }
            // The path is set before the entry is known to be a folder; the folder branch and the
            // mode actions below both rely on it.
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(selectedName).toString());
            if(!isFileName(selectedName) && (!selectedName.equals("..")))
            {
                AppState.currentPath = (new StringBuffer()).append(AppState.currentPath).append(selectedName).toString();
                enterDirectory();
                return;
            }
            // In these modes a file with the right extension acts as the mode command, and in mode
            // 9 any file does; if a name box exists afterwards it is filled with the file's name
            // without extension, so saving over that file takes one OK.
            if(mode == 4 && selectedName.endsWith(".htm") || mode == 6 && selectedName.endsWith(".oms") || mode == 5 && selectedName.endsWith(".oms") || mode == 7 && selectedName.endsWith(".key") || mode == 8 && selectedName.endsWith(".key") || mode == 10 && selectedName.endsWith(".col") || mode == 9)
            {
                commandAction(leftCommand, displayable);
                if(textBox != null)
                {
                    textBox.setString(StringUtil.stripExtension(selectedName));
                    return;
                }
            }
        } else
        {
            // Opens the image viewer through task 29 for files only, and only while no task runs
            // and the app exists.
            if(command == viewerCommand && (!selectedName.equals("..")))
            {
                if(worker == null && isFileName(selectedName))
                    if(AppState.app != null)
                        startTask(29);
                return;
            }
            // Mode 1 hands null to the download controller instead of a folder; other modes return
            // to parentScreen.
            if(command == backCommand)
            {
                if(mode == 1)
                    owner.downloadController.applyFileName(null);
                else
                    AppState.setDisplay(parentScreen);
                return;
            }
            // Mode command: 1 hands the shown folder to the download controller, 3 and 4 start
            // tasks 27 and 28, the saving modes 5, 7, 9, 11 and 12 record their save code and open
            // a name box, and the loading modes 6, 8 and 10 start their task only when the focused
            // entry has the right extension.
            if(command == leftCommand)
            {
                if(mode == 1)
                {
                    owner.downloadController.applyFileName(AppState.currentPath);
                    return;
                }
                if(mode == 3)
                {
                    includeImages = true;
                    startTask(27);
                    return;
                }
                if(mode == 4)
                {
                    startTask(28);
                    return;
                }
                if(mode == 5)
                {
                    pendingAction = 22;
                    showRenameBox(null);
                    return;
                }
                if(mode == 6)
                {
                    if(selectedName.endsWith(".oms"))
                    {
                        startTask(23);
                        return;
                    }
                } else
                {
                    if(mode == 7)
                    {
                        pendingAction = 24;
                        showRenameBox(null);
                        return;
                    }
                    if(mode == 8)
                    {
                        if(selectedName.endsWith(".key"))
                        {
                            startTask(25);
                            return;
                        }
                    } else
                    {
                        if(mode == 9)
                        {
                            pendingAction = 26;
                            showRenameBox(null);
                            return;
                        }
                        if(mode == 11)
                        {
                            pendingAction = 31;
                            showRenameBox(null);
                            return;
                        }
                        if(mode == 10)
                        {
                            if(selectedName.endsWith(".col"))
                            {
                                startTask(30);
                                return;
                            }
                        } else
                        if(mode == 12)
                        {
                            pendingAction = 32;
                            showRenameBox(String.valueOf(Renderer.imageIndex));
                            return;
                        }
                    }
                }
            } else
            if(command == secondaryCommand && (mode == 3))
            {
                includeImages = false;
                startTask(27);
                return;
            }
            // New folder waits for a name with pendingAction 7.
            if(command == newFolderCommand)
            {
                pendingAction = 7;
                showNewFolderBox();
                return;
            }
            // Rename remembers whether the entry is a folder so OK can keep its trailing slash.
            if(command == renameCommand && (!selectedName.equals("..")))
            {
                pendingAction = 8;
                renameWithSlash = StringUtil.endsWithChar(selectedName, '/');
                showTextBox(selectedName);
                return;
            }
            // Delete asks first; the deletion itself waits for Yes with pendingAction 6.
            if(command == deleteCommand && (!selectedName.equals("..")))
            {
                pendingAction = 6;
                showAlert(selectedName, ImageScaler.text(156), ImageScaler.text(245));
                return;
            }
            // Folders, which end in '/', cannot be copied or moved. The source is stored with its
            // leading '/' and Paste is added to this list; later lists get Paste from
            // addListCommands while pendingAction stays 4 or 5.
            if(command == copyCommand && (!selectedName.equals("..")))
            {
                if(StringUtil.endsWithChar(selectedName, '/'))
                    return;
                pendingAction = 4;
                AppState.showAlert("", ImageScaler.text(252), currentList);
                sourcePath = (new StringBuffer()).append("/").append(AppState.currentPath).append(selectedName).toString();
                list.addCommand(pasteCommand);
                return;
            }
            if(command == moveCommand && (!selectedName.equals("..")))
            {
                if(StringUtil.endsWithChar(selectedName, '/'))
                    return;
                pendingAction = 5;
                AppState.showAlert("", ImageScaler.text(252), currentList);
                sourcePath = (new StringBuffer()).append("/").append(AppState.currentPath).append(selectedName).toString();
                list.addCommand(pasteCommand);
                return;
            }
            if(command == pasteCommand)
            {
                // pasted where the file already is: nothing to do (a copy onto itself would lose it)
                if((pendingAction == 4 || pendingAction == 5) && sourcePath.equals((new StringBuffer()).append("/").append(AppState.currentPath).append(StringUtil.baseName(sourcePath)).toString()))
                    pendingAction = 0;
                // Starts the move or copy; refresh then waits for it and redraws the folder so the
                // pasted file shows.
                if(pendingAction == 5)
                    startTask(5);
                else
                if(pendingAction == 4)
                    startTask(4);
                pendingAction = 0;
                list.removeCommand(pasteCommand);
                refresh();
                return;
            }
            // ".." shows details of the shown folder itself, any other entry its own; ignored
            // while a task runs.
            if(command == detailsCommand)
            {
                if(worker != null)
                    return;
                pendingAction = 10;
                if((selectedName.equals("..")))
                    fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).toString());
                else
                    fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(selectedName).toString());
                startTask(10);
                return;
            }
            // Sets the decoding mode (single bytes, UTF-8 or CP1251) and reloads through setModes,
            // for files only and only while no task runs.
            if(command == openCommand || command == openUtf8Command || command == openCp1251Command && (!(selectedName.equals(".."))))
            {
                if(worker != null)
                    return;
                if(isFileName(selectedName) && AppState.app != null)
                    setModes(command == openUtf8Command, command == openCp1251Command);
                return;
            }
            if(command == okCommand)
            {
                // Details form: the two checkboxes are written back as the hidden and writable
                // attributes of the current path.
                if(choiceGroup != null)
                {
                    fileSystem.setHidden(choiceGroup.isSelected(0));
                    fileSystem.setWritable(!choiceGroup.isSelected(1));
                    choiceGroup = null;
                    pendingAction = 0;
                } else
                {
                    String name = "";
                    if(textBox != null)
                    {
                        // Names are cut to 32 characters, and new or renamed folders get a
                        // trailing '/', so "Docs" becomes "Docs/".
                        if((name = textBox.getString()).length() > 32)
                            name = name.substring(0, 32);
                        if((pendingAction == 7 || renameWithSlash) && (!StringUtil.endsWithChar(name, '/')))
                            name = (new StringBuffer()).append(name).append("/").toString();
                    }
                    switch(pendingAction)
                    {
                    // Each save case builds the file name from the safe name plus the mode's
                    // extension, points fileSystem at it, and asks before overwriting an existing
                    // file; otherwise it calls itself with yesCommand so the same task starts
                    // without a prompt. The path stays set for the write.
                    case 22: // '\026'
                        pendingName = (new StringBuffer()).append(StringUtil.toSafeName(name)).append(".oms").toString();
                        fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(pendingName).toString());
                        if(fileSystem.exists())
                            showAlert(pendingName, ImageScaler.text(273), ImageScaler.text(272));
                        else
                            commandAction(yesCommand, currentList);
                        return;

                    // A name without a dot gets ".txt", so "notes" becomes "notes.txt"; nothing
                    // happens while data is null or size is -1.
                    case 26: // '\032'
                        if(data != null && size != -1)
                        {
                            if((pendingName = StringUtil.toSafeName(name)).indexOf('.') == -1)
                                pendingName = (new StringBuffer()).append(pendingName).append(".txt").toString();
                            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(pendingName).toString());
                            if(fileSystem.exists())
                                showAlert(pendingName, ImageScaler.text(273), ImageScaler.text(272));
                            else
                                commandAction(yesCommand, currentList);
                        }
                        return;

                    // The URL-box text is copied here, when OK is pressed, and task 24 writes that
                    // copy; without a URL box nothing happens.
                    case 24: // '\030'
                        if(owner.screenManager == null || owner.screenManager.urlBox == null)
                            return;
                        pendingName = (new StringBuffer()).append(StringUtil.toSafeName(name)).append(".key").toString();
                        fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(pendingName).toString());
                        text = owner.screenManager.urlBox.getString();
                        if(fileSystem.exists())
                            showAlert(pendingName, ImageScaler.text(273), ImageScaler.text(272));
                        else
                            commandAction(yesCommand, currentList);
                        return;

                    case 31: // '\037'
                        pendingName = (new StringBuffer()).append(StringUtil.toSafeName(name)).append(".col").toString();
                        fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(pendingName).toString());
                        if(fileSystem.exists())
                            showAlert(pendingName, ImageScaler.text(273), ImageScaler.text(272));
                        else
                            commandAction(yesCommand, currentList);
                        return;

                    // Takes the bytes of the current page image; the file extension comes from
                    // their header, and an unknown header ends the save without writing. No image
                    // data falls through to the reset below.
                    case 32: // ' '
                        if((data = AppState.app.page.getImageData(Renderer.imageIndex)) != null && data.length > 0)
                        {
                            String extension;
                            if(!(extension = getExtension(data)).equals(""))
                            {
                                pendingName = (new StringBuffer()).append(StringUtil.toSafeName(name)).append(extension).toString();
                                fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(pendingName).toString());
                                pendingAction = 32;
                                if(fileSystem.exists())
                                    showAlert(pendingName, ImageScaler.text(273), ImageScaler.text(272));
                                else
                                    commandAction(yesCommand, currentList);
                            }
                            return;
                        }
                        break;

                    // On platform 4 the details form has no checkboxes, so OK only clears the
                    // action and returns to the list.
                    case 10: // '\n'
                        pendingAction = 0;
                        AppState.setDisplay(currentList);
                        return;

                    // A folder that already exists is entered instead of created.
                    case 7: // '\007'
                        newName = name;
                        fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(newName).toString());
                        if(!fileSystem.exists())
                        {
                            startTask(7);
                            return;
                        }
                        AppState.currentPath = (new StringBuffer()).append(AppState.currentPath).append(newName).toString();
                        enterDirectory();
                        return;

                    // Platform 1 receives the full path as the new name, the others the bare name.
                    // The existence check uses the new name, then the path goes back to the old
                    // entry because task 8 renames whatever is current.
                    case 8: // '\b'
                        if(AppState.platform == 1)
                        {
                            pendingName = (new StringBuffer()).append("/").append(AppState.currentPath).append(name).toString();
                            fileSystem.setPath(pendingName);
                        } else
                        {
                            pendingName = name;
                            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(pendingName).toString());
                        }
                        boolean taken = fileSystem.exists();
                        fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(selectedName).toString());
                        if(taken)
                            showAlert(pendingName, ImageScaler.text(273), ImageScaler.text(272));
                        else
                            commandAction(yesCommand, currentList);
                        return;

                    default:
                        break;
                    }
                }
                // Any other action, or an image save with no data, clears the pending action and
                // redraws.
                pendingAction = 0;
                refresh();
                return;
            }
            if(command == cancelCommand || command == noCommand)
            {
                pendingAction = 0;
                choiceGroup = null;
                AppState.setDisplay(currentList);
                return;
            }
            if(command == yesCommand)
            {
                // Delete resets the path to the focused entry before task 6, and refresh waits for
                // the deletion before redrawing.
                if(pendingAction == 6)
                {
                    fileSystem.setPath((new StringBuffer()).append("/").append(AppState.currentPath).append(selectedName).toString());
                    startTask(6);
                    pendingAction = 0;
                    refresh();
                    return;
                }
                // Each remaining confirmed action starts the task with the same number and clears
                // pendingAction.
                if(pendingAction == 8)
                {
                    startTask(8);
                    pendingAction = 0;
                    return;
                }
                if(pendingAction == 22)
                {
                    startTask(22);
                    pendingAction = 0;
                    return;
                }
                if(pendingAction == 24)
                {
                    startTask(24);
                    pendingAction = 0;
                    return;
                }
                if(pendingAction == 26)
                {
                    startTask(26);
                    pendingAction = 0;
                    return;
                }
                if(pendingAction == 31)
                {
                    startTask(31);
                    pendingAction = 0;
                    return;
                }
                if(pendingAction == 32)
                {
                    startTask(32);
                    pendingAction = 0;
                    return;
                }
            } else
            if(command == showHiddenCommand)
            {
                // Once hidden entries are included the command is removed and the folder listed
                // again; addListCommands leaves it off later lists as well.
                fileSystem.setIncludeHidden(true);
                if(currentList != null)
                    currentList.removeCommand(showHiddenCommand);
                startTask(20);
                pendingAction = 0;
            }
        }
    }
}
