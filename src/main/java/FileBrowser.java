import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

public final class FileBrowser
    implements CommandListener, Runnable
{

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
    public Displayable currentList;
    public Displayable parentScreen;
    public FileAccess fileSystem;
    public int mode;
    private TextBox textBox;
    private ChoiceGroup choiceGroup;
    private String sourcePath;
    private String pendingName;
    private int pendingAction;
    private Command leftCommand;
    private Command secondaryCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command copyCommand;
    private Command moveCommand;
    private Command cancelTransferCommand;
    private Command deleteCommand;
    private Command newFolderCommand;
    private Command renameCommand;
    private Command viewCommand;
    private Command okCommand;
    private Command cancelCommand;
    private Command openCommand;
    private Command openUtf8Command;
    private Command openCp1251Command;
    private Command viewerCommand;
    private Command yesCommand;
    private Command noCommand;
    private Command dismissCommand;
    private String selectedName;
    public Thread worker;
    private int pendingTask;
    private AppState owner;
    public byte data[];
    public InputStream stream;
    public int size;
    private String text;
    private String newName;
    private boolean flag;
    private boolean renameWithSlash;

    public FileBrowser(AppState appState)
    {
        selectCommand = new Command(ImageScaler.text(148), 4, 1);
        copyCommand = new Command(ImageScaler.text(232), 8, 4);
        moveCommand = new Command(ImageScaler.text(233), 8, 5);
        cancelTransferCommand = new Command(ImageScaler.text(234), 8, 3);
        deleteCommand = new Command(ImageScaler.text(182), 8, 6);
        newFolderCommand = new Command(ImageScaler.text(235), 8, 7);
        renameCommand = new Command(ImageScaler.text(236), 8, 8);
        viewCommand = new Command(ImageScaler.text(183), 8, 10);
        okCommand = new Command(ImageScaler.text(149), 4, 1);
        cancelCommand = new Command(ImageScaler.text(155), 2, 0);
        openCommand = new Command(ImageScaler.text(362), 8, 9);
        openUtf8Command = new Command(ImageScaler.text(299), 8, 9);
        openCp1251Command = new Command(ImageScaler.text(300), 8, 9);
        viewerCommand = new Command(ImageScaler.text(301), 8, 9);
        yesCommand = new Command(ImageScaler.text(152), 4, 1);
        noCommand = new Command(ImageScaler.text(153), 3, 0);
        dismissCommand = new Command(ImageScaler.text(309), 8, 9);
        mode = 2;
        choiceGroup = null;
        selectedName = "";
        pendingTask = 0;
        size = -1;
        renameWithSlash = false;
        backCommand = new Command(ImageScaler.text(151), AppState.traceLevel == 3 ? 8 : 2, 0);
        owner = appState;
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
        switch(AppState.traceLevel)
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

    private boolean isSafeName(String name)
    {
        return !name.equals("..") && !StringUtil.endsWithChar(name, '/') && !StringUtil.endsWithChar(name, '\\');
    }

    public final void startTask(int i)
    {
        if(worker == null)
        {
            worker = new Thread(this);
            pendingTask = i;
            worker.start();
        }
    }

    public final void run()
    {
        switch(pendingTask)
        {
        case 27: // '\033'
            owner.ensureMenu();
            owner.menuController.includeImages = flag;
            owner.menuController.importBookmarks();
            break;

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

        case 22: // '\026'
            fileSystem.write(StringUtil.bufferBytes());
            showDirectory();
            break;

        case 23: // '\027'
            AppState.autoStart = false;
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(selectedName).toString());
            AppState.app.load("fromfile", false, true, "", null);
            AppState.setDisplay(AppState.app);
            break;

        case 24: // '\030'
            fileSystem.write(text.getBytes());
            showDirectory();
            break;

        case 26: // '\032'
            fileSystem.write(data, 0, size);
            showDirectory();
            break;

        case 25: // '\031'
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(selectedName).toString());
            byte abyte0[] = fileSystem.readAll();
            text = new String(abyte0);
            if(owner.cacheScreen != null && owner.cacheScreen.urlBox != null)
            {
                owner.cacheScreen.urlBox.setString(text);
                AppState.setDisplay(owner.cacheScreen.urlBox);
            }
            break;

        case 30: // '\036'
            int i = AppContext.palette.length;
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(selectedName).toString());
            abyte0 = fileSystem.readAll();
            for(int j = 0; j < i && j * 3 + 2 < abyte0.length; j++)
            {
                int k = j * 3;
                AppContext.palette[j] = ((abyte0[k + 0] & 0xff) << 16 | (abyte0[k + 1] & 0xff) << 8 | abyte0[k + 2] & 0xff);
            }

            ImageScaler.resizeColors(AppContext.styles.length);
            if(owner.cacheScreen != null)
                owner.cacheScreen.showColorList();
            break;

        case 31: // '\037'
            abyte0 = new byte[(i = AppContext.palette.length) * 3];
            for(int l = 0; l < i; l++)
            {
                abyte0[l * 3 + 0] = (byte)(AppContext.palette[l] >>> 16);
                abyte0[l * 3 + 1] = (byte)(AppContext.palette[l] >>> 8);
                abyte0[l * 3 + 2] = (byte)AppContext.palette[l];
            }

            fileSystem.write(abyte0);
            showDirectory();
            break;

        case 8: // '\b'
            fileSystem.rename(pendingName);
            showDirectory();
            break;

        case 7: // '\007'
            if(fileSystem.mkdir())
            {
                AppState.statusText = (new StringBuffer()).append(AppState.statusText).append(newName).toString();
                AppState.pendingQueue.addElement(AppState.statusText);
                showDirectory();
                break;
            }
            // the folder cannot be created: the name box stays
            break;

        case 5: // '\005'
            if(!fileSystem.move(sourcePath, (new StringBuffer()).append("/").append(AppState.statusText).append(StringUtil.baseName(sourcePath)).toString()))
                AppState.showAlert(ImageScaler.text(187), ImageScaler.text(250), currentList);
            break;

        case 4: // '\004'
            if(!fileSystem.copy(sourcePath, (new StringBuffer()).append("/").append(AppState.statusText).append(StringUtil.baseName(sourcePath)).toString()))
                AppState.showAlert(ImageScaler.text(187), ImageScaler.text(251), currentList);
            break;

        case 6: // '\006'
            fileSystem.delete();
            showDirectory();
            break;

        case 10: // '\n'
            showInfo(isSafeName(selectedName));
            break;

        case 9: // '\t'
            data = null;
            stream = null;
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(selectedName).toString());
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
                try
                {
                    stream.close();
                }
                catch(IOException ioexception1) { }
            } else
            {
                AppState.showAlert("", ImageScaler.text(360), AppState.app);
            }
            break;

        case 32: // ' '
            fileSystem.write(data, 0, data.length);
            data = null;
            showDirectory();
            break;

        case 29: // '\035'
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(selectedName).toString());
            Object obj = fileSystem.openInputStream();
            ImageViewCanvas imageviewcanvas = new ImageViewCanvas(owner, null, ((InputStream) (obj)), null, AppState.loading);
            AppState.setDisplay(imageviewcanvas);
            imageviewcanvas.repaint();
            break;
        }
        // a task that let the worker go early (the roots list) must not clear the next one's
        if(worker == Thread.currentThread())
        {
            pendingTask = 0;
            worker = null;
        }
    }

    private String getExtension(byte abyte0[])
    {
        if(abyte0[1] == 80 && abyte0[2] == 78 && abyte0[3] == 71)
            return ".png";
        if(abyte0[6] == 74 && abyte0[7] == 70 && abyte0[8] == 73 && abyte0[9] == 70)
            return ".jpg";
        else
            return "";
    }

    public final void refresh()
    {
        UiHooks.onScreenChange();
        for(; worker != null; Thread.yield());
        if(!AppState.pendingQueue.isEmpty())
        {
            startTask(20);
        } else
        {
            startTask(21);
            return;
        }
    }

    private void showRootList()
    {
        synchronized(this)
        {
            List list = new List("", 3);
            list.setSelectCommand(selectCommand);
            list.addCommand(backCommand);
            removeListCommands(list);
            list.setCommandListener(this);
            try
            {
                String as[];
                if((as = fileSystem.listRoots()) == null)
                {
                    return;
                }
                for(int j = 0; j < as.length; j++)
                    list.append(as[j], driveIcon);

                list.setTitle(ImageScaler.text(237));
            }
            catch(Exception exception)
            {
                AppState.showAlert(ImageScaler.text(187), ImageScaler.text(238), parentScreen);
            }
            pendingTask = 0;
            worker = null;
            AppState.setDisplay(list);
            return;
        }
    }

    private void openSelected(List list)
    {
        if(worker != null)
        {
            return;
        } else
        {
            AppState.statusText = list.getString(list.getSelectedIndex());
            AppState.pendingQueue.removeAllElements();
            AppState.pendingQueue.addElement(AppState.statusText);
            startTask(20);
            return;
        }
    }

    public final void showDirectory()
    {
        synchronized(this)
        {
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).toString());
            String as[] = fileSystem.list();
            List list = new List("", 3);
            list.setSelectCommand(selectCommand);
            list.addCommand(backCommand);
            addListCommands(list);
            list.setCommandListener(this);
            list.append("..", fmupIcon);
            if(as != null && as.length > 0)
            {
                int i = as.length;
                int j = 0;
                String as1[] = new String[i];
                for(int k = 0; k < i; k++)
                    if(!isSafeName(as[k]))
                        list.append(as[k], folderIcon);
                    else
                        as1[j++] = as[k];

                for(int l = 0; l < j; l++)
                {
                    String s = as1[l].toLowerCase();
                    String s1 = as1[l];
                    switch(mode)
                    {
                    case 3: // '\003'
                    case 4: // '\004'
                        if(s.endsWith(".png"))
                            list.append(s1, pictureIcon);
                        else
                        if(s.endsWith(".htm"))
                            list.append(s1, fileIcon);
                        break;

                    case 1: // '\001'
                    case 2: // '\002'
                    case 9: // '\t'
                    case 12: // '\f'
                        if(s.endsWith(".oms"))
                            list.append(s1, omsIcon);
                        else
                        if(s.endsWith(".key"))
                            list.append(s1, keyIcon);
                        else
                        if(s.endsWith(".txt"))
                            list.append(s1, textIcon);
                        else
                        if(s.endsWith(".gz"))
                            list.append(s1, archiveIcon);
                        else
                        if(s.endsWith(".jpg") || s.endsWith(".jpeg") || s.endsWith(".png") || s.endsWith(".gif") || s.endsWith(".bmp"))
                            list.append(s1, pictureIcon);
                        else
                        if(s.endsWith(".col"))
                            list.append(s1, colIcon);
                        else
                            list.append(s1, fileIcon);
                        break;

                    case 5: // '\005'
                    case 6: // '\006'
                        if(s.endsWith(".oms"))
                            list.append(s1, omsIcon);
                        break;

                    case 7: // '\007'
                    case 8: // '\b'
                        if(s.endsWith(".key"))
                            list.append(s1, keyIcon);
                        break;

                    case 10: // '\n'
                    case 11: // '\013'
                        if(s.endsWith(".col"))
                            list.append(s1, colIcon);
                        break;
                    }
                }

            }
            list.setTitle(AppState.statusText);
            AppState.setDisplay(list);
        }
    }

    private void goUp()
    {
        if(worker != null)
        {
            return;
        } else
        {
            AppState.pendingQueue.removeElementAt(AppState.pendingQueue.size() - 1);
            if(!AppState.pendingQueue.isEmpty())
            {
                AppState.statusText = AppState.pendingQueue.lastElement().toString();
                startTask(20);
            } else
            {
                startTask(21);
            }
            return;
        }
    }

    private void enterDirectory()
    {
        if(worker != null)
        {
            return;
        } else
        {
            AppState.pendingQueue.addElement(AppState.statusText);
            startTask(20);
            return;
        }
    }

    private void addListCommands(List list)
    {
        switch(mode)
        {
        case 1: // '\001'
            list.addCommand(leftCommand = new Command(ImageScaler.text(239), 8, 0));
            break;

        case 3: // '\003'
            list.addCommand(leftCommand = new Command(ImageScaler.text(240), 8, 0));
            list.addCommand(secondaryCommand = new Command(ImageScaler.text(302), 8, 0));
            break;

        case 4: // '\004'
            list.addCommand(leftCommand = new Command(ImageScaler.text(241), 8, 0));
            break;

        case 7: // '\007'
        case 9: // '\t'
        case 11: // '\013'
        case 12: // '\f'
            list.addCommand(leftCommand = new Command(ImageScaler.text(242), 8, 0));
            break;

        case 8: // '\b'
        case 10: // '\n'
            list.addCommand(leftCommand = new Command(ImageScaler.text(243), 8, 0));
            break;

        case 5: // '\005'
            list.addCommand(leftCommand = new Command(ImageScaler.text(242), 8, 0));
            break;

        case 6: // '\006'
            list.addCommand(leftCommand = new Command(ImageScaler.text(243), 8, 0));
            break;
        }
        if(pendingAction != 0)
            list.addCommand(cancelTransferCommand);
        list.addCommand(copyCommand);
        if(AppState.traceLevel != 4)
            list.addCommand(moveCommand);
        list.addCommand(deleteCommand);
        if(AppState.traceLevel != 1)
            list.addCommand(newFolderCommand);
        list.addCommand(renameCommand);
        list.addCommand(openCommand);
        list.addCommand(openUtf8Command);
        list.addCommand(openCp1251Command);
        list.addCommand(viewerCommand);
        list.addCommand(viewCommand);
        if(AppState.traceLevel != 1 && AppState.traceLevel != 4 && !fileSystem.isDismissed())
            list.addCommand(dismissCommand);
    }

    private void removeListCommands(List list)
    {
        if(leftCommand != null && (mode == 1 || mode == 3 || mode == 4))
        {
            list.removeCommand(leftCommand);
            if(secondaryCommand != null)
                list.removeCommand(secondaryCommand);
        }
        if(pendingAction != 0)
            list.removeCommand(cancelTransferCommand);
        list.removeCommand(copyCommand);
        list.removeCommand(moveCommand);
        list.removeCommand(deleteCommand);
        list.removeCommand(newFolderCommand);
        list.removeCommand(renameCommand);
        list.removeCommand(openCommand);
        list.removeCommand(openUtf8Command);
        list.removeCommand(openCp1251Command);
        list.removeCommand(viewerCommand);
        list.removeCommand(viewCommand);
        list.removeCommand(dismissCommand);
    }

    private void showAlert(String s, String s1, String s2)
    {
        Alert alert = new Alert(s1, (new StringBuffer()).append(s2).append(" ").append(s).toString(), null, AlertType.CONFIRMATION);
        alert.setTimeout(-2);
        alert.addCommand(yesCommand);
        alert.addCommand(noCommand);
        alert.setCommandListener(this);
        AppState.setDisplay(alert);
        UiHooks.onScreenChange();
    }

    private void showNewFolderBox()
    {
        textBox = new TextBox(ImageScaler.text(235), "", 512, 0);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        AppState.setDisplay(textBox);
    }

    private void showRenameBox(String s)
    {
        String s1 = StringUtil.toSafeName((new StringBuffer()).append(AppState.app.page.getTitle()).append(s != null ? s : "").toString());
        if(mode == 11)
            s1 = StringUtil.stripExtension(s1);
        textBox = new TextBox(ImageScaler.text(190), s1, 512, 0);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        AppState.setDisplay(textBox);
    }

    private void showTextBox(String s)
    {
        textBox = new TextBox(ImageScaler.text(236), s, 512, 0);
        textBox.addCommand(okCommand);
        textBox.addCommand(cancelCommand);
        textBox.setCommandListener(this);
        AppState.setDisplay(textBox);
    }

    private void showInfo(boolean flag)
    {
        Form form = new Form(ImageScaler.text(183));
        form.append(new StringItem(ImageScaler.text(246), (fileSystem.getPath().substring(1))));
        if(flag)
            form.append(new StringItem(ImageScaler.text(201), (new StringBuffer()).append(fileSystem.fileSize()).append(ImageScaler.text(158)).toString()));
        else
            form.append(new StringItem(ImageScaler.text(201), (new StringBuffer()).append(fileSystem.directorySize(true)).append(ImageScaler.text(158)).toString()));
        if(AppState.traceLevel != 4)
        {
            choiceGroup = new ChoiceGroup(ImageScaler.text(357), 2);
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

    private void setModes(boolean flag, boolean flag1)
    {
        Settings.utf8 = flag;
        Settings.cp1251 = flag1;
        AppState.waitForStop();
        if(Settings.text != null)
            AppState.finishDownload(true);
    }

    public final String readAscii(InputStream inputstream, int i, int j)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int k = 0;
        try
        {
            if(i > 0 && inputstream.skip(i) != i)
                return "";
            byte abyte0[] = new byte[j];
            int l = inputstream.read(abyte0, 0, j);
            for(; k < l; k++)
                stringbuffer.append((char)abyte0[k]);

        }
        catch(IOException ioexception) { }
        catch(OutOfMemoryError outofmemoryerror) { }
        return stringbuffer.toString();
    }

    public final String readUtf8(InputStream inputstream, int i, int j)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int k = 0;
        try
        {
            if(i > 0 && inputstream.skip(i) != i)
                return "";
            int l;
            while((l = inputstream.read()) > 0 && k++ < j)
            {
                if(l == 10 || l == 13)
                {
                    stringbuffer.append('\n');
                    continue;
                }
                int i1;
                switch((i1 = l & 0xff) >> 4)
                {
                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    stringbuffer.append((char)i1);
                    break;

                case 12: // '\f'
                case 13: // '\r'
                    int k1;
                    if(((k1 = inputstream.read()) & 0xc0) == 128)
                        stringbuffer.append((char)((i1 & 0x1f) << 6 | k1 & 0x3f));
                    else
                        return stringbuffer.toString();
                    break;

                case 14: // '\016'
                    int l1 = inputstream.read();
                    int j2 = inputstream.read();
                    if((l1 & 0xc0) == 128 && (j2 & 0xc0) == 128)
                        stringbuffer.append((char)((i1 & 0xf) << 12 | (l1 & 0x3f) << 6 | j2 & 0x3f));
                    else
                        return stringbuffer.toString();
                    break;

                default:
                    return stringbuffer.toString();
                }
            }
        }
        catch(IOException ioexception) { }
        catch(OutOfMemoryError outofmemoryerror) { }
        return stringbuffer.toString();
    }

    public final String readCp1251(InputStream inputstream, int i, int j)
    {
        StringBuffer stringbuffer = new StringBuffer();
        int k = 0;
        try
        {
            if(i > 0 && inputstream.skip(i) != i)
                return "";
            int l;
            while((l = inputstream.read()) > 0 && k++ < j)
            {
                char c;
                byte byte0 = (byte)l;
                if((c = (char)(byte0 < 0 ? byte0 != -65 ? byte0 != -81 ? byte0 != -86 ? byte0 != -70 ? byte0 != -72 ? byte0 != -88 ? 1024 | (byte0 & 0x7f) - 48 : 1025 : 1105 : 1108 : 1028 : 1031 : 1111 : byte0)) > '\031')
                {
                    stringbuffer.append(c);
                    continue;
                }
                if(c == '\n' || c == '\r')
                    stringbuffer.append('\n');
            }
        }
        catch(IOException ioexception) { }
        catch(OutOfMemoryError outofmemoryerror) { }
        return stringbuffer.toString();
    }

    public final byte[] encodeCp1251(char ac[])
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        char ac1[] = ac;
        int i = ac.length;
        for(int j = 0; j < i;)
        {
            char c = ac1[j];
            byte byte0;
            if(c > '\0' && c < '\200')
                byte0 = (byte)c;
            else
            if(c == '\u0401')
                byte0 = -88;
            else
            if(c == '\u0404')
                byte0 = -86;
            else
            if(c == '\u0407')
                byte0 = -81;
            else
            if(c == '\u0451')
                byte0 = -72;
            else
            if(c == '\u0454')
                byte0 = -70;
            else
            if(c == '\u0457')
                byte0 = -65;
            else
                byte0 = (byte)((byte)c + 176);
            dataoutputstream.write(byte0);
            j++;
        }

        return bytearrayoutputstream.toByteArray();
    }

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
            if(AppState.pendingQueue.size() == 0)
            {
                openSelected(list);
                return;
            }
            if((selectedName.equals("..")))
            {
                goUp();
                return;
            }
            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(selectedName).toString());
            if(!isSafeName(selectedName) && (!selectedName.equals("..")))
            {
                AppState.statusText = (new StringBuffer()).append(AppState.statusText).append(selectedName).toString();
                enterDirectory();
                return;
            }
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
            if(command == viewerCommand && (!selectedName.equals("..")))
            {
                if(worker == null && isSafeName(selectedName))
                    if(AppState.app != null)
                        startTask(29);
                return;
            }
            if(command == backCommand)
            {
                if(mode == 1)
                    owner.downloadController.applyFileName(null);
                else
                    AppState.setDisplay(parentScreen);
                return;
            }
            if(command == leftCommand)
            {
                if(mode == 1)
                {
                    owner.downloadController.applyFileName(AppState.statusText);
                    return;
                }
                if(mode == 3)
                {
                    flag = true;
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
                flag = false;
                startTask(27);
                return;
            }
            if(command == newFolderCommand)
            {
                pendingAction = 7;
                showNewFolderBox();
                return;
            }
            if(command == renameCommand && (!selectedName.equals("..")))
            {
                pendingAction = 8;
                renameWithSlash = StringUtil.endsWithChar(selectedName, '/');
                showTextBox(selectedName);
                return;
            }
            if(command == deleteCommand && (!selectedName.equals("..")))
            {
                pendingAction = 6;
                showAlert(selectedName, ImageScaler.text(156), ImageScaler.text(245));
                return;
            }
            if(command == copyCommand && (!selectedName.equals("..")))
            {
                if(StringUtil.endsWithChar(selectedName, '/'))
                    return;
                pendingAction = 4;
                AppState.showAlert("", ImageScaler.text(252), currentList);
                sourcePath = (new StringBuffer()).append("/").append(AppState.statusText).append(selectedName).toString();
                list.addCommand(cancelTransferCommand);
                return;
            }
            if(command == moveCommand && (!selectedName.equals("..")))
            {
                if(StringUtil.endsWithChar(selectedName, '/'))
                    return;
                pendingAction = 5;
                AppState.showAlert("", ImageScaler.text(252), currentList);
                sourcePath = (new StringBuffer()).append("/").append(AppState.statusText).append(selectedName).toString();
                list.addCommand(cancelTransferCommand);
                return;
            }
            if(command == cancelTransferCommand)
            {
                // pasted where the file already is: nothing to do (a copy onto itself would lose it)
                if((pendingAction == 4 || pendingAction == 5) && sourcePath.equals((new StringBuffer()).append("/").append(AppState.statusText).append(StringUtil.baseName(sourcePath)).toString()))
                    pendingAction = 0;
                if(pendingAction == 5)
                    startTask(5);
                else
                if(pendingAction == 4)
                    startTask(4);
                pendingAction = 0;
                list.removeCommand(cancelTransferCommand);
                refresh();
                return;
            }
            if(command == viewCommand)
            {
                if(worker != null)
                    return;
                pendingAction = 10;
                if((selectedName.equals("..")))
                    fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).toString());
                else
                    fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(selectedName).toString());
                startTask(10);
                return;
            }
            if(command == openCommand || command == openUtf8Command || command == openCp1251Command && (!(selectedName.equals(".."))))
            {
                if(worker != null)
                    return;
                if(isSafeName(selectedName) && AppState.app != null)
                    setModes(command == openUtf8Command, command == openCp1251Command);
                return;
            }
            if(command == okCommand)
            {
                if(choiceGroup != null)
                {
                    fileSystem.setHidden(choiceGroup.isSelected(0));
                    fileSystem.setWritable(!choiceGroup.isSelected(1));
                    choiceGroup = null;
                    pendingAction = 0;
                } else
                {
                    int i = 0;
                    String s = "";
                    if(textBox != null)
                    {
                        if((s = textBox.getString()).length() > (i = 32))
                            s = s.substring(0, i);
                        if((pendingAction == 7 || renameWithSlash) && (!StringUtil.endsWithChar(s, '/')))
                            s = (new StringBuffer()).append(s).append("/").toString();
                    }
                    switch(pendingAction)
                    {
                    case 22: // '\026'
                        pendingName = (new StringBuffer()).append(StringUtil.toSafeName(s)).append(".oms").toString();
                        fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(pendingName).toString());
                        if(fileSystem.exists())
                            showAlert(pendingName, ImageScaler.text(273), ImageScaler.text(272));
                        else
                            commandAction(yesCommand, currentList);
                        return;

                    case 26: // '\032'
                        if(data != null && size != -1)
                        {
                            if((pendingName = StringUtil.toSafeName(s)).indexOf('.') == -1)
                                pendingName = (new StringBuffer()).append(pendingName).append(".txt").toString();
                            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(pendingName).toString());
                            if(fileSystem.exists())
                                showAlert(pendingName, ImageScaler.text(273), ImageScaler.text(272));
                            else
                                commandAction(yesCommand, currentList);
                        }
                        return;

                    case 24: // '\030'
                        if(owner.cacheScreen == null || owner.cacheScreen.urlBox == null)
                            return;
                        pendingName = (new StringBuffer()).append(StringUtil.toSafeName(s)).append(".key").toString();
                        fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(pendingName).toString());
                        text = owner.cacheScreen.urlBox.getString();
                        if(fileSystem.exists())
                            showAlert(pendingName, ImageScaler.text(273), ImageScaler.text(272));
                        else
                            commandAction(yesCommand, currentList);
                        return;

                    case 31: // '\037'
                        pendingName = (new StringBuffer()).append(StringUtil.toSafeName(s)).append(".col").toString();
                        fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(pendingName).toString());
                        if(fileSystem.exists())
                            showAlert(pendingName, ImageScaler.text(273), ImageScaler.text(272));
                        else
                            commandAction(yesCommand, currentList);
                        return;

                    case 32: // ' '
                        if((data = AppState.app.page.getImageData(Renderer.imageIndex)) != null && data.length > 0)
                        {
                            String s1;
                            if(!(s1 = getExtension(data)).equals(""))
                            {
                                pendingName = (new StringBuffer()).append(StringUtil.toSafeName(s)).append(s1).toString();
                                fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(pendingName).toString());
                                pendingAction = 32;
                                if(fileSystem.exists())
                                    showAlert(pendingName, ImageScaler.text(273), ImageScaler.text(272));
                                else
                                    commandAction(yesCommand, currentList);
                            }
                            return;
                        }
                        break;

                    case 10: // '\n'
                        pendingAction = 0;
                        AppState.setDisplay(currentList);
                        return;

                    case 7: // '\007'
                        newName = s;
                        fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(newName).toString());
                        if(!fileSystem.exists())
                        {
                            startTask(7);
                            return;
                        }
                        AppState.statusText = (new StringBuffer()).append(AppState.statusText).append(newName).toString();
                        enterDirectory();
                        return;

                    case 8: // '\b'
                        if(AppState.traceLevel == 1)
                        {
                            pendingName = (new StringBuffer()).append("/").append(AppState.statusText).append(s).toString();
                            fileSystem.setPath(pendingName);
                        } else
                        {
                            pendingName = s;
                            fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(pendingName).toString());
                        }
                        boolean flag = fileSystem.exists();
                        fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(selectedName).toString());
                        if(flag)
                            showAlert(pendingName, ImageScaler.text(273), ImageScaler.text(272));
                        else
                            commandAction(yesCommand, currentList);
                        return;

                    default:
                        break;
                    }
                }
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
                if(pendingAction == 6)
                {
                    fileSystem.setPath((new StringBuffer()).append("/").append(AppState.statusText).append(selectedName).toString());
                    startTask(6);
                    pendingAction = 0;
                    refresh();
                    return;
                }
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
            if(command == dismissCommand)
            {
                fileSystem.setDismissed(true);
                if(currentList != null)
                    currentList.removeCommand(dismissCommand);
                startTask(20);
                pendingAction = 0;
            }
        }
    }
}
