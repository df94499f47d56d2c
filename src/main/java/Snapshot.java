// One entry of the slow-motion trail (Scene.trail): where the rider was and the frame of each of its 6 parts.
public class Snapshot {
    public short x;
    public short y;
    public int[] frames;

    public Snapshot() {
        this.frames = new int[6];
    }
}
