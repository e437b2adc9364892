/**
 * Holds a fixed table of text entries that setKey decodes in place, with getString as the only
 * reader. Entries returned before setKey still carry their encoded form.
 */
public final class StringTable {

    private static String[] entries = {
        "", "", "", "", "",
        "", "", "", "", "",
        "", "", "",
        "", "", "",
        "", "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "",
        "", "", "", ""
    };

/**
 * The key is the decimal digit bytes of j, so setKey(42) uses '4' then '2'. Each call XORs the
 * current entries again.
 */
public static final void setKey(int j) {
        decodeEntries(String.valueOf(j).getBytes());
    }

    /**
     * Indexes past the end give an empty string, while a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String getString(int i) {
        if (i < entries.length) {
            return entries[i];
        } else {
            return "";
        }
    }

    private static void decodeEntries(byte[] bytes) {
        for (int x = 0; x < entries.length; x++) {
            entries[x] = xorDecode(bytes, entries[x].getBytes());
        }
    }

    // XORs the encoded bytes from the end with the repeating key
    private static String xorDecode(byte[] bytes, byte[] encoded) {
        // Key positions are counted from the last encoded byte. For three bytes and key "42", byte
        // 2 uses '4', byte 1 uses '2', and byte 0 uses '4' again. Each result is inserted at the
        // front, so the output keeps the input order.
        int elen = encoded.length;
        int blen = bytes.length;
        StringBuffer result = new StringBuffer(elen);

        for (int i = elen - 1; i >= 0; ) {
            for (int j = 0; j < blen && i >= 0; i--, j++) {
                result.insert(0, ((char) ((char) encoded[i] ^ bytes[j])));

            }
        }
        return result.toString();
    }
}
