// An objective ("tile") of a zone: a group node (kind 1, 24 of them in Rider.slots) holds child
// conditions (kind 0) whose type says which event completes them.
public class Objective {
    public int type;
    public int count;
    public int labelId;
    public int amount;
    public int delay;
    public boolean repeatable;
    public boolean sequential;
    public boolean done;
    public boolean started;
    public boolean running;
    public boolean pendingFinish;
    public boolean heldBack;
    public boolean heldFront;
    public boolean bonusReached;
    public boolean enabled;
    public Objective[] children;
    public ViewState state;
    public ViewState[] states;
    public int repeatMode;
    public boolean armed;

    public int index;
    public int offset;
    public int bonus;
    public int trick;
    public int mode;
    public boolean active;
    public boolean ready;
    public boolean visible;
    public boolean unlocked;
    public boolean locked;
    public boolean removed;
    public boolean busy;

    public int childCount;
    public int kind;
    public int variant;
    public int duration;
    public Timeline[] emitters;

    public Objective(int kind) {
        // The constructor argument is stored in mode, not kind; groups (1) start sequential until
        // a child type rules it out.
        this.mode = kind;
        this.sequential = kind == 1;
    }
}
