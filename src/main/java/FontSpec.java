import javax.microedition.lcdui.Font;

/**
 * The specification of a font.
 */

public final class FontSpec {

    /** The font */
    public Font font = null;

    /** The horizontal spacing */
    public int spacingX = 0;

    /** The vertical spacing */
    public int spacingY = 0;

    /**
     * Creates undefined font specification.
     */
    public FontSpec() {
        // Leaves font null and both spacings 0 until they are assigned.
        super();
    }

    /**
     * Creates a font specification from given values defining the font.
     */
    public FontSpec(final int face, final int style, final int size,
            final int spacingX, final int spacingY) {
        super();

        // face, style and size must be the lcdui Font constants, or getFont throws.
        this.font = Font.getFont(face, style, size);
        this.spacingX = spacingX;
        this.spacingY = spacingY;
    }

}
