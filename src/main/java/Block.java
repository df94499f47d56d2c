/**
 * Kind-tagged data holder whose handle starts at -1.
 */
public class Block {
    public byte kind;
    public boolean loaded;
    public byte[] data;
    public String name;
    public Block current;
    public int handle;

    public Block(int kind) {
        // The int kind is narrowed to a byte, so it wraps outside -128..127.
        this.kind = (byte) kind;
        this.handle = -1;
    }
}
