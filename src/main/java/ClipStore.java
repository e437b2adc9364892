import javax.microedition.lcdui.TextBox;

/**
 * The full text lives in buffer. The TextBox shows only one page of at most pageSize characters,
 * starting at (currentPage - 1) * pageSize.
 */
public class ClipStore extends TextBox {

    // ---- Clipboard implementation ------------------------------------

    /** The clipboard contents */
    public static String clipboard = "";

    // ---- Text paging implementation ------------------------------------

    /** The full text represented as a mutable sequence of characters */
    private StringBuffer buffer;

    /** The maximum capacity of each page */
    public int pageSize;

    /** The number of pages for this text field */
    public int pageCount = 1;

    /** The current page */
    public int currentPage = 1;

    /** The index of the first character of selected text */
    private int selectStart;

    /** One past the index of the last character of text selection */
    private int selectEnd;

    /** true if text selection is in progress */
    private static boolean selecting = false;

    public ClipStore(final String title, final String text,
            final int maxPageSize, final int constraints) {

        // Starts with empty text because a text longer than maxPageSize would be rejected.
        // setMaxSize must run before setString, because showPage needs pageSize.
        super(title, "", maxPageSize, constraints);

        setMaxSize(maxPageSize);
        setString(text);
    }

    public final void setString(final String text) {
        buffer = new StringBuffer(text);
        currentPage = 1;
        pageCount = 1;
        showPage();
    }

    public String getString() {
        commitPage();
        return buffer.toString();
    }

    public final String getFullText() {
        // Does not commit the visible page, so unsaved edits on it are missing from the result.
        return buffer.toString();
    }

    public final int setMaxSize(final int maxPageSize) {
        // pageSize follows the size the TextBox granted, which may be smaller than requested.
        return pageSize = super.setMaxSize(maxPageSize);
    }

    public final int getMaxSize() {
        return pageSize;
    }

    public static final boolean isSelecting() {
        return selecting;
    }

    public final void nextPage() {

        // Moving past the last page is only allowed when the visible page is exactly full.
        if (super.getString().length() != pageSize
                && currentPage >= pageCount) {
            return;
        }

        commitPage();

        if (currentPage == pageCount) {
            pageCount++;
        }

        currentPage++;

        showPage();
    }

    public final void previousPage() {

        if (currentPage == 1) {
            return;
        }

        commitPage();

        currentPage--;

        showPage();
    }

    public final int updatePageCount() {
        // For example, 250 characters with pageSize 100 give 3 pages. An exact multiple, such as
        // 200, also gives 3, the last one empty.
        pageCount = buffer.length() / pageSize + 1;
        return pageCount;
    }

    private void commitPage() {
        // The offset is clamped to the buffer length, so committing a page past the end appends to
        // the buffer.
        final int offset = Math.min(getPageOffset(), buffer.length());
        final int newEnd = Math.min(offset + pageSize, buffer.length());

        final String pageText = super.getString();

        // Replaces at most pageSize buffered characters with the visible text, which may be
        // shorter or longer.
        buffer.delete(offset, newEnd).insert(offset, pageText);
    }

    private void showPage() {
        final int offset = Math.min(getPageOffset(), buffer.length());
        final int newEnd = Math.min(offset + pageSize, buffer.length());

        super.setString(buffer.toString().substring(offset, newEnd));
    }

    public final void refreshPages() {
        commitPage();
        updatePageCount();
        showPage();
    }

    public final void beginSelection() {
        clearSelection();
        selectStart = getCaretPosition() + getPageOffset();
        selecting = true;
    }

    public final void endSelection() {
        selectEnd = getCaretPosition() + getPageOffset();
        selecting = false;
    }

    public final void clearSelection() {
        selectStart = 0;
        selectEnd = 0;
        selecting = false;
    }

    public final void cutSelection() {
        endSelection();
        commitPage();

        // The clipboard gets the text between the two marks, whichever mark comes first.
        clipboard = buffer.toString().substring(
                        Math.min(selectStart, selectEnd),
                        Math.max(selectStart, selectEnd));

        clearSelection();
    }

    public final void paste() {

        /* Compute the caret position relative to the entire input buffer */
        final int caretPosition = getCaretPosition() + getPageOffset();

        /* Synchronize the input buffer with the text edit box */
        commitPage();

        buffer.insert(caretPosition, clipboard);
        updatePageCount();
        showPage();

        clearSelection();
    }

    public final void clearClipboard() {
        clipboard = "";
    }

    public static final String getClipboard() {
        return clipboard;
    }

    private int getPageOffset() {
        return (currentPage - 1) * pageSize;
    }

}
