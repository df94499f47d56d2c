// Two rectangles as 8 ints: [0..3] x, y, width, height of the base rectangle, [4..7] the frame
// rectangle (setFrameCells) / offsets added to it (copyInts moves a group of 4).
public class Bounds {
    public int[] cells;

    public Bounds() {
        this.cells = new int[8];
    }
}
