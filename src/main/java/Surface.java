/**
 * Drawing target state: a width×height viewport at 0,0, a clip rectangle that starts at full size,
 * three-entry parallel arrays of rectangles and areas with a count, and slack starting at 1024.
 */
public class Surface {
    public short[] viewport;
    public short originX;
    public short originY;
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    public boolean unclipped;
    public boolean aligned;
    public short[] xs;
    public short[] ys;
    public short[] widths;
    public short[] heights;
    public int[] areas;
    public int count;
    public int slack;

    public Surface(int width, int height) {
        this.viewport = new short[] {0, 0, (short) width, (short) height};
        this.clipWidth = (short) width;
        this.clipHeight = (short) height;
        this.xs = new short[3];
        this.ys = new short[3];
        this.widths = new short[3];
        this.heights = new short[3];
        this.areas = new int[3];
        this.slack = 1024;
    }
}
