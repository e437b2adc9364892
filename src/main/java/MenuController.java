/*
 * Imports and exports bookmarks as an HTML bookmark file, and lets the user copy stored records
 * into the bookmark store. On import, loadHtmlFile reads a .htm file through readFile,
 * parseBookmarks turns its text into five-slot entries, and storeBookmarks replaces
 * ImageScaler.bookmarks and saves it. On export, buildHtml turns ImageScaler.bookmarks into HTML
 * lines, per-entry image bytes and imageIndexes; exportBookmarks then writes bookmark.htm and
 * numbered .png files through saveFile. showBookmarkList pages records 25 at a time, and
 * commandAction, saveSelection and addSelected merge the checked ones into the store. Each long
 * operation first calls showStatusForm, whose Back command sets cancelled, and the loops poll that
 * flag.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class MenuController implements CommandListener {

    // ── Commands ──────────────────────────────────────────────────
    private Command okCommand     = new Command(ImageScaler.text(154), Command.OK, 1);
    /**
     * commandAction matches each command by reference, so one instance of each is shared by every
     * screen this controller builds.
     */
    private Command cancelCommand = new Command(ImageScaler.text(155), Command.CANCEL, 0);
    private Command nextPageCommand    = new Command(ImageScaler.text(295), Command.SCREEN, 0);
    private Command prevPageCommand     = new Command(ImageScaler.text(296), Command.SCREEN, 0);
    private Command backCommand   = new Command(ImageScaler.text(206), Command.BACK, 0);

    // ── State ─────────────────────────────────────────────────────
    private FileBrowser   fileBrowser;
    /**
     * Replaced at the start of each long operation; saveFile writes its progress into this item,
     * so it must be set before any save.
     */
    private StringItem       statusItem;
    /**
     * Records from AppState.parseRecords for the paged picker; showPage reads element [0] as a url
     * and [1] as a title.
     */
    private Vector           entries      = null;
    private List             pageList;
    /**
     * Index of the first entry on the visible page, always a multiple of 25 because only the page
     * commands change it.
     */
    private int              pageOffset;
    private int              totalCount;
    /**
     * Exclusive end index of the visible page, at most totalCount.
     */
    private int              pageEnd;
    /**
     * One flag per entry across all pages, so checks survive paging; saveSelection fills it and
     * addSelected reads it and then drops it.
     */
    private boolean[]        selected;
    /**
     * Reset by showStatusForm and set by the Back command; parse, build and export loops poll it
     * and stop early.
     */
    private boolean          cancelled;
    /**
     * When true, exportBookmarks also writes each entry's icon as a numbered .png next to
     * bookmark.htm.
     */
    public  boolean          includeImages;

    /**
     * Becomes html[0] of every export, with footerHtml as the last line; the same buffers are
     * reused on every call.
     */
    private final StringBuffer headerHtml =
        new StringBuffer("<!DOCTYPE NETSCAPE-Bookmark-file-1>\n<TITLE>Bookmarks</TITLE>\n<H1>Bookmarks</H1>\n<DL><p>\n");
    private final StringBuffer footerHtml =
        new StringBuffer("</DL>");

    /**
     * One slot per bookmark from the last buildHtml call: 0 means no image file, n means the icon
     * goes to n.png.
     */
    private int[] imageIndexes = null;

    // ─────────────────────────────────────────────────────────────
    // CONSTRUCTOR
    // ─────────────────────────────────────────────────────────────
    public MenuController(FileBrowser fileBrowser) {
        this.fileBrowser = fileBrowser;
    }

    // ─────────────────────────────────────────────────────────────
    // parseBookmarks(char[] src) → Vector
    // Parses an HTML bookmark export file into Vector of
    // Object[]{url, title, imageBytes, favFlag, favLabel}.
    // Returns null for empty input or if cancelled mid-parse.
    // ─────────────────────────────────────────────────────────────
    private Vector parseBookmarks(char[] src) {
        // Empty input yields null, which loadHtmlFile treats as a failed import.
        if (src == null || src.length == 0) {
            return null;
        }

        int len    = src.length;
        Vector out = new Vector();

        // Each field is built by appending one char at a time and is cleared at every newline that
        // follows a url.
        String curUrl   = "";
        Object[] curEntry = null;
        String curTitle = "";
        String curSrc   = "";
        String curFav   = "";

        // Pre-allocate first entry slot
        curEntry = new Object[5];
        // Slots are [0] url, [1] title, [2] image bytes or null, [3] type as a Byte with default
        // 0, [4] label.
        curEntry[0] = curUrl;
        curEntry[1] = curTitle;
        curEntry[2] = null;
        curEntry[3] = new Byte((byte) 0);
        curEntry[4] = curFav;

        int i = 0;
        // A do loop is allowed here because the empty-array check above guarantees at least one
        // char.
        do {
            // Polled once per character, so Back on the status form aborts the parse with a null
            // result.
            if (cancelled) return null;

            char ch = src[i];

            // Flush previous entry on newline if we already have a url+title
            if (ch == '\n' && !curUrl.equals("")) {
                // An entry is kept only when both url and title were found; a newline after a url
                // with no title discards it. Entries are only emitted here, so one still open when
                // the input ends is not returned.
                if (!curTitle.equals("")) {
                    out.addElement(curEntry);
                }

                // Reset state for next entry
                curTitle = "";
                curUrl   = "";
                curSrc   = "";
                curFav   = "";
                // A new array is required because the previous one is now held by reference in
                // out.
                curEntry = new Object[5];
                curEntry[0] = curUrl;
                curEntry[1] = curTitle;
                curEntry[2] = null;
                curEntry[3] = new Byte((byte) 0);
                curEntry[4] = curFav;
            }

            // ── Tag dispatch ──────────────────────────────────────
            if (src[i] == '<') {
                // Tags are told apart by their first letter and the next two or three chars; other
                // tags such as <DT> or <DL> match no case and are passed over.
                switch (src[i + 1]) {

                    case 'A':
                    case 'a':
                        // Anchor: read href attribute + link text
                        if (src[i + 2] == ' ' && src[i + 3] != '\n') {
                            while (src[i] != '"' && src[i] != '\n') i++;
                            // Steps past the opening quote so the value starts at its first char.
                            i++;
                            while (src[i] != '"' && src[i] != '\n') {
                                curUrl = curUrl + src[i];
                                i++;
                            }
                            curEntry[0] = curUrl;

                            while (src[i] != '>') i++;
                            i++;
                            while (src[i] != '<') {
                                curTitle = curTitle + src[i];
                                i++;
                            }
                            curEntry[1] = curTitle;
                        }
                        break;

                    // For an <img> tag, the next quoted value is taken as the image path and
                    // loaded at once.
                    case 'I':
                    case 'i':
                        // IMG tag: read src attribute → load image
                        if ((src[i + 2] == 'm' || src[i + 2] == 'M')
                                && (src[i + 3] == 'g' || src[i + 3] == 'G')) {

                            while (src[i] != 's'
                                && src[i + 1] != 'r'
                                && src[i + 2] != 'c'
                                && src[i] != 'S'
                                && src[i + 1] != 'R'
                                && src[i + 2] != 'C'
                                && src[i + 3] != '\n') {
                                i++;
                            }

                            while (src[i] != '"' && src[i] != '\n') i++;
                            i++;
                            while (src[i] != '"' && src[i] != '\n') {
                                curSrc = curSrc + src[i];
                                i++;
                            }
                            // Reads the file relative to AppState.currentPath; names shorter than
                            // five chars, such as the empty src buildHtml writes for entries
                            // without a picture, give null.
                            curEntry[2] = fetchImageBytes(curSrc);
                        }
                        break;

                    // Expects the PARAM layout buildHtml writes. i += 15 passes <PARAM NAME="fa
                    // and lands on the 'v' of fav, where the scan stops. The later i += 4 moves
                    // just past its closing quote, and the quote scan and i++ leave i on the first
                    // char of the VALUE text.
                    case 'P':
                    case 'p':
                        // PARAM name="fav": read value as favFlag, optional ":label"
                        if ((src[i + 2] == 'a' || src[i + 2] == 'A')
                                && (src[i + 3] == 'r' || src[i + 3] == 'R')) {

                            i += 15;
                            while (src[i] != 'v'
                                && src[i + 1] != 'a'
                                && src[i + 2] != 'l'
                                && src[i] != 'V'
                                && src[i + 1] != 'A'
                                && src[i + 2] != 'L'
                                && src[i + 3] != '\n') {
                                i++;
                            }

                            i += 4;
                            while (src[i] != '"' && src[i] != '\n') i++;
                            i++;

                            try {
                                // Only one char is read as the type, so the range is 0 to 9; a
                                // non-digit gives 0.
                                curEntry[3] = new Byte((byte) Integer.parseInt(String.valueOf(src[i])));
                            } catch (NumberFormatException nfe) {
                                curEntry[3] = new Byte((byte) 0);
                            }

                            // With "t:label" the label is read up to the closing quote; with a
                            // bare digit the label becomes AppState.rootFolder.
                            if (src[i + 1] == ':') {
                                i++;
                                i++;
                                while (src[i] != '"' && src[i] != '\n') {
                                    curFav = curFav + src[i];
                                    i++;
                                }
                                curEntry[4] = curFav;
                            } else {
                                curEntry[4] = AppState.rootFolder;
                            }

                            // Type 3 always ends with an empty label, whatever the file held.
                            if (((Byte) curEntry[3]).byteValue() == 3) {
                                curEntry[4] = "";
                            }
                        }
                        break;
                }
            }

            // Moves past the last char a tag handler examined, or past the current char when no
            // tag matched.
            i++;
        } while (i < len);

        // May be an empty Vector when no line held a complete entry; storeBookmarks then leaves
        // the store unchanged.
        return out;
    }

    // ─────────────────────────────────────────────────────────────
    // fetchImageBytes(String imgSrc) → byte[]
    // Loads image bytes for the given src path, or null if absent.
    // ─────────────────────────────────────────────────────────────
    private byte[] fetchImageBytes(String imgSrc) {
        // Delegates so both names resolve paths against AppState.currentPath.
        return readImageBytes(imgSrc);
    }

    // ─────────────────────────────────────────────────────────────
    // buildHtml(Vector bookmarks) → Vector
    // Converts the parsed bookmark Vector into an HTML-line Vector
    // where element [n] = byte[] image, element [last] = StringBuffer[] html.
    // Also populates imageIndexes[].
    // Returns null on cancel; on an exception returns what was built so far.
    // ─────────────────────────────────────────────────────────────
    private Vector buildHtml(Vector bookmarks) {
        // A null result tells exportBookmarks there is nothing to write.
        if (bookmarks == null || bookmarks.isEmpty()) {
            return null;
        }

        int count   = bookmarks.size();
        Vector out  = new Vector();
        // There is one line per bookmark, plus a header and a footer; for example, 3 bookmarks
        // give 5 lines, with entries at 1 to 3.
        StringBuffer[] html = new StringBuffer[count + 2];
        Object[] entry = null;
        html[0]               = headerHtml;
        html[html.length - 1] = footerHtml;
        // Counts only entries that get an image reference, so file names run 1.png, 2.png and so
        // on with no gaps.
        int   imgCounter      = 0;
        String favUrl;
        String favLabel;
        byte[] imgBytes;

        // Rebuilt on every call, so it always matches the latest build.
        imageIndexes = new int[count];

        try {
            for (int i = 0; i < count; i++) {
                if (cancelled) {
                    return null;
                }

                entry = (Object[]) bookmarks.elementAt(i);
                favUrl = ImageScaler.normalizeUrl((String) entry[0]);

                String title = (String) entry[1];

                imgBytes = (byte[]) entry[2];
                if (imgBytes == null || imgBytes.length <= 0) {
                    imgBytes = null;
                }

                Byte favType = (Byte) entry[3];
                // An entry whose type equals AppState.threadLimit is written with
                // Settings.startUrl as its URL and gets no image file.
                if (favType.byteValue() == AppState.threadLimit) {
                    favUrl = Settings.startUrl;
                }

                favLabel = (String) entry[4];
                // Image bytes are added even when null, so element i of out stays aligned with
                // bookmark i and with imageIndexes[i].
                out.addElement(imgBytes);

                // Build HTML line for this bookmark
                html[i + 1] = new StringBuffer("<DT><img src=\"");

                if (favType.byteValue() != AppState.threadLimit) {
                    // Reference the image file by sequential index
                    html[i + 1].append(++imgCounter);
                    html[i + 1].append(".png");
                    imageIndexes[i] = imgCounter;
                } else {
                    imageIndexes[i] = 0;
                }

                // This layout is what parseBookmarks reads back. The anchor gives url and title,
                // the img src gives the icon file, and VALUE holds the type and label joined by
                // ':'.
                html[i + 1].append("\"")
                           .append(" alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"")
                           .append(favUrl)
                           .append("\" a>")
                           .append(title)
                           .append("</A>")
                           .append("<PARAM NAME=\"fav\" VALUE=\"")
                           .append(favType)
                           .append(":")
                           .append(favLabel)
                           .append("\">")
                           .append("\n");
            }

            // The html array is placed after all image entries, so exportBookmarks finds it at
            // size() - 1.
            out.addElement(html);

        } catch (Exception e) {
            // swallow exception and return the partial result
        }

        // When the loop finishes, size() equals the bookmark count plus one.
        return out;
    }

    // ─────────────────────────────────────────────────────────────
    // exportBookmarks()
    // Writes the stored bookmarks to bookmark.htm and, if
    // includeImages is set, their icons as numbered .png files.
    // ─────────────────────────────────────────────────────────────
    public final void exportBookmarks() {
        // The status form is shown before building, so Back can stop buildHtml and the image loop.
        statusItem = new StringItem(ImageScaler.text(254), ImageScaler.text(255));
        showStatusForm();

        Vector built = buildHtml(ImageScaler.bookmarks);
        // When nothing was built or the build was cancelled, control returns to the file list with
        // no file written.
        if (built == null || built.isEmpty() || imageIndexes == null || imageIndexes.length == 0) {
            AppState.setDisplay(fileBrowser.currentList);
            return;
        }

        // lastIdx equals the number of bookmarks; elements 0 to lastIdx - 1 are their image bytes.
        int lastIdx = built.size() - 1;
        statusItem.setText(ImageScaler.text(256));

        Object htmlObj = built.elementAt(lastIdx);
        // bookmark.htm goes into the current directory, and a failed write stops the export before
        // any image is saved.
        if (!saveFile(htmlObj, "/" + AppState.currentPath + "bookmark" + ".htm", 1)) {
            AppState.setDisplay(fileBrowser.currentList);
            return;
        }

        if (includeImages) {
            for (int i = 0; i < lastIdx; i++) {
                if (cancelled) {
                    AppState.setDisplay(fileBrowser.currentList);
                    return;
                }

                // Entries with index 0 have no image. Progress counts all entries, so the fourth
                // of ten shows "4/10" even if earlier ones were skipped.
                int imgNum = imageIndexes[i];
                if (imgNum != 0) {
                    statusItem.setText(ImageScaler.text(257) + Integer.toString(i + 1) + "/" + Integer.toString(lastIdx));

                    Object imgObj = built.elementAt(i);
                    saveFile(imgObj, "/" + AppState.currentPath + imgNum + ".png", 2);
                }
            }
        }

        // Refreshes the directory view so the new files appear.
        fileBrowser.showDirectory();
    }

    // ─────────────────────────────────────────────────────────────
    // saveFile(Object data, String path, int type) → boolean
    // type 1 = StringBuffer[] (HTML lines → encoded bytes)
    // type 2 = byte[] (raw image bytes, skipped when null or empty)
    // Returns false on I/O exception.
    // ─────────────────────────────────────────────────────────────
    private boolean saveFile(Object data, String path, int type) {
        System.gc();
        // The file system object writes to whatever path was set last, so the path must be set
        // before any write.
        fileBrowser.fileSystem.setPath(path);

        if (type == 1) {
            StringBuffer[] lines = (StringBuffer[]) data;
            int lineCount = lines.length;

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            int written = 0;

            for (int i = 0; i < lineCount; i++) {
                // Header and footer show no counter; line i shows i/(lineCount - 2), so 12 lines
                // show 1/10 through 10/10.
                String labelSuffix = (i == 0 || i == lineCount - 1)
                        ? ""
                        : new StringBuffer().append(i).append("/").append(lineCount - 2).toString();
                statusItem.setText(ImageScaler.text(256) + labelSuffix);

                char[] chars = new char[lines[i].length()];
                lines[i].getChars(0, lines[i].length(), chars, 0);
                // Sized at three bytes per char so the encoded line fits; encodeChars returns how
                // many bytes it actually used.
                byte[] utf8 = new byte[chars.length * 3];
                written = ImageScaler.encodeChars(chars, 0, chars.length, utf8, 0, false);

                try {
                    dos.write(utf8, 0, written);
                } catch (IOException e) {
                    return false;
                }
            }

            // The whole file is assembled in memory and written in a single call.
            fileBrowser.fileSystem.write(bos.toByteArray());

        } else {
            // type == 2: raw image bytes
            byte[] imgBytes = (byte[]) data;
            // Null or empty image data writes nothing, and the call still returns true.
            if (imgBytes != null && imgBytes.length > 0) {
                fileBrowser.fileSystem.write(imgBytes);
            }
        }

        return true;
    }

    // ─────────────────────────────────────────────────────────────
    // showBookmarkList()
    // Lists stored entries in a paged List so the user can pick
    // which ones to add to the bookmarks.
    // ─────────────────────────────────────────────────────────────
    public final void showBookmarkList() {
        // The status form is shown while records are parsed, and it resets cancelled.
        statusItem = new StringItem(ImageScaler.text(254), ImageScaler.text(258));
        showStatusForm();

        // The limit Integer.MAX_VALUE asks for every record in the app's current page data.
        entries    = AppState.parseRecords(0, AppState.app.page.data, false, Integer.MAX_VALUE);
        pageOffset = 0;

        // With no records, control returns to the main screen and no list is built.
        if (entries == null || entries.isEmpty()) {
            AppState.setDisplay(AppState.app);
            return;
        }

        // Sized to all records, so flags kept by saveSelection persist across page changes.
        selected = new boolean[entries.size()];
        totalCount = entries.size();
        showPage();
    }

    // ─────────────────────────────────────────────────────────────
    // showPage()
    // Renders one page (25 entries) of the bookmark List.
    // Sets Commands: OK, Cancel, optionally Next / Prev page.
    // ─────────────────────────────────────────────────────────────
    private void showPage() {
        totalCount = entries.size();
        // For example, 60 entries at offset 50 give pageEnd 60 and a title ending "51-60/60".
        pageEnd = Math.min(pageOffset + 25, totalCount);

        pageList = new List("", List.MULTIPLE);

        for (int i = pageOffset; i < pageEnd; i++) {
            Object[] row = (Object[]) entries.elementAt(i);
            // The first two chars of the stored url are dropped for display.
            String  url     = ((String) row[0]).substring(2);
            String  title   = (String)   row[1];
            pageList.append(title + " " + url, null);
        }

        pageList.setTitle(ImageScaler.text(259) + (pageOffset + 1) + "-" + pageEnd + "/" + totalCount);

        pageList.addCommand(okCommand);
        pageList.addCommand(cancelCommand);
        // Next appears only while entries remain after this page, and Prev only off the first
        // page, so the page commands keep pageOffset between 0 and the last page.
        if (pageEnd != totalCount) {
            pageList.addCommand(nextPageCommand);
        }
        if (pageOffset != 0) {
            pageList.addCommand(prevPageCommand);
        }

        pageList.setCommandListener(this);
        AppState.setDisplay(pageList);
    }

    // ─────────────────────────────────────────────────────────────
    // saveSelection()
    // Records which items are checked on the current page into
    // the selected[] array.
    // ─────────────────────────────────────────────────────────────
    private void saveSelection() {
        // Maps each absolute index to its row on the visible list; commandAction calls this before
        // it changes pageOffset.
        for (int i = pageOffset; i < pageEnd; i++) {
            int relative = i - pageOffset;
            selected[i]  = pageList.isSelected(relative);
        }
    }

    // ─────────────────────────────────────────────────────────────
    // addSelected()
    // Appends the selected entries to the stored bookmarks.
    // ─────────────────────────────────────────────────────────────
    private void addSelected() {
        Vector chosen = new Vector();

        // Every checked entry on any page becomes a new entry with no image, type 0 and the root
        // folder label.
        for (int i = 0; i < totalCount; i++) {
            if (selected[i]) {
                Object[] entry = new Object[5];
                entry[0] = ((String[]) entries.elementAt(i))[0];
                entry[1] = ((String[]) entries.elementAt(i))[1];
                entry[2] = null;
                entry[3] = new Byte((byte) 0);
                entry[4] = AppState.rootFolder;
                chosen.addElement(entry);
            }
        }

        selected = null; // release memory
        // Merge mode appends to the existing store instead of replacing it.
        storeBookmarks(chosen, true);
        AppState.showAlert("", StringTable.getString(18), AppState.app);
    }

    // ─────────────────────────────────────────────────────────────
    // loadHtmlFile(String fileName)
    // Import a single .htm bookmark file from the file system.
    // ─────────────────────────────────────────────────────────────
    public final void loadHtmlFile(String fileName) {
        // The extension test ignores case; other files are ignored silently, without showing the
        // status form.
        String lower = fileName.toLowerCase();

        if (!lower.endsWith(".htm")) {
            return;
        }

        statusItem = new StringItem(ImageScaler.text(254), ImageScaler.text(260));
        showStatusForm();

        // Type 1 asks readFile for decoded chars, not raw bytes.
        char[] raw = (char[]) readFile("/" + AppState.currentPath + fileName, 1);
        if (raw == null) {
            AppState.setDisplay(fileBrowser.currentList);
            return;
        }

        // readFile does not poll the flag, so a Back press during the read is handled here.
        if (cancelled) {
            AppState.setDisplay(fileBrowser.currentList);
            return;
        }

        statusItem.setText(ImageScaler.text(255));
        // null means the input was empty or Back was pressed during the parse.
        Vector parsed = parseBookmarks(raw);
        if (parsed == null) {
            AppState.setDisplay(fileBrowser.currentList);
            return;
        }

        statusItem.setText(ImageScaler.text(261));
        // An import replaces the whole bookmark store instead of merging into it.
        storeBookmarks(parsed, false);

        // After the store is replaced, the current folder goes back to the root and the cached
        // entries are cleared.
        Settings.currentFolder = AppState.rootFolder;
        Settings.cachedEntries  = null;
        AppState.showAlert("", StringTable.getString(18), AppState.app);
    }

    // ─────────────────────────────────────────────────────────────
    // readImageBytes(String imgFilename) → byte[]
    // Convenience wrapper: looks up "/" + currentPath + filename.
    // Returns null if filename is null or too short.
    // ─────────────────────────────────────────────────────────────
    private byte[] readImageBytes(String imgFilename) {
        // Names under five chars, and null, give null without touching the file system.
        if (imgFilename == null || imgFilename.length() < 5) {
            return null;
        }
        return (byte[]) readFile("/" + AppState.currentPath + imgFilename, 2);
    }

    // ─────────────────────────────────────────────────────────────
    // readFile(String path, int type) → Object
    // type 1 → returns char[] (file bytes decoded to chars)
    // type 2 → returns byte[] (raw file bytes)
    // Returns null if the path is too short or the file is missing or unreadable.
    // ─────────────────────────────────────────────────────────────
    private Object readFile(String path, int type) {
        // Paths under four chars, and null, give null without touching the file system.
        if (path == null || path.length() < 4) return null;
        System.gc();
        fileBrowser.fileSystem.setPath(path);
        if (!fileBrowser.fileSystem.exists()) return null;

        int fileLen = (int) fileBrowser.fileSystem.fileSize();
        byte[] rawBytes = fileBrowser.fileSystem.readAll();
        if (rawBytes == null) return null;

        if (type == 1) {
            char[] decoded = new char[fileLen];
            ImageScaler.decodeChars(rawBytes, 0, rawBytes.length, decoded, 0);
            return decoded;
        }
        return rawBytes;
    }

    // ─────────────────────────────────────────────────────────────
    // loadBookmarks(Vector entries)
    // Sort + store a list of bookmark entries, then trigger refresh.
    // ─────────────────────────────────────────────────────────────
    public final void loadBookmarks(Vector entries) {
        // The whole list is sorted before it replaces the store.
        AppState.sortEntries(entries, 0, entries.size());
        storeBookmarks(entries, false);
        AppState.showAlert("", StringTable.getString(18), AppState.app);
    }

    // ─────────────────────────────────────────────────────────────
    // storeBookmarks(Vector bookmarks, boolean merge)
    // If merge=true, appends to existing ImageScaler.bookmarks;
    // otherwise replaces it outright.
    // ─────────────────────────────────────────────────────────────
    private void storeBookmarks(Vector bookmarks, boolean merge) {
        // Empty or null input leaves both the in-memory store and its saved copy untouched.
        if (bookmarks == null || bookmarks.isEmpty()) {
            return;
        }

        // Created on first use so that merge mode has something to append to.
        if (ImageScaler.bookmarks == null) {
            ImageScaler.bookmarks = new Vector();
        }

        // Merge appends the same entry arrays in order and does not check for duplicates.
        if (merge) {
            int count = bookmarks.size();
            for (int i = 0; i < count; i++) {
                Object[] entry = (Object[]) bookmarks.elementAt(i);
                ImageScaler.bookmarks.addElement(entry);
            }
        } else {
            // Replace mode makes the caller's Vector itself the store, so later changes to either
            // are shared.
            ImageScaler.bookmarks = bookmarks;
        }

        // Persists the store after every change made here.
        ImageScaler.saveBookmarks();
    }

    // ─────────────────────────────────────────────────────────────
    // showStatusForm()
    // Shows a simple Form with the current statusItem + Back button.
    // ─────────────────────────────────────────────────────────────
    private void showStatusForm() {
        Form form = new Form(ImageScaler.text(253));
        form.append(statusItem);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        // Cleared for each new operation, so an earlier Back press does not abort the next one.
        cancelled = false;
        AppState.setDisplay(form);
    }

    // ─────────────────────────────────────────────────────────────
    // commandAction(Command cmd, Displayable screen)
    // CommandListener implementation.
    // ─────────────────────────────────────────────────────────────
    public final void commandAction(Command cmd, Displayable screen) {
        // OK, Cancel, Next and Prev exist only on the page list, and Back only on the status form.
        if (cmd == okCommand) {
            // Save checkbox states then add the chosen entries
            saveSelection();
            addSelected();

        } else if (cmd == cancelCommand) {
            // Back to main screen without adding anything
            AppState.setDisplay(AppState.app);

        } else if (cmd == nextPageCommand) {
            // Checks on the current page must be saved before pageOffset moves, or they are lost.
            saveSelection();
            pageOffset += 25;
            showPage();

        } else if (cmd == prevPageCommand) {
            saveSelection();
            pageOffset -= 25;
            showPage();

        } else if (cmd == backCommand) {
            // Cancel long-running import/export
            cancelled = true;
        }
    }
}
