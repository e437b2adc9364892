/*
 * Holds the application's shared static settings and flags, and builds the screen manager,
 * downloader, file browser and menu controller lazily on first use, each after a garbage
 * collection. Screen changes go through setDisplay, which also sets the backlight by screen type,
 * and alerts are queued with callSerially. startDownload either sets up and opens the downloader
 * or brings a running download's form forward, and finishDownload loads a result message and
 * returns to the main screen. parseRecords walks an opcode-tagged byte buffer into names or name
 * pairs, which sortEntries orders through compareNames.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

public final class AppState {

	public ScreenManager screenManager;

	public DownloadScreen downloadController;

	public FileBrowser navigator;

	public MenuController menuController;
	
	public static int platform;
	
	public static boolean traceEnabled = true;
	
	public static AppContext app;

	public static int progressCounter;
	
	public static String proxyHost = "";
	
	public static String proxy = "";
	
	public static String currentPath = "", title = "", message = "";
	
	public static String[] defaultServers = {"203.0.113.10:80"};

	
	public static boolean loading, useProxy;
	
	public static boolean resumeDownloads, interactive = true;

	public static boolean downloading, backgroundMode, pausing;

	public static int timeoutSeconds = 30;

	public static boolean autoStart = true, exiting;

	public static int  retryCount = 3;

	public static int  threadLimit = 4; 

	public static Vector pathStack = new Vector();

	public static String rootFolder = "/";
	
	public static int maxRetries = 7;
	
	public static long startTime;

	public static String httpPrefix = "http://";
	
	public static boolean verbose, useCache = true, useNetwork = true, useFileLog = true;
	
	public final void ensureScreenManager() {
		if (this.screenManager == null) {	
			System.gc();

			this.screenManager = new ScreenManager(this);
		}
	}

	public final void ensureDownloader() {
		if (this.downloadController == null) {
			System.gc();

			this.downloadController = new DownloadScreen(this);
			// refresh runs only when the downloader is first created, not on later calls.
			this.downloadController.refresh();
		}
	}

	/**
	 * Navigation
	 * @param mode - int
	 */
	public final void showScreen(final int mode, final Displayable parent) {
		if (this.navigator == null) {
			System.gc();

			this.navigator = new FileBrowser(this);
		}

		// The navigator is reused, so mode and parent are overwritten before refresh so that it
		// draws with the new values.
		this.navigator.mode = mode;
		this.navigator.parentScreen = parent;
		this.navigator.refresh();
	}
	
	public final void ensureMenu() {
		if (this.menuController == null) {
			System.gc();

			// MenuController is built around the navigator, so one is created here if no screen
			// has made it yet.
			if (this.navigator == null) {
				this.navigator = new FileBrowser(this);
			}
			this.menuController = new MenuController(this.navigator);
		}
	}
	
	public final void showBookmarkExport(final Displayable parent) {
		// Nothing is shown while ImageScaler.midletRef is null.
		if (ImageScaler.midletRef == null) {
			return;
		}
		showScreen(3, parent);
		ensureMenu();
	}

	public final void showAddLinks() {
		ensureMenu();
		this.menuController.showBookmarkList();
	}

	public final void showBookmarkImport(final Displayable parent) {
		showScreen(4, parent);
		ensureMenu();
	}

	public static final void setDisplay(Displayable screen) {
		// A null screen means the main application screen.
		if (screen == null) {
			screen = app;
		}
		app.display.setCurrent(screen);
		
		// Canvas screens restore the normal backlight; forms and other screens keep it on.
		if (screen instanceof Canvas) {
			Backlight.restoreBacklight();
		} else {
			Backlight.keepBacklightOn();
		}
	}

	public static final void showAlert(final String title, final String message, final Displayable parent) {
		// A null message shows no alert at all.
		if (message == null) return;
		
		final Alert alert = new Alert(title, message, null, AlertType.INFO);
		// With FOREVER the alert stays until dismissed, then display returns to parent.
		alert.setTimeout(Alert.FOREVER);

		// Shown in turn after the screens set before it, so that none of them covers it.
		app.display.callSerially(new Runnable() {
			public void run() {
				app.display.setCurrent(alert, parent);
			}
		});
		Backlight.keepBacklightOn();
	}


	private static String getBaseUrl() {
		String baseUrl = "";
		
		try {
			// A missing or empty setting, or any exception in the lookup, yields the bare
			// httpPrefix.
			if (((baseUrl = (String) app.settings.get(app.baseUrlKey)) == null) || (baseUrl.equals(""))) {
				return httpPrefix;
			}
			return ImageScaler.normalizeUrl(baseUrl);
		} catch (Exception ex) {
			return httpPrefix;
		}
	}

	public final static void openBrowser() {
		try {
			String baseUrl;
			
			// The bare httpPrefix means no address is set, so nothing is opened.
			if (((baseUrl = getBaseUrl()) == null) || (baseUrl.equals(httpPrefix))) {
				return;
			}

			// Open the Web Browser.
			app.midlet.platformRequest(baseUrl);
		} catch (final SecurityException se) {
			// A SecurityException means the platform refused the request; the alert uses text 43.
			showAlert("", ImageScaler.text(43), app);
		} catch (final Exception e) {
			// Ignored.
		}
	}

	
	public final void startDownload(final Displayable parent) {
		try {
			// The parent is recorded even when a download is already running, so the form returns
			// to the latest caller.
			DownloadScreen.mainScreen = parent;

			// Check if a download is already running.
			if (!downloading) {
				// Initialize the downloader.
				ensureDownloader();

				// Pull the base url.
				String baseUrl;
				// Only a null stops here; an unset address arrives as the bare httpPrefix.
				if ((baseUrl = getBaseUrl()) == null) {
					return;
				}
				this.downloadController.currentUrl = baseUrl;

				// Open the progress form.
				this.downloadController.restoreForm();
			} else {
				// Show the form in the foreground.
				DownloadScreen.busy = true;

				// Open the form.
				setDisplay(this.downloadController.progressForm);
			}
		} catch (final Exception e) {
			// Ignored.
		}
	}

	public static final void finishDownload(final boolean updated) {
		// Cleanup
		System.gc();

		// Mark a transition period.
		pausing = true;
		
		// Show the results.
		if (updated) {
			// String 53 is shown after an update, string 55 otherwise.
			app.load(StringTable.getString(53), false, false, null, null);
		} else {
			app.load(StringTable.getString(55), false, false, null, null);
		}
		
		// Back to the main screen.
		setDisplay(app);		
	}

	public static final void waitForStop() {
		// Request the stop.
		app.state.navigator.startTask(9);

		// Loop until it stops.
		while (app.state.navigator.worker != null) {
			// Busy-waits, yielding each turn, and returns only once the navigator clears its
			// worker after task 9.
			Thread.yield();
		}
	}

	/**
	 * @param start - int, start offset; a non-zero value also stops after the first entry
	 * @param buffer - byte[]
	 * @param namesOnly - boolean
	 * @param maxTotal - int
	 * @return  Vector
	 */
	public static final Vector parseRecords(final int start, final byte[] buffer, final boolean namesOnly, final int maxTotal) {
		Vector v;
		int index, end, len, slen, total;
		int opcode;
		char[] chars;
		String[] list;

		// Initialize.
		v = new Vector();
		// Each byte is an opcode: fixed-size ones are skipped, W, L, m and P carry a two-byte
		// length and text, and T carries a name. Pairs are built from the last non-P text and the
		// next T name. For example, L with "abc" then T with "de" gives ["abc","de"].
		total = 0;
		
		try {
			// Parse the records.
			index = start;
			end = buffer.length;
			try {
				// On OutOfMemoryError the allocation is retried once after a collection.
				chars = new char[512];
			} catch (final OutOfMemoryError e) {
				System.gc();
				chars = new char[512];
			}
			list = new String[2];
			list[0] = "";
			list[1] = "";
			// The do-while reads one opcode before any bound check, so an empty buffer or a start
			// at its end throws, and the result becomes null.
			do {
				opcode = (char) buffer[index++];
				switch (opcode) {
				case 'D':
					index += 2;
					break;
				case 'F':
					// F skips its two-byte length, one more byte, and that many data bytes.
					index += 2 + 1 + ImageScaler.readShort(buffer, index);
					break;
				case 'I':
				case 'K':
					index += 7;
					if (opcode == 'I') {
						// Get the length of the first block.
						len = ImageScaler.readShort(buffer, index);
						index += 2;

						// Skip this data.
						index += len;

						// Get the length of the second block.
						len = ImageScaler.readShort(buffer, index);
						index += 2;

						// Skip this data.
						index += len;
					}
					break;
				case 'J':
					index += 4;
					break;
				case 'W':
				case 'L':
				case 'm':
				case 'P':
					len = ImageScaler.readShort(buffer, index);
					slen = ImageScaler.decodeChars(buffer, index + 2, len, chars, 0);
					if (!namesOnly) {
						if (opcode != 'P') {
							list[0] = new String(chars, 0, slen);
						}
					}
					// The index moves past the length field and the data whether or not the text
					// was kept.
					index += 2 + ImageScaler.readShort(buffer, index);
					break;
				case 'O':
					index += 2;
					break;
				case 'R':
					index += 2;
					break;
				case 'T':
					// One byte before the name's length is skipped.
					index++;
					len = ImageScaler.readShort(buffer, index);
					index += 2;
					slen = ImageScaler.decodeChars(buffer, index, len, chars, 0);
					index += len;
					final String name = new String(chars, 0, slen);
					if (namesOnly) {
						// In names-only mode the loop ends once total reaches maxTotal: with
						// maxTotal 10, names of 6 and 5 chars give total 11 and parsing stops.
						v.addElement(name);
						total += name.length();
					} else {
						// In pair mode a T name without pending text is dropped.
						if (!list[0].equals("")) {
							list[1] = name.trim();
							v.addElement(list);
							// Stop after the first entry when a start offset was given.
							if (start != 0) {
								return v;
							}

							// A new array is needed because the filled one is now held by the
							// vector.
							list = new String[2];
							list[0] = "";
							list[1] = "";
						}
					}
					break;
				case 'Y':
					index++;
					break;
				case 'c':
				case 'i':
				case 'p':
				case 'r':
				case 's':
				case 'u':
				case 'x':
					index += 2;
					break;
				case 'h':
					index += 2;
					break;
				case 'y':
					index += 2;
					break;
				case 'z':
					index += 2;
					break;
				}
			} while (index < end && total < maxTotal);
		} catch (final Exception e) {
			// Any exception, including reading past the buffer end, discards every parsed entry.
			v = null;
		}

		// Return the vector.
		return v;
	}

	/**
	 * Sorts the entries of a vector by their second element.
	 */
	public static final void sortEntries(final Vector v, final int start, final int end) {
		String lower1, lower2;
		Object temp;

		// Bubble sort over [start, end) on the lowercased String at index 1 of each Object[]
		// element. With start 2 and end 5, pass 2 compares j=2,3, pass 3 compares j=2, and pass 4
		// compares nothing.
		for (int i = start; i < end; i++) {
			// After each pass the largest of the range is last, so each pass stops one earlier.
			for (int j = start; j < (end - (i - start)) - 1; j++) {
				lower1 = (String) ((Object[]) v.elementAt(j))[1];
				lower2 = (String) ((Object[]) v.elementAt(j + 1))[1];
				lower1 = lower1.toLowerCase();
				lower2 = lower2.toLowerCase();
				if (compareNames(lower1, lower2) == 1) {
					temp = v.elementAt(j);
					v.setElementAt(v.elementAt(j + 1), j);
					v.setElementAt(temp, j + 1);
				}
			}
		}
	}

	// Names containing '/' first, then character order.
	private static int compareNames(final String name1, final String name2) {
		int len1, len2, len, i;
		char[] chars1, chars2;
		char char1, char2;

		// Initialize
		if (name1 == null || name2 == null) {
			return 0;
		}
		// A name containing '/' sorts before one without, whatever the characters.
		if (!StringUtil.contains(name1, '/')
				&& StringUtil.contains(name2, '/')) {
			return 1;
		} else if (StringUtil.contains(name1, '/')
				&& !StringUtil.contains(name2, '/')) {
			return -1;
		}
		chars1 = name1.toCharArray();
		chars2 = name2.toCharArray();
		len1 = chars1.length;
		len2 = chars2.length;
		len = Math.min(len1, len2);
		char1 = 0;
		char2 = 0;

		// Compare character by character.
		for (i = 0; i < len; i++) {
			char1 = chars1[i];
			char2 = chars2[i];
			// U+0451 is compared as U+0435, so the two letters sort together.
			if (char1 == '\u0451') {
				char1 = '\u0435';
			}
			if (char2 == '\u0451') {
				char2 = '\u0435';
			}
			if (char1 > char2) {
				return 1;
			} else if (char1 < char2) {
				return -1;
			}
		}

		// When one name is a prefix of the other, the shorter sorts first.
		if (len1 > len2) {
			return 1;
		} else if (len1 < len2) {
			return -1;
		} else {
			return 0;
		}
	}
}
