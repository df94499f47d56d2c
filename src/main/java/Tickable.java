// Anything a timeline drives: called with the current time and the (scaled) time step.
public interface Tickable {
    void update(int time, int delta);
}
