import java.util.Vector;

// A timeline: a clock (time, 16.16 speed in scale) that drives a list of timed entities (items, with
// start/length pairs in cache) and any child timelines or Tickable targets attached to it.
// enabled == true means the clock is stopped (isComplete); update(0, 0) re-applies the current time.
public class Timeline extends Widget implements Tickable {
    // 0: items keyed by the start/length pairs in cache, 1: plain list of items (from the constructor)
    public int state;
    public int mode;
    public int length;
    public int scale;
    public int time;
    public boolean enabled;
    public boolean dirty;
    public short[] cache;
    public Vector items;
    public Vector children;
    public Vector targets;

    public Timeline(int kind) {
        this.state = kind;
        this.scale = 65536;
        // Starts with no start/length pairs. targets stays null until a target is added.
        this.cache = new short[0];
        this.items = new Vector();
        this.children = new Vector();
    }

    public void update(int now, int delta) {
        // A stopped clock does not advance, and its children and targets are not ticked.
        if (this.enabled) {
            return;
        }
        // delta is scaled in 16.16 through a long. Example: delta 30 at scale 32768 gives step 15.
        int step = (int)((long)delta * this.scale >> 16);
        int next = this.time + step;
        // With a negative scale, time stops at 0 instead of going below it.
        if (next < 0) {
            next = 0;
        }
        if (this.mode == 1 && this.length > 0) {
            // In mode 1 time wraps. Example: length 1000, time 990, step 30 gives 20.
            next %= this.length;
        }
        this.time = next;
        Rider.tickItems(next, step, this);

        for (int i = 0; i < this.children.size(); i++) {
            Timeline child = (Timeline)this.children.elementAt(i);
            if (child != null) {
                // Children get the already scaled step, so their speeds multiply with this one.
                child.update(now, step);
            }
        }

        if (this.targets != null) {
            // size is taken before the loop, but the loop rereads size(), so targets added during
            // the pass are still reached with delta 0.
            int size = this.targets.size();
            for (int i = 0; i < this.targets.size(); i++) {
                Tickable target = (Tickable)this.targets.elementAt(i);
                if (target != null) {
                    // targets added during this pass get no delta
                    target.update(now, i >= size ? 0 : step);
                }
            }
        }
    }

    public void tick(int now, int delta) {
        update(now, delta);
    }
}
