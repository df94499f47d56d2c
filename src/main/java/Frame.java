// A loadable resource ("frame") of the paged data files: resource id index of the index held by its
// parent (the root frame, whose source names the files and whose reader/offsets are the data index),
// the frames it depends on (children) and, once loaded (state 6), its exported objects (values).
// Load states: 0 unloaded, 1 queued, 2 waiting for children, 3 header, 4 objects, 6 loaded (Rider.readFrame).
public class Frame {
    /**
     * Any other frame finds its resource offset at parent.offsets[index].
     */
    public Frame parent;
    // root frame only: base name of the data files, stream over them and the offset of every resource id
    public Text source;
    public Resource reader;
    public int[] offsets;

    public byte state;
    // resource id (offset index in parent.offsets)
    public int index;
    // frames whose objects this one refers to (back references count through their values first)
    public int count;
    public Frame[] children;

    // exported (top-level) objects and how many of them are read so far
    public Object[] values;
    public int objectCount;
    /**
     * Counts up to objectCount as values are read in order.
     */
    public int loaded;
    // next value for slotAt(-1)
    public int cursor;

    // local reference table while loading: cells[0..tempCount), next free cell position
    public Object[] cells;
    /**
     * cells hold the references of the current load only; tempCount is how many are in use.
     */
    public int tempCount;
    public int position;
}
