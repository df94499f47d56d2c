// A text as a 0-terminated array of 8-bit characters (bytes). The array may be longer than the text;
// the text ends at the first 0 (see Rider.stringLength / appendBytes, which grows it in steps of 8).
public class Text {
    public byte[] bytes;

    // empty text
    public Text() {
        // All 8 bytes are 0, so the text is empty and has room for 7 characters.
        this.bytes = new byte[8];
    }

    // copy of a 0-terminated text
    public Text(byte[] text) {
        // Only the bytes before the first 0 are copied.
        Rider.setBytes(text, 0, Rider.stringLength(text), this);
    }

    // copy of another text
    public Text(Text text) {
        this(text.bytes);
    }

    // count characters of text starting at start (callers clip start/count to the text, see sliceText)
    public Text(Text text, int start, int count) {
        Rider.setBytes(text.bytes, start, count, this);
    }

    // decimal form of a number (byte and short values widen to this one), with '-' when negative
    public Text(int value) {
        // 16 bytes are enough for any int: "-2147483648" is 11 characters.
        byte[] digits = new byte[16];
        int first = Rider.formatInt(digits, value);
        // formatInt returns the index of the first character; the text fills indices first to 14.
        Rider.setBytes(digits, first, 15 - first, this);
    }
}
