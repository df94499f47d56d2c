// An item of a timeline (Timeline.items): ticked with the time since the item's start and the time step,
// both clipped to the item's [start, start+length] window (Rider.tickItems).
public interface Entity {
    /**
     * time and delta arrive already clipped to the item's window.
     */
    void tick(int time, int delta);
}
