/*
 * A mode plus a Vector of items, empty when made.
 */
import java.util.Vector;

public class ListenerList {
    public int mode;
    public Vector items;
    public boolean hasGaps;

    public ListenerList(int mode) {
        this.mode = mode;
        this.items = new Vector();
    }
}
