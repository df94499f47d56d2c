// Data object type 11: a table of big-endian 32-bit integers (level layouts, kinds, difficulties, ...).
public class LevelData {
    // number of values (read before the values)
    public int length;
    /**
     * RunScreen reads counts and leading fields from values[0] first, then walks the rest in
     * order.
     */
    public int[] values;
}
