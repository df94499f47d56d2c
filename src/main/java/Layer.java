/**
 * Layer with rows, frame counters and a renderer, plus a value that moveTo aims at a target over a
 * duration.
 */
public class Layer {
    public short[] rows;
    public byte speed;
    public int tick;
    public int frameCount;
    public int frame;
    public Listener renderer;
    public int value;
    public int target;
    public int duration;
    public boolean running;

    public void moveTo(int target, int duration) {
        this.target = target;
        this.duration = duration;
        this.tick = 0;
        // A zero or negative duration sets value to target at once and leaves running false.
        if (duration <= 0) {
            this.value = target;
        }
        this.running = duration > 0;
    }
}
