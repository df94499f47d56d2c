// A timeline item that plays within a group (group chain ends at 0 = root, -1 = detached);
// position is its play position, advanced by the timeline and restarted (0) when its group is root.
public class Track implements TimelineItem {
    public byte group;
    public int position;

    public void tick(int time, int delta) {
        this.position += delta;
    }
}
