// Data object type 15 (loadMotion): drives a Tickable target for duration ms; phase 0 = idle,
// 1 = running (elapsed restarts at 0). limit != 0 means a short[] of values follows in the data.
// bounds: base rectangle [0..3] and the offsets [4..7] added while running (currentBounds).
public class Motion {
    public int limit;
    public short[] values;
    public Tickable target;
    public int duration;
    public int elapsed;
    public int phase;
    public int[] bounds;

    public Motion(int limit) {
        this.limit = limit;
        this.bounds = new int[8];
    }
}
