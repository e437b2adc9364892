/*
 * Builds the download settings form and the progress screens, and does the HTTP side of a
 * download. The user fills in a URL and a target path on settingsForm, and commandAction reads
 * them back on every command. The start command creates a platform-specific DownloadControl in
 * transfer, which gets this screen, and starts it with the path. openConnection follows redirects,
 * returns the final connection, sets the transfer's path and records history. showProgress and
 * showRetryAlert build the progress and confirmation screens. probeUrl follows redirects the same
 * way on its own thread but only shows the final response headers in an alert.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class DownloadScreen implements CommandListener, ItemStateListener
{
  /**
   * Rough traffic counters shared by all instances: each request or response adds a fixed estimate
   * plus the lengths of the header values involved, not measured bytes.
   */
  public static int receivedBytes = 0, sentBytes = 0;
  /**
   * In this class it is only ever cleared: when a retry alert is answered, or when showRetryAlert
   * finds there is enough space.
   */
  public static boolean alertPending = false;
  /**
   * Shown on Back and when a download runs in background mode; it is never assigned in this class.
   */
  public static Displayable mainScreen;
  /**
   * Created on the first start by createTransfer from AppState.platform. The progress, connection
   * and alert-answer code uses it directly, so it must be set before those run.
   */
  DownloadControl transfer;
  public Form settingsForm;
  private TextField urlField, pathField;
  private ChoiceGroup saveOptions;
  /**
   * Static so the checkbox state survives when buildForm recreates the form; when false,
   * openConnection leaves the transfer's path alone and probeUrl leaves the path field alone.
   */
  static boolean rememberOutput = true;
  /**
   * Exists only when the platform is neither 1 nor 4; its single checkbox is read as the resume
   * flag when a download starts.
   */
  private ChoiceGroup refererOptions;
  private TextField refererField;
  /**
   * Two checkboxes: index 0 is copied to AppState.interactive and index 1 to
   * AppState.backgroundMode.
   */
  private ChoiceGroup flagOptions;

  private Command startCommand =    new Command(ImageScaler.text(178), Command.SCREEN, 1);
  private Command menuCommand =     new Command(ImageScaler.text(179), Command.SCREEN, 2);
  private Command downloadCommand = new Command(ImageScaler.text(180), Command.SCREEN, 3);
  private Command historyCommand =  new Command(ImageScaler.text(181), Command.SCREEN, 4);
  public Command backCommand =      new Command(ImageScaler.text(151), Command.BACK,   5);
  private Command saveCommand =     new Command(ImageScaler.text(304), Command.SCREEN, 6);
  private Command loadCommand =     new Command(ImageScaler.text(305), Command.SCREEN, 7);
  public Form progressForm;
  private Command cancelCommand =   new Command(ImageScaler.text(149), Command.OK,     1);

  /**
   * Target of the next request; during redirects it holds the raw Location value, which may be
   * relative until openConnection or probeUrl resolves it.
   */
  private String typedUrl = "";
  /**
   * Absolute URL of the latest request; restoreForm copies it back into typedUrl and the URL
   * field.
   */
  public String currentUrl = "";
  /**
   * Set from Accept-Ranges only by probeUrl; openConnection resets it to true without checking.
   */
  public boolean rangeSupported;
  public int responseCode;
  public String acceptRangesHeader = null;


  /**
   * Only cleared in this class, when the progress screen is left by abort or return.
   */
  public static boolean busy = false;
  /**
   * Recreated by each showRetryAlert call; commandAction compares commands by identity, so only
   * those of the latest alert are recognised.
   */
  private Command yesCommand, noCommand;
  /**
   * Directory put in front of derived file names; commandAction recomputes it from the path field
   * before handling any command.
   */
  private String basePath = "";

  /**
   * Flat vector of pairs, URL at an even index and its file path at the next odd one, newest pair
   * first; static so it is loaded once and shared.
   */
  public static Vector history = null;
  /**
   * Commands of the history list built by the history command.
   */
  private Command selectCommand =   new Command(ImageScaler.text(149), Command.SCREEN, 1);
  private Command closeCommand =    new Command(ImageScaler.text(155), Command.BACK,   1);
  private Command deleteCommand =   new Command(ImageScaler.text(182), Command.SCREEN, 2);
  private Command infoCommand =     new Command(ImageScaler.text(183), Command.SCREEN, 3);


  /**
   * Commands of the progress form, handled by the listener installed in showProgressForm.
   */
  final Command returnCommand = new Command(ImageScaler.text(151), Command.SCREEN, 1);
  final Command stopCommand =   new Command(ImageScaler.text(205), Command.SCREEN, 2);
  final Command abortCommand =  new Command(ImageScaler.text(206), Command.BACK,   0);
  private AppState owner;


  /**
   * Only clears the global downloading flag; the form itself is built later by refresh.
   */
  public DownloadScreen(AppState owner)
  {
    this.owner = owner;
    AppState.downloading = false;
    currentUrl = "";
  }


  /**
   * Rebuilds the settings form on each call. History is created and loaded only when it is still
   * null, and never on platforms 0 and 4.
   */
  public final void refresh()
  {
    buildForm();
    if(AppState.platform != 0 && AppState.platform != 4)
    {
      if(history == null)
      {
        history = new Vector();
        ImageScaler.loadHistory();
      }
    }
  }


  /**
   * Creates fresh items on every call, so earlier field contents are lost until restoreForm
   * refills them. The default path prefix depends on the platform and, on platform 3, on
   * AppState.progressCounter; a nonempty AppState.currentPath replaces that default as basePath.
   */
  private void buildForm()
  {
    urlField = new TextField(ImageScaler.text(189), "", 1024, TextField.URL);

    saveOptions = new ChoiceGroup("", Choice.MULTIPLE);
    saveOptions.append(ImageScaler.text(367), null);
    saveOptions.setSelectedIndex(0, rememberOutput);

    pathField = new TextField(ImageScaler.text(190), "", 1024, TextField.ANY);

    // Platform 4 gets no referer field, no option checkboxes, no item listener and no start, menu
    // or history commands.
    if(AppState.platform != 4)
    {
      refererField = new TextField("Referer", "", 1024, TextField.URL);
    }

    String modeName = "";
    if(AppState.platform == 1)
    {
      modeName = "Moto";
      pathField.setString("a/");
      basePath = AppState.currentPath.equals("")? "a/": AppState.currentPath;
    }
    else if(AppState.platform == 2)
    {
      modeName = "Siem";
      pathField.setString("0:/");
      basePath = AppState.currentPath.equals("")? "0:/": AppState.currentPath;
    }
    else if(AppState.platform == 3)
    {
      modeName = "SUN";

      if(AppState.progressCounter == 1)
      {
        pathField.setString("c/");
        basePath = AppState.currentPath.equals("")? "c/": AppState.currentPath;
      }
      else if(AppState.progressCounter == 2)
      {
        pathField.setString("0:/");
        basePath = AppState.currentPath.equals("")? "0:/": AppState.currentPath;
      }
      else
      {
        pathField.setString("c:/");
        basePath = AppState.currentPath.equals("")? "c:/": AppState.currentPath;
      }
    }
    else if(AppState.platform == 4)
    {
      modeName = "rms";
    }

    settingsForm = new Form(new StringBuffer().append(ImageScaler.text(191)).append(modeName).toString());

    settingsForm.append(urlField);
    settingsForm.append(saveOptions);
    settingsForm.append(pathField);
    if(AppState.platform != 4)
    {
      settingsForm.append(refererField);
      // Platform 1 gets no resume checkbox; commandAction forces resume off there.
      if(AppState.platform != 1)
      {
        refererOptions  = new ChoiceGroup(ImageScaler.text(192), Choice.MULTIPLE);
        refererOptions.append(ImageScaler.text(193), null);
        settingsForm.append(refererOptions);
      }
      flagOptions = new ChoiceGroup(ImageScaler.text(197), Choice.MULTIPLE);
      flagOptions.append(ImageScaler.text(198), null);
      flagOptions.append(ImageScaler.text(199), null);
      settingsForm.append(flagOptions);
      settingsForm.addCommand(menuCommand);
      settingsForm.addCommand(startCommand);
      settingsForm.addCommand(historyCommand);
      // Registered only off platform 4, so typing a URL updates the path field only on those
      // platforms.
      settingsForm.setItemStateListener(this);
    }

    // Save and load copy the URL field to and from ClipStore.clipboard.
    if(AppState.useCache)
    {
      settingsForm.addCommand(saveCommand);
      settingsForm.addCommand(loadCommand);
    }

    settingsForm.addCommand(downloadCommand);
    settingsForm.addCommand(backCommand);
    settingsForm.setCommandListener(this);
  }


  /**
   * waiting shows an empty form before any sizes are known. Otherwise speed is bytes per second
   * since startBytes: 300000 bytes with startBytes 100000 after 4000 ms gives 1000*200000/4000 =
   * 50000.
   */
  public final void showProgress(boolean waiting, boolean sizeOnly,
                                 long start, long total, long bytes, long startBytes)
  {
    if(waiting)
    {
      showProgressForm(true, "", ImageScaler.text(200), "", "", 0, 0);
    }
    else
    {
      long speed = 0;

      // With sizeOnly, only a label and a gauge are shown; the gauge max is the total in
      // kilobytes, or a placeholder when total is not positive.
      if(sizeOnly)
      {
        if(total > 0)
        {
          long totalKb = total/1024;

          showProgressForm(false, "", new StringBuffer().append(ImageScaler.text(201)).append(totalKb).append(ImageScaler.text(159)).toString(), "", "", (int)totalKb, 0);
        }
        else
        {
          showProgressForm(false, "", new StringBuffer().append(ImageScaler.text(201)).append("?").toString(), "", "", 0, 0);
        }
        return;
      }
      else
      {
        long totalKb = total/1024;
        long doneKb = bytes/1024;

        long now = System.currentTimeMillis();
        long elapsed = now - start;

        // A zero elapsed time would divide by zero, so speed then stays 0.
        if(elapsed != 0)
        {
          speed = (int)(1000 * (bytes - startBytes)/elapsed);
        }

        if(totalKb > 0)
        {
          // Remaining seconds are remaining kilobytes times 1024 over bytes per second: total 500
          // KB, done 200 KB, speed 51200 gives 1024*300/51200 = 6. With speed 0 the remaining byte
          // count itself is used as seconds.
          long remaining = (speed != 0)? 1024 * (totalKb - doneKb)/speed: 1024 * (totalKb - doneKb);

          // The absolute value keeps the minutes:seconds text positive when done exceeds total;
          // 125 seconds shows as 2:05.
          long absRemaining = Math.abs(remaining);
          long minutes = absRemaining/60;
          long seconds = absRemaining%60;

          // The percentage is integer division of kilobytes, so 200 of 500 KB shows 40%.
          showProgressForm(false,
                           new StringBuffer().append(100*doneKb/totalKb).append("%").toString(),
                           new StringBuffer().append(doneKb).append(ImageScaler.text(159)).append("/").append(totalKb).append(ImageScaler.text(159)).toString(),
                           new StringBuffer().append(ImageScaler.text(202)).append(minutes).append(":").append(seconds < 10? "0": "").append(seconds).toString(),
                           new StringBuffer().append(ImageScaler.text(203)).append(speed).append(ImageScaler.text(204)).toString(),
                           (int)totalKb, (int)doneKb);
          return;
        }
        else
        {
          // Unknown size: the gauge gets totalKb, zero or negative, which showProgressForm
          // replaces with a maximum of 1 and value 0.
          showProgressForm(false, "",
                           new StringBuffer().append(doneKb).append(ImageScaler.text(159)).toString(),
                           new StringBuffer().append(ImageScaler.text(203)).append(speed).append(ImageScaler.text(204)).toString(),
                           "", (int)totalKb, 0);
          return;
        }
      }
    }
  }


  /**
   * Builds a new form on every update instead of changing existing items. The first item is the
   * base name of the transfer's path. A cancelled transfer gets a marked title and only the return
   * command; otherwise stop, abort and, in background mode, return are offered along with the two
   * text lines.
   */
  private void showProgressForm(boolean hideRange,
                                String title,
                                String gaugeLabel,
                                String firstLine,
                                String secondLine,
                                int maxValue,
                                int value)
  {
    progressForm = new Form(new StringBuffer().append(ImageScaler.text(207)).append(title).toString());

    progressForm.append(StringUtil.baseName(transfer.getPath()));
    // A gauge maximum must be positive, so 0 or less becomes 1.
    progressForm.append(new Gauge(gaugeLabel, false, maxValue > 0? maxValue: 1, value));

    if(transfer.isCancelled())
    {
      progressForm.setTitle(new StringBuffer().append(ImageScaler.text(207)).append(title).append(ImageScaler.text(208)).toString());
      progressForm.addCommand(returnCommand);
    }
    else
    {
      progressForm.addCommand(stopCommand);
      if(AppState.backgroundMode)
      {
        progressForm.addCommand(returnCommand);
      }
      progressForm.addCommand(abortCommand);

      if(!firstLine.equals(""))
      {
        StringItem item = new StringItem(new StringBuffer().append(firstLine).append("\n").toString(), "");
        item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        progressForm.append(item);
      }
      StringItem item = new StringItem(secondLine, "");
      item.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      progressForm.append(item);
    }

    // The range-support line is shown on every call except the waiting one.
    if(!hideRange)
    {
      progressForm.append(new StringItem(ImageScaler.text(209), rangeSupported? ImageScaler.text(152): ImageScaler.text(153)));
    }

    progressForm.setCommandListener(this);
    // A displayable keeps one listener, so this one handles progress commands: stop only cancels,
    // abort also closes streams, stops the transfer and returns to settings, and return goes to
    // the main screen in background mode, or to settings once the transfer has finished.
    progressForm.setCommandListener(new CommandListener()
    {
      public final void commandAction(Command command, Displayable d)
      {
        if(command == stopCommand)
        {
          transfer.cancel();
          AppState.backgroundMode = false;
        }
        else if(command == abortCommand)
        {
          transfer.cancel();
          transfer.closeStreams();
          transfer.stop();
          busy = false;
          AppState.backgroundMode = false;
          AppState.setDisplay(settingsForm);
        }
        else if(command == returnCommand)
        {
          busy = false;
          if(AppState.backgroundMode)
          {
            AppState.setDisplay(mainScreen);
          }
          else
          {
            if(transfer.isFinished())
            {
              AppState.setDisplay(settingsForm);
            }
          }
        }
      }
    });

    AppState.setDisplay(progressForm);
  }


  /**
   * Leaves only the return command on the current progress form; progressForm must already exist.
   */
  public final void restoreProgressCommands()
  {
    progressForm.removeCommand(stopCommand);
    progressForm.removeCommand(abortCommand);
    progressForm.addCommand(returnCommand);
  }


  /**
   * Puts the chosen directory in front of the current file name, or in front of the name taken
   * from the typed URL when the path is empty. A null directory only returns to the form.
   */
  public final void applyFileName(String directory)
  {
    AppState.setDisplay(settingsForm);
    if(directory == null)
    {
      return;
    }

    // Keeps only the name part of the existing path, or of the typed URL when the path is empty,
    // after the new directory.
    if(!pathField.getString().equals(""))
    {
      pathField.setString(new StringBuffer().append(directory).append(StringUtil.stripQuery(StringUtil.baseName(pathField.getString()))).toString());
    }
    else
    {
      pathField.setString(new StringBuffer().append(directory).append(StringUtil.stripQuery(StringUtil.baseName(typedUrl))).toString());
    }
  }


  /**
   * Keeps the path field in step with the URL being typed, basePath plus the URL's last name with
   * its query stripped, except on platform 0.
   */
  public final void itemStateChanged(Item item)
  {
    if(item.equals(urlField))
    {
      currentUrl = urlField.getString();
      typedUrl = currentUrl;

      if(AppState.platform != 0)
      {
        pathField.setString(new StringBuffer().append(basePath).append(StringUtil.stripQuery(StringUtil.baseName(typedUrl))).toString());
      }
    }
  }


  /**
   * Refills the rebuilt form from saved state: URL from currentUrl, referer from the app's current
   * page URL when one exists, flags from AppState, then the path from basePath and the URL's name.
   */
  public final void restoreForm()
  {
    typedUrl = currentUrl;
    urlField.setString(typedUrl);

    if(AppState.platform != 4)
    {
      // Each link of the chain is checked so a missing app or empty page leaves the referer blank.
      if(AppState.app != null &&
         AppState.app.page != null &&
         !AppState.app.page.isEmpty())
      {
        String currentReferrer = AppState.app.page.getUrl();
        refererField.setString(currentReferrer);
      }
      else
      {
        refererField.setString("");
      }

      flagOptions.setSelectedIndex(0, AppState.interactive);
      flagOptions.setSelectedIndex(1, AppState.backgroundMode);
    }
    pathField.setString(new StringBuffer().append(basePath).append(StringUtil.stripQuery(StringUtil.baseName(typedUrl))).toString());

    AppState.setDisplay(settingsForm);
    Backlight.keepBacklightOn();
  }


  /**
   * freeSpace and total both -1 means a generic yes/no question. Otherwise, freeSpace at or past
   * total means there is room enough, and the alert is skipped and the pending flag cleared.
   */
  public final void showRetryAlert(int freeSpace, long total, boolean resumable)
  {
    Alert alert = new Alert(ImageScaler.text(215), "", null, AlertType.CONFIRMATION);
    alert.setTimeout(Alert.FOREVER);

    // Created on every path but added only for the generic question and the resumable case.
    yesCommand = new Command(ImageScaler.text(152), Command.OK, 0);
    alert.setCommandListener(this);

    String msg;

    if((freeSpace == -1) && (total == -1))
    {
      alert.setTitle(ImageScaler.text(273));
      alert.addCommand(yesCommand);
      noCommand = new Command(ImageScaler.text(153), Command.CANCEL, 1);
      msg = new StringBuffer().append(ImageScaler.text(272)).toString();
    }
    else
    {
      if(freeSpace >= total)
      {
        alertPending = false;
        return;
      }

      // Without resume, the single button is noCommand with an OK type, so the only answer
      // deactivates the transfer and returns to settings.
      if(resumable == false)
      {
        msg = new StringBuffer().append(ImageScaler.text(210)).append("\n")
                                .append(ImageScaler.text(211)).append(freeSpace).append("\n")
                                .append(ImageScaler.text(212)).append(total).toString();
        noCommand = new Command(ImageScaler.text(149), Command.OK, 0);
      }
      else
      {
        msg = new StringBuffer().append(ImageScaler.text(213)).append("\n")
                                .append(ImageScaler.text(211)).append(freeSpace).append("\n")
                                .append(ImageScaler.text(212)).append(total).append("\n")
                                .append(ImageScaler.text(214)).toString();
        alert.addCommand(yesCommand);
        noCommand = new Command(ImageScaler.text(153), Command.CANCEL, 1);
      }
    }
    alert.addCommand(noCommand);

    alert.setString(msg);
    AppState.setDisplay(alert);

    Backlight.keepBacklightOn();
  }


  /**
   * Platforms 1, 2 and 3 each get their own downloader; any other value leaves transfer as it was,
   * and the start command then returns when it is still null. A failing constructor is reported in
   * an alert and transfer reset to null.
   */
  private void createTransfer()
  {
    try
    {
      switch(AppState.platform)
      {
        case 1:
          transfer = new FileDownloader(this);
          break;

        case 2:
          transfer = new DownloadTask(this);
          break;

        case 3:
          transfer = new HttpDownloader(this);
          break;
      }
    }
    catch(Exception e)
    {
      AppState.showAlert("", new StringBuffer().append(ImageScaler.text(262)).append(e).append(ImageScaler.text(263)).toString(), settingsForm);
      transfer = null;
    }
  }


  /**
   * Sends cookie, referer and user agent, follows redirects, then reopens the final URL. Returns
   * null on an I/O error, on cancellation, after too many redirects or when Location is missing.
   * Only a non-null result updates the transfer path and history.
   */
  public final HttpConnection openConnection()
  {
    HttpConnection connection = null;
    rangeSupported = true;
    acceptRangesHeader = null;

    String fileName = "";
    String cookie = null;
    String contentDisposition = null;
    String referer;
    int redirect = 0;

    currentUrl = typedUrl;
    try
    {
      do
      {
        referer = currentUrl;
        // A nonempty referer field wins; otherwise the current URL is sent as referer.
        if((refererField != null) && ((referer = refererField.getString()).equals("")))
        {
          referer = currentUrl;
        }

        // After a redirect the previous URL becomes the referer, overriding the field.
        if(redirect > 0)
        {
          referer = currentUrl;

          // relative redirect targets are resolved against the current URL, "/..." against its host
          if(typedUrl.indexOf("://") == -1)
          {
            typedUrl = new StringBuffer().append(StringUtil.startsWithChar(typedUrl, '/') ? StringUtil.siteRoot(currentUrl) : StringUtil.parentPath(currentUrl)).append(typedUrl).toString();
          }
          currentUrl = typedUrl;
        }

        connection = (HttpConnection)Connector.open(currentUrl, Connector.READ_WRITE, true);
        if(connection == null)
        {
          break;
        }
        // approximate traffic accounting
        sentBytes += 220 + currentUrl.length();

        if(cookie != null)
        {
          connection.setRequestProperty("Cookie", cookie);
          sentBytes += 10 + cookie.length();
        }

        if(referer != null)
        {
          connection.setRequestProperty("Referer", referer);
          sentBytes += 11 + referer.length();
        }

        // An unset user agent is replaced once by a fixed default and reused afterwards.
        if((ImageScaler.userAgent == null) || (ImageScaler.userAgent.equals("")))
        {
          ImageScaler.userAgent = "Opera/8.50 (Win32; U)";
        }
        connection.setRequestProperty("User-Agent", ImageScaler.userAgent);
        sentBytes += 14 + ImageScaler.userAgent.length();

        // Counts requests, so it is 1 after the first one.
        redirect++;

        // Checked before the response is read, so a cancel during redirects stops the chain and
        // returns null.
        if(transfer.isCancelled() == true)
        {
          connection.close();
          connection = null;
          break;
        }
        // The cookie of this response goes with the next request in the chain; a response without
        // Set-Cookie clears it.
        if((cookie = connection.getHeaderField("Set-Cookie")) != null)
        {
          receivedBytes += 14 + cookie.length();
        }

        responseCode = connection.getResponseCode();
        receivedBytes += 150;

        if((responseCode == HttpConnection.HTTP_TEMP_REDIRECT) || (responseCode == HttpConnection.HTTP_MOVED_TEMP) || (responseCode == HttpConnection.HTTP_MOVED_PERM))
        {
          typedUrl = connection.getHeaderField("Location");
          if(typedUrl != null)
          {
            receivedBytes += typedUrl.length();
          }

          connection.close();

          // At most four redirects are followed. After the fifth response, or when Location is
          // missing, the loop exits with no connection.
          if((typedUrl != null) && (redirect < 5))
          {
            continue;
          }
          connection = null;
        }
        else
        {
          contentDisposition = connection.getHeaderField("Content-Disposition");
          connection.close();

          // The header connection was closed, so a fresh one is opened for the body; it carries
          // only the user agent, not cookie, referer or Range.
          connection = (HttpConnection)Connector.open(currentUrl, Connector.READ_WRITE, true);
          sentBytes += 220 + currentUrl.length();
          connection.setRequestProperty("User-Agent", ImageScaler.userAgent);
          sentBytes += 14 + ImageScaler.userAgent.length();
        }
        break;
      }
      while(true);
    }
    catch(IOException e) {connection = null;}

    if(connection != null)
    {
      // A Content-Disposition name takes precedence over the URL's name; neither is applied when
      // rememberOutput is off.
      if(!(fileName = extractFileName(contentDisposition)).equals("") && (rememberOutput == true))
      {
        transfer.setPath(new StringBuffer().append(basePath).append(fileName).toString());
      }
      else if(rememberOutput == true)
      {
        transfer.setPath(new StringBuffer().append(basePath).append(StringUtil.stripQuery(StringUtil.baseName(currentUrl))).toString());
      }

      addToHistory();
    }
    return connection;
  }


  /**
   * Takes everything after filename=, strips one pair of surrounding quotes, turns backslashes
   * into slashes and keeps the name part. For filename="a.zip" the quotes go and a.zip remains. A
   * missing header or marker gives "".
   */
  private String extractFileName(String contentDisposition)
  {
    String fileName = "";

    if(contentDisposition != null)
    {
      int startIndex = contentDisposition.indexOf("filename=");
      if(startIndex != -1)
      {
        fileName = contentDisposition.substring(startIndex + 9);
      }
      if(StringUtil.startsWithChar(fileName, '"') && StringUtil.endsWithChar(fileName, '"'))
      {
        fileName = fileName.substring(1, fileName.length()-1);
      }
      if(!fileName.equals(""))
      {
        fileName = StringUtil.stripQuery(StringUtil.baseName(fileName.replace('\\', '/')));
      }
      // A bare . or .. is dropped so it is never appended to basePath as a file name.
      if(fileName.equals(".") || fileName.equals(".."))
      {
        fileName = "";
      }
    }

    return fileName;
  }


  /**
   * Runs on its own thread from the download command. Follows up to ten redirects with the same
   * headers as openConnection plus Range, sets rangeSupported from Accept-Ranges and shows the
   * final URL, file name and response headers in an alert. Any failure shows an error alert
   * instead. The connection is closed in finally.
   */
  final void probeUrl()
  {
    HttpConnection connection = null;
    rangeSupported = true;
    acceptRangesHeader = null;

    String contentDisposition = null;
    String cookie = null;
    String referer;

    currentUrl = typedUrl;
    try
    {
      int redirect = 0;
      do
      {
        referer = currentUrl;

        if((refererField != null) && ((referer = refererField.getString()).equals("")))
        {
          referer = currentUrl;
        }

        if(redirect > 0)
        {
          referer = currentUrl;
          // relative redirect targets are resolved against the current URL, "/..." against its host
          if(typedUrl.indexOf("://") == -1)
          {
            typedUrl = new StringBuffer().append(StringUtil.startsWithChar(typedUrl, '/') ? StringUtil.siteRoot(currentUrl) : StringUtil.parentPath(currentUrl)).append(typedUrl).toString();
          }
          currentUrl = typedUrl;
        }

        connection = (HttpConnection)Connector.open(currentUrl, Connector.READ_WRITE, true);
        if(connection == null)
        {
          // A null connection becomes an exception so the catch shows the error alert.
          throw new Exception();
        }
        sentBytes += 220 + currentUrl.length();

        if(cookie != null)
        {
          connection.setRequestProperty("Cookie", cookie);
          sentBytes += 10 + cookie.length();
        }

        if(referer != null)
        {
          connection.setRequestProperty("Referer", referer);
          sentBytes += 11 + referer.length();
        }

        if((ImageScaler.userAgent == null) || (ImageScaler.userAgent.equals("")))
        {
          ImageScaler.userAgent = "Opera/8.50 (Win32; U)";
        }
        connection.setRequestProperty("User-Agent", ImageScaler.userAgent);
        sentBytes += 14 + ImageScaler.userAgent.length();
        // Asking for bytes from zero onward makes the server answer with its Accept-Ranges header
        // when it supports ranges.
        connection.setRequestProperty("Range", "bytes=0-");

        redirect++;

        acceptRangesHeader = connection.getHeaderField("Accept-Ranges");
        // A missing header counts as unsupported, as does NONE in any letter case.
        rangeSupported = ((acceptRangesHeader != null) && (!acceptRangesHeader.toUpperCase().equals("NONE")));

        if((cookie = connection.getHeaderField("Set-Cookie")) != null)
        {
          receivedBytes += 14 + cookie.length();
        }

        responseCode = connection.getResponseCode();
        receivedBytes += 150;

        if((responseCode == HttpConnection.HTTP_TEMP_REDIRECT) || (responseCode == HttpConnection.HTTP_MOVED_TEMP) || (responseCode == HttpConnection.HTTP_MOVED_PERM))
        {
          typedUrl = connection.getHeaderField("Location");
          if(typedUrl != null)
          {
            receivedBytes += typedUrl.length();
          }
          connection.close();

          // redirect counts requests, so the chain stops when the eleventh response is also a
          // redirect.
          if((typedUrl == null) || (redirect > 10))
          {
            break;
          }
        }
        else
        {
          contentDisposition = connection.getHeaderField("Content-Disposition");
          break;
        }
      }
      while(true);

      String fileName = extractFileName(contentDisposition);

      String nl = "\n\n";
      String headers = new StringBuffer().append(ImageScaler.text(264)).append(currentUrl)
                                         .append(nl).append(fileName)
                                         .append(nl).append(ImageScaler.text(265)).append(ImageScaler.formatDate(connection.getDate()))
                                         .append(nl).append(ImageScaler.text(266)).append(ImageScaler.formatDate(connection.getLastModified()))
                                         .append(nl).append(ImageScaler.text(267)).append(connection.getResponseMessage())
                                         .append(nl).append(ImageScaler.text(268)).append(connection.getResponseCode())
                                         .append(nl).append(ImageScaler.text(269)).append((int)connection.getLength())
                                         .append(nl).append(rangeSupported? ImageScaler.text(185): ImageScaler.text(186)).toString();

      // Writes the final URL back, so a later start or probe begins there instead of repeating the
      // redirects.
      typedUrl = currentUrl;
      urlField.setString(typedUrl);

      // Prefers the Content-Disposition name over the URL's name for the suggested path.
      if(AppState.platform != 0 && rememberOutput)
      {
        pathField.setString(new StringBuffer().append(basePath).append(!fileName.equals("")? fileName: StringUtil.stripQuery(StringUtil.baseName(typedUrl))).toString());
      }

      AppState.showAlert(ImageScaler.text(216), headers, settingsForm);
    }
    catch(Exception e)
    {
      AppState.showAlert(ImageScaler.text(187), ImageScaler.text(188), settingsForm);
    }
    finally
    {
      try
      {
        if(connection != null)
        {
          connection.close();
        }
      }
      catch(IOException e) {}
    }
  }


  /**
   * Puts typedUrl and the transfer's path at the front unless that URL is already recorded; an
   * existing entry is left where it is.
   */
  private void addToHistory()
  {
    String historyUrl;

    boolean found = false;
    int historySize = history.size();

    // history holds URL / file path pairs
    for(int i = 0; i < historySize; i+=2)
    {
      if((historyUrl = (String)history.elementAt(i)) != null)
      {
        if(historyUrl.equals(typedUrl) == true)
        {
          found = true;
          break;
        }
      }
    }

    if(found == false)
    {
      // At exactly 60 elements, 30 pairs, the oldest pair at the end is removed before inserting.
      if(historySize == 60)
      {
        history.removeElementAt(history.size()-1);
        history.removeElementAt(history.size()-1);
      }
      history.insertElementAt(typedUrl, 0);
      history.insertElementAt(transfer.getPath(), 1);
      AppState.pausing = true;
    }
  }


  /**
   * Every command, including those from the history list and alerts, first reloads basePath and
   * typedUrl from the settings fields.
   */
  public final void commandAction(Command command, Displayable d)
  {
    boolean resume;
    basePath = StringUtil.directoryOf(pathField.getString());
    typedUrl = urlField.getString();

    if(command == startCommand)
    {
      if(transfer == null)
      {
        createTransfer();
        if(transfer == null)
        {
          return;
        }
      }

      String path = pathField.getString();
      if(AppState.platform != 1)
      {
        // refererOptions exists off platform 1, so its checkbox is read only there.
        resume = refererOptions.isSelected(0);
        AppState.resumeDownloads = resume;
      }
      else
      {
        resume = false;
        AppState.resumeDownloads = resume;
      }
      rememberOutput = saveOptions.isSelected(0);
      AppState.interactive = flagOptions.isSelected(0);
      AppState.backgroundMode = flagOptions.isSelected(1);

      // In background mode the main screen is shown before the transfer starts.
      if(AppState.backgroundMode)
      {
        AppState.setDisplay(mainScreen);
      }

      transfer.start(path);
    }
    else if(command == menuCommand)
    {
      owner.showScreen(1, null);
    }
    else if(command == downloadCommand)
    {
      rememberOutput = saveOptions.isSelected(0);
      (new Thread(new Runnable()
      {
        public final void run()
        {
          probeUrl();
        }
      })).start();
    }
    else if(command == historyCommand)
    {
      if((history != null) && (!history.isEmpty()))
      {
        List list = new List(ImageScaler.text(217), List.IMPLICIT);

        list.setSelectCommand(selectCommand);
        list.addCommand(deleteCommand);
        list.addCommand(infoCommand);
        list.addCommand(closeCommand);
        list.setCommandListener(this);

        int historySize = history.size();
        // List index i shows the URL at history index 2*i.
        for(int i=0; i < historySize; i+=2)
        {
          list.append((String)history.elementAt(i), null);
        }

        AppState.setDisplay(list);
      }
    }
    else if(command == saveCommand)
    {
      if((urlField != null) && (urlField.size() > 0))
      {
        ClipStore.clipboard = urlField.getString();
      }
    }
    else if(command == loadCommand)
    {
      // ClipStore.clipboard must be non-null here, or length() fails.
      if((urlField != null) && (ClipStore.clipboard.length() > 0))
      {
        urlField.setString(ClipStore.clipboard);
      }
    }
    else if(command == selectCommand)
    {
      if(d instanceof List)
      {
        List list = (List)d;
        int i = list.getSelectedIndex();

        // The list was built from the even history indexes, so the selected row maps to the pair
        // at 2*i and 2*i+1.
        String urlString = (String)history.elementAt(2 * i);
        urlField.setString(urlString);

        String fileString = (String)history.elementAt(2 * i + 1);
        pathField.setString(fileString);

        AppState.setDisplay(settingsForm);
      }
    }
    else if(command == infoCommand)
    {
      if(d instanceof List)
      {
        List list = (List)d;
        int i = list.getSelectedIndex();

        String urlString = (String)history.elementAt(2 * i);
        String fileString = (String)history.elementAt(2 * i + 1);

        AppState.showAlert("", new StringBuffer().append(ImageScaler.text(189)).append(urlString).append(ImageScaler.text(218)).append(fileString).toString(), settingsForm);
      }
    }
    else if(command == deleteCommand)
    {
      if(d instanceof List)
      {
        List list = (List)d;
        if(list.size() == 0)
        {
          return;
        }

        int i = list.getSelectedIndex();
        if(i == -1)
        {
          return;
        }

        try
        {
          // After the URL at 2*i is removed, its path shifts into that index, so the second
          // removal deletes the path.
          history.removeElementAt(2 * i);
          history.removeElementAt(2 * i);
          AppState.pausing = true;
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
          AppState.setDisplay(settingsForm);
        }

        if(!history.isEmpty())
        {
          // Re-enters with the history command to rebuild the list without the deleted pair.
          commandAction(historyCommand, list);
        }
        else
        {
          AppState.setDisplay(settingsForm);
        }
      }
    }
    else if((command == closeCommand) || (command == cancelCommand))
    {
      AppState.setDisplay(settingsForm);
    }
    else if(command == backCommand)
    {
      AppState.setDisplay(mainScreen);
    }
    else if(command == yesCommand)
    {
      // Yes keeps the transfer active and, in background mode, returns to the main screen.
      transfer.setActive(true);
      alertPending = false;
      if(AppState.backgroundMode)
      {
        AppState.setDisplay(mainScreen);
      }
    }
    else if(command == noCommand)
    {
      transfer.setActive(false);
      alertPending = false;
      AppState.setDisplay(settingsForm);
    }
  }
}
