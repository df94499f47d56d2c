/**
 * Font resources. kind 0 (read as object type 6) is a glyph table: points holds the
 * 8-short glyph frames, cache[0] the line height, cache[1] the first char code,
 * cache[2] the char count and cache[3..] the glyph index of each char.
 * kind 1 (type 5) is a font face: parent is its glyph table, owner the glyph image.
 */
public class BitmapFont {
    public byte kind;
    public BitmapFont parent;
    public FrameData owner;
    public short[] points;
    public short[] cache;

    /**
     * kind is also added to the line step in Leaf.paintText, so a face (1) spaces wrapped lines
     * one pixel wider than a table (0).
     */
    public BitmapFont(int kind) {
        this.kind = (byte)kind;
    }
}
