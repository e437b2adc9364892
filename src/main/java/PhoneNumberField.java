/*
 * Strips every character other than digits, parentheses, hyphens, plus signs and spaces from the
 * full paged text, but only when the masked constraints equal PHONENUMBER; other text passes
 * through unchanged.
 */
import javax.microedition.lcdui.TextField;

/**
 * A text box that keeps only phone number characters when its
 * constraints are PHONENUMBER.
 */

public final class PhoneNumberField extends ClipStore {
    
    /**
     * The list that ActionTask's EDIT_COMMIT action hands to the page.
     */
    public ListModel model;

    public PhoneNumberField(final String title, final String text,
            final int maxPageSize, final int constraints,
            final ListModel model) {
        super(title, text, maxPageSize, constraints);
        this.model = model;
    }

    public final String getString() {
        // The inherited getString commits the visible page first, so filtering covers text on all
        // pages.
        final String string = super.getString();
        
        if ((string == null) || (string.length() == 0)
                || ((getConstraints() & TextField.CONSTRAINT_MASK) != TextField.PHONENUMBER)) {
            return string;
        }

        final StringBuffer number = new StringBuffer(string);
        
        /* exclude characters not permitted in phone numbers */
        int i = 0;
        while (i < number.length()) {
            final char character = number.charAt(i);
            
            if (Character.isDigit(character) ||
                    character == '(' || character == ')' ||
                    character == '-' || character == '+' ||
                    character == ' ') {
                i++;
            } else {
                // The index stays put after a deletion because the next character shifts into it;
                // "5a6" becomes "56".
                number.deleteCharAt(i);
            }
        }
        
        return new String(number);
    }

}
