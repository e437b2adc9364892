/*
 * Turns a page's record bytes into positioned boxes and draws them, keeping focus and scroll state
 * between calls. layout walks the records with Page.skip, breaks words onto lines of the given
 * width, and gives each link, image and control other than type 'h' a focus number in record
 * order. paint draws only the boxes that overlap the screen below the title bar, while move and
 * scrollBy change focus and scroll within the laid-out height. layout must run for the current
 * page and width before paint, move, record or firstRecord rely on the boxes. The focused image's
 * number is published in a static field.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in renderer: lays the page's records out in lines on the main screen and draws them, with
 * a focus that moves over links, images and form controls.
 */
public final class Renderer {

    /** The focused image's number, -1 when none. */
    public static int imageIndex = -1;

    /** 0 background, 1 text, 2 link, 3 focus background, 4 focused link, 5 title bar, 6 title, 7 field. */
    public static int[] colorTable;

    private final AppContext owner;
    /**
     * One small system font both measures and draws all text, so the widths used in layout match
     * what paint draws.
     */
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Boxes {x, y, w, h, record, focus number} with their texts or images in boxItems. */
    private final Vector boxes = new Vector();
    /**
     * Kept index-aligned with boxes: each entry holds a box's String word or label, or its Image,
     * which may have been scaled.
     */
    private final Vector boxItems = new Vector();

    /** Per focus number: the record index of the link, image or control. */
    private final Vector focusables = new Vector();

    /** The page and width the boxes were laid out for. */
    private Page laidOut;
    private int laidWidth;

    /**
     * An index into focusables; -1 means nothing is focused, and hasFocus also rejects values left
     * over from a previous layout.
     */
    public int focus = -1;
    /**
     * The vertical offset, in layout pixels, of the top of the view.
     */
    public int scroll;
    /**
     * The total laid-out content height, which is the upper limit for scroll.
     */
    private int height;
    private boolean fullScreen;

    public Renderer(AppContext owner) {
        this.owner = owner;
    }

    public final void show(boolean full) {
        fullScreen = full;
        owner.setFullScreenMode(full);
        owner.update();
    }

    public final int titleHeight() {
        // In full screen the title bar is hidden; otherwise it is one font line plus 2 pixels.
        return fullScreen ? 0 : font.getHeight() + 2;
    }

    /** Makes the next layout start again, for a page whose content changed. */
    public final void invalidate() {
        laidOut = null;
    }

    /** Lays the page out in lines of the given width, unless it already is. */
    public final void layout(Page page, int width) {
        // Repeated calls with the same page object and width keep the boxes, focus numbers and
        // height; invalidate forces a rebuild.
        if (page == laidOut && width == laidWidth) {
            return;
        }
        laidOut = page;
        laidWidth = width;
        boxes.removeAllElements();
        boxItems.removeAllElements();
        focusables.removeAllElements();
        byte[] data = page.data;
        // line grows to the tallest item placed on the current line, so the next line starts below
        // that item.
        int x = 0, y = 0, line = font.getHeight();
        // Holds the focus number of the last 'L' record. That number tags every word of the next
        // text record, then resets after that one text.
        int link = -1;
        for (int index = 0; index < data.length; index = page.skip(index)) {
            char type = (char) data[index];
            if (type == 'T') {
                int len = ImageScaler.readShort(data, index + 2);
                char[] chars = new char[len];
                // The char array is sized by the byte length, and the count returned by
                // decodeChars trims the string to the characters actually filled.
                String text = new String(chars, 0, ImageScaler.decodeChars(data, index + 4, len, chars, 0));
                int start = 0;
                while (start < text.length()) {
                    // Words keep their trailing space, so their widths include the gap. For
                    // example, "a b" is split into "a " and "b".
                    int end = text.indexOf(' ', start);
                    end = end == -1 ? text.length() : end + 1;
                    String word = text.substring(start, end);
                    int w = font.stringWidth(word);
                    // A word wraps only when something is already on the line. A word wider than
                    // the screen gets a line of its own, and its box is clipped to width.
                    if (x > 0 && x + w > width) {
                        x = 0;
                        y += line;
                        line = font.getHeight();
                    }
                    add(x, y, Math.min(w, width), font.getHeight(), index, link, word);
                    x += w;
                    start = end;
                }
                link = -1;
            } else if (type == 'L') {
                link = focusables.size();
                focusables.addElement(new Integer(index));
            } else if (type == 'I') {
                Image image = page.images[ImageScaler.readShort(data, index + 5)];
                // A missing image is shown as the text "[ ]", one font line high.
                int w = image == null ? font.stringWidth("[ ]") : image.getWidth();
                int h = image == null ? font.getHeight() : image.getHeight();
                if (image != null && w > width) {
                    image = ImageScaler.scale(image, width, 0);
                    w = image.getWidth();
                    h = image.getHeight();
                }
                if (x > 0 && x + w > width) {
                    x = 0;
                    y += line;
                    line = font.getHeight();
                }
                focusables.addElement(new Integer(index));
                add(x, y, w, h, index, focusables.size() - 1, image == null ? (Object) "[ ]" : image);
                // Images and controls leave a 2-pixel gap after them; words do not.
                x += w + 2;
                line = Math.max(line, h);
            } else if (type == 'D' || type == 'F') {
                // 'D' and 'F' records both end the current line, so a form always starts on a
                // fresh line.
                x = 0;
                y += line;
                line = font.getHeight();
            } else {
                // Every other record type is a form control, whose two bytes after the type letter
                // index page.controls.
                Object[] c = (Object[]) page.controls.elementAt(ImageScaler.readShort(data, index + 1));
                // Type 'h' controls take no space and get no focus number.
                if (type != 'h') {
                    String label = "[" + controlText(c) + "]";
                    int w = Math.min(width, font.stringWidth(label) + 4);
                    if (x > 0 && x + w > width) {
                        x = 0;
                        y += line;
                        line = font.getHeight();
                    }
                    focusables.addElement(new Integer(index));
                    add(x, y, w, font.getHeight() + 2, index, focusables.size() - 1, label);
                    x += w + 2;
                    line = Math.max(line, font.getHeight() + 2);
                }
            }
        }
        height = y + line;
        // When a relayout leaves fewer focusables, focus is clamped to the last one, or to -1 when
        // none remain.
        if (focus >= focusables.size()) {
            focus = focusables.size() - 1;
        }
    }

    /** A control's shown value: the text, the chosen options, or the button's label. */
    static String controlText(Object[] control) {
        ListModel m = (ListModel) control[2];
        // A control with no values array keeps its text in the first label. Otherwise the checked
        // options are joined with ", ".
        if (control[3] == null) {
            return m.labels[0][0];
        }
        StringBuffer b = new StringBuffer();
        for (int k = 0; k < m.itemCount; k++) {
            if (m.checked[k / 50][k % 50]) {
                b.append(b.length() > 0 ? ", " : "").append(m.labels[k / 50][k % 50]);
            }
        }
        return b.toString();
    }

    private void add(int x, int y, int w, int h, int record, int focusNumber, Object item) {
        boxes.addElement(new int[] {x, y, w, h, record, focusNumber});
        boxItems.addElement(item);
    }

    public final void paint(Graphics g, Page page, int width, int screenHeight) {
        int[] c = colorTable;
        int top = titleHeight();
        g.setColor(c[0]);
        g.fillRect(0, 0, width, screenHeight);
        g.setFont(font);
        for (int i = 0; i < boxes.size(); i++) {
            int[] b = (int[]) boxes.elementAt(i);
            int y = b[1] - scroll + top;
            // Boxes lying wholly above the title bar or below the screen are skipped.
            if (y + b[3] < top || y > screenHeight) {
                continue;
            }
            Object item = boxItems.elementAt(i);
            boolean focused = b[5] != -1 && b[5] == focus;
            if (focused) {
                g.setColor(c[3]);
                g.fillRect(b[0], y, b[2], b[3]);
            }
            // An image is drawn over the focus fill, so a focused image is also outlined in the
            // focus color.
            if (item instanceof Image) {
                g.drawImage((Image) item, b[0], y, Graphics.TOP | Graphics.LEFT);
                if (focused) {
                    g.setColor(c[3]);
                    g.drawRect(b[0], y, b[2] - 1, b[3] - 1);
                }
                continue;
            }
            char type = (char) page.data[b[4]];
            // Anything other than text or an image is a control. It gets a frame in the field
            // color, and its label is inset 2 pixels right and 1 down.
            if (type != 'T' && type != 'I') {
                g.setColor(c[7]);
                g.drawRect(b[0], y, b[2] - 1, b[3] - 1);
            }
            // Words tagged with a link use the link color, and the focused one uses the
            // focused-link color.
            g.setColor(focused ? c[4] : (b[5] != -1 ? c[2] : c[1]));
            g.drawString((String) item, b[0] + (type == 'T' ? 0 : 2), y + (type == 'T' ? 0 : 1), Graphics.TOP | Graphics.LEFT);
        }
        // The title bar is painted last, so boxes scrolled up under it are covered.
        if (top > 0) {
            g.setColor(c[5]);
            g.fillRect(0, 0, width, top);
            g.setColor(c[6]);
            g.drawString(owner.ready ? page.getTitle() : AppState.title + " " + AppState.message, 2, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Moves the focus to the next (1) or previous (-1) item, scrolling when it is off screen. */
    public final void move(int dir, int screenHeight) {
        int view = screenHeight - titleHeight();
        int next = focus + dir;
        if (next >= 0 && next < focusables.size()) {
            int[] b = boxOf(next);
            // The next item is taken only if its box lies within half a view above or below the
            // view; otherwise the view scrolls half a view in dir. For example, with a 300-pixel
            // view and scroll 0, a 20-pixel box at y 400 is in reach but one at y 500 is not.
            if (b[1] >= scroll - view / 2 && b[1] + b[3] <= scroll + view + view / 2) {
                focus = next;
                if (b[1] < scroll) {
                    scroll = b[1];
                } else if (b[1] + b[3] > scroll + view) {
                    // Scrolls just enough to show the box's bottom, but never past its top when
                    // the box is taller than the view.
                    scroll = Math.min(b[1], b[1] + b[3] - view);
                }
                // imageIndex follows the focus: it is the image number when the new focus is an
                // image record, else -1.
                imageIndex = -1;
                int record = record(focus);
                if (owner.page.data[record] == 'I') {
                    imageIndex = ImageScaler.readShort(owner.page.data, record + 5);
                }
                return;
            }
        }
        scrollBy(dir * view / 2, screenHeight);
    }

    public final void scrollBy(int dy, int screenHeight) {
        int view = screenHeight - titleHeight();
        // Clamps scroll to 0 through height minus view. When the content is shorter than the view,
        // the outer max keeps scroll at 0.
        scroll = Math.max(0, Math.min(scroll + dy, height - view));
    }

    private int[] boxOf(int focusNumber) {
        for (int i = 0; i < boxes.size(); i++) {
            int[] b = (int[]) boxes.elementAt(i);
            if (b[5] == focusNumber) {
                return b;
            }
        }
        // A focus number without a box, such as a link with no text after it, is treated as a
        // zero-size box at the current scroll. move then accepts it without scrolling.
        return new int[] {0, scroll, 0, 0, 0, focusNumber};
    }

    /** The record index of a focus number's link, image or control. */
    public final int record(int focusNumber) {
        return ((Integer) focusables.elementAt(focusNumber)).intValue();
    }

    public final boolean hasFocus() {
        return focus >= 0 && focus < focusables.size();
    }

    /** The index of the first record shown at the top of the screen. */
    public final int firstRecord() {
        for (int i = 0; i < boxes.size(); i++) {
            int[] b = (int[]) boxes.elementAt(i);
            // Boxes are stored in layout order, so the first one whose bottom lies below scroll is
            // the first record shown. The method returns 0 when there are no boxes.
            if (b[1] + b[3] > scroll) {
                return b[4];
            }
        }
        return 0;
    }
}
